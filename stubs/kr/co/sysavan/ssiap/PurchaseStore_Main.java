// Stand-in for the PurchaseStore of the billing library's Google Play flavour: the purchases that
// StoreImpl_Main's service holds for this user.
package kr.co.sysavan.ssiap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kr.co.sysavan.purchase.PurchaseStore;
import kr.co.sysavan.resources.PurchaseManager;

public class PurchaseStore_Main extends PurchaseStore {
    private final ArrayList<PurchaseManager.PurchaseRecord> records = new ArrayList<PurchaseManager.PurchaseRecord>();
    private final ArrayList<Object> unconsumed = new ArrayList<Object>();

    PurchaseStore_Main() {
        refresh();
    }

    /**
     * Reads what is owned again: each item is a record that never expires, and a consumable is
     * also an unconsumed item (its product id) until it is consumed.
     */
    @Override
    public void refresh() {
        records.clear();
        unconsumed.clear();
        for (Map.Entry<String, Boolean> entry : StoreImpl_Main.ownedProducts().entrySet()) {
            records.add(new PurchaseManager.PurchaseRecord(entry.getKey(), 1, FAR_FUTURE));
            if (entry.getValue())
                unconsumed.add(entry.getKey());
        }
    }

    @Override
    public Collection<PurchaseManager.PurchaseRecord> getPurchaseItems() {
        return new ArrayList<PurchaseManager.PurchaseRecord>(records);
    }

    @Override
    public ArrayList<Object> getUnconsumedPurchaseItems() {
        return new ArrayList<Object>(unconsumed);
    }
}
