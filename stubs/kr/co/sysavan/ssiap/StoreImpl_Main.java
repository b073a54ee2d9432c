// Stand-in for the billing library's Google Play flavour, kr.co.sysavan.ssiap.StoreImpl_Main (the
// Plugin that PurchaseManager loads by name), whose billing service is not here. Its service side
// answers unpaid: a purchase is canceled and a restore finds nothing, unless a test lets the next
// purchase through with allowNextPurchase(); it knows only the products a test gave it with
// setProductDetails(...), so any other query fails.
package kr.co.sysavan.ssiap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.sysavan.purchase.PurchaseStore;
import kr.co.sysavan.resources.Plugin;
import kr.co.sysavan.resources.PurchaseManager;
import kr.co.sysavan.resources.StoreActivity;

public class StoreImpl_Main implements Plugin {
    // What the user owns (product id -> consumable) and the product details the store knows.
    private static final Map<String, Boolean> owned = new LinkedHashMap<String, Boolean>();
    private static final Map<String, PurchaseManager.StoreItemInfo> products = new HashMap<String, PurchaseManager.StoreItemInfo>();
    private static boolean letNextPurchaseThrough = false;
    private static PurchaseStore_Main client = null;

    /**
     * Test hook: the next purchase that reaches the store is paid.
     */
    public static synchronized void allowNextPurchase() {
        letNextPurchaseThrough = true;
    }

    /**
     * Test hook: the details the store gives for productId.
     */
    public static synchronized void setProductDetails(String productId, String title, String displayPrice, String priceMicros, String currencyCode) {
        PurchaseManager.StoreItemInfo info = new PurchaseManager.StoreItemInfo();
        info.itemName = title;
        info.displayPrice = displayPrice;
        info.priceMicros = priceMicros;
        info.currencyCode = currencyCode;
        products.put(productId, info);
    }

    /**
     * Test hook: forgets owned items, product details and a let-through not yet used.
     */
    public static synchronized void reset() {
        owned.clear();
        products.clear();
        letNextPurchaseThrough = false;
        refreshClient();
    }

    /**
     * Buys productId: already owned while a purchase of it is held, paid only when a test let this
     * purchase through, else canceled.
     */
    public static synchronized PurchaseManager.ResultCode purchase(String productId, boolean consumable) {
        if (owned.containsKey(productId))
            return PurchaseManager.ResultCode.ERROR_PURCHASED_ALREADY;
        if (!letNextPurchaseThrough)
            return PurchaseManager.ResultCode.ERROR_PURCHASE_CANCEL;

        letNextPurchaseThrough = false;
        owned.put(productId, consumable);
        refreshClient();
        return PurchaseManager.ResultCode.SUCCESS;
    }

    /**
     * Uses up an owned consumable, given as one of the store's unconsumed items (its product id).
     */
    public static synchronized boolean consume(Object purchase) {
        if (!Boolean.TRUE.equals(owned.get(purchase)))
            return false;

        owned.remove(purchase);
        refreshClient();
        return true;
    }

    /**
     * The product ids of everything owned, read back as a restore does.
     */
    public static synchronized Collection<String> restore() {
        refreshClient();
        return new ArrayList<String>(owned.keySet());
    }

    /**
     * The details of those ids the store knows; null when it knows none of them.
     */
    public static synchronized Map<String, PurchaseManager.StoreItemInfo> queryProducts(Collection<String> ids) {
        Map<String, PurchaseManager.StoreItemInfo> found = new HashMap<String, PurchaseManager.StoreItemInfo>();
        for (String id : ids) {
            if (products.containsKey(id))
                found.put(id, products.get(id));
        }
        return found.isEmpty() ? null : found;
    }

    static synchronized Map<String, Boolean> ownedProducts() {
        return new LinkedHashMap<String, Boolean>(owned);
    }

    // The store that PurchaseManager reads follows every change of what is owned.
    private static void refreshClient() {
        if (client != null)
            client.refresh();
    }

    @Override
    public void init(Context ctx) {
        refreshClient();
    }

    @Override
    public PurchaseStore createStore(Context ctx) {
        synchronized (StoreImpl_Main.class) {
            client = new PurchaseStore_Main();
            return client;
        }
    }

    @Override
    public Class<?> getActivityClass(Context ctx) {
        return StoreActivity.class;
    }

    @Override
    public PurchaseManager.StoreType getConfig() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }
}
