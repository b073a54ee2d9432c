/*
 * Base class for a store backend. Subclasses refresh their data and return purchase records.
 */
package kr.co.sysavan.purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.resources.PurchaseManager;

public abstract class PurchaseStore {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final Date FAR_FUTURE = new Date(3000, 12, 31);

    public abstract void refresh();
    public abstract Collection<PurchaseManager.PurchaseRecord> getPurchaseItems();

    public ArrayList<Object> getUnconsumedPurchaseItems() {
        // Subclasses that support unconsumed items override this; the base version always throws.
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }
}
