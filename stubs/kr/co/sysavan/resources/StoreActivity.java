// Stand-in for the billing library's store activity, kr.co.sysavan.resources.StoreActivity: the UI
// that PurchaseManager starts for a request. It attaches itself to PurchaseManager, has the request
// done by StoreImpl_Main's billing service and reports the outcome back through onStoreResult.
package kr.co.sysavan.resources;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kr.co.sysavan.ssiap.StoreImpl_Main;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends Activity implements PurchaseManager.StoreUi {
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        PurchaseManager.getInstance().attachUi(this);
        PurchaseManager.getInstance().dispatchRequest();
    }

    @Override
    public void finish() {
        if (!isFinishing())
            PurchaseManager.getInstance().attachUi(null);
        super.finish();
    }

    /**
     * A paid purchase leaves its validation data (product id and purchase token) in the options it
     * was given, where the game reads it back.
     */
    @Override
    public void startPurchase(PurchaseManager.PurchaseRequest current, JSONObject purchaseOptions) {
        PurchaseManager manager = PurchaseManager.getInstance();
        PurchaseManager.ResultCode result = StoreImpl_Main.purchase(current.storeItemId, current.itemType == PurchaseManager.ItemType.COUNTABLE_ITEM);

        if (result == PurchaseManager.ResultCode.SUCCESS) {
            if (purchaseOptions != null) {
                try {
                    purchaseOptions.put("productId", current.storeItemId);
                    purchaseOptions.put("purchaseToken", "token." + current.storeItemId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            manager.refreshPurchases();
        }
        manager.onStoreResult(result, null);
    }

    /**
     * PurchaseManager asks for a restore only through this call: the progress shows while the
     * purchases are read back from the store.
     */
    @Override
    public void showProgress() {
        progress = ProgressDialog.show(this, null, PurchaseManager.Messages.checkBoughtHistoryMsg);

        PurchaseManager manager = PurchaseManager.getInstance();
        Collection<String> restored = StoreImpl_Main.restore();

        manager.refreshPurchases();
        manager.onStoreResult(restored.isEmpty() ? PurchaseManager.ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM : PurchaseManager.ResultCode.SUCCESS, null);
    }

    /**
     * Items the store consumed move from the request's items to its consumed items; any left
     * over make the request fail.
     */
    @Override
    public void consumeUi(Collection<Object> items) {
        PurchaseManager manager = PurchaseManager.getInstance();

        for (Object item : new ArrayList<Object>(items)) {
            if (StoreImpl_Main.consume(item)) {
                items.remove(item);
                manager.consumedItems.add(item);
            }
        }

        manager.refreshPurchases();
        manager.onStoreResult(items.isEmpty() ? PurchaseManager.ResultCode.SUCCESS : PurchaseManager.ResultCode.ERROR_ETC, null);
    }

    @Override
    public void dismissProgress() {
        clearPending();
        finish();
    }

    @Override
    public void clearPending() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Runs on an instance that was never started, so it only uses the context it is given.
     */
    @Override
    public void queryItems(Context context, Collection<String> ids, PurchaseManager.QueryCallback callback) {
        Map<String, PurchaseManager.StoreItemInfo> found = StoreImpl_Main.queryProducts(ids);
        callback.onQueryResult(found != null, found);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
