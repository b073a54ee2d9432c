/*
 * Contract for a store plugin: setup, creating its PurchaseStore and activity class, and reporting
 * its store type.
 */
package kr.co.sysavan.resources;

import android.content.Context;

import kr.co.sysavan.purchase.PurchaseStore;

public interface Plugin {
    public void init(Context ctx);
    public PurchaseStore createStore(Context ctx);
    public Class<?> getActivityClass(Context ctx);

    public PurchaseManager.StoreType getConfig();
}
