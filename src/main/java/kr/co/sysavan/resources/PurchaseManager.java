/*
 * Coordinates in-app purchases through one process-wide instance: callers register store items,
 * then ask to purchase, consume or restore. Each request is queued in pendingRequests and run one
 * at a time, either handed to an attached StoreUi or by launching the plugin's activity class.
 * processNextRequest sets requestType, which isBusy reads, and dispatchRequest passes the work to
 * the UI on the main looper. The store answers through onStoreResult, which may chain the next
 * queued request, then notifies listeners, broadcasts purchase events and shows a closing dialog.
 * Ownership comes from refreshPurchases, which merges store and restored records by expiry, and
 * rebuildPurchasedIds, which maps them to uids.
 */
package kr.co.sysavan.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.purchase.PurchaseStore;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PrefUtil;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is used, created by initialize. Public request methods act only when idle and
 * on the main thread, and otherwise repost themselves every 200 ms. itemInfos is the only
 * concurrent map among the fields.
 */
public class PurchaseManager {
    /* CallBack */
    public interface ReadyCallback {
        /**
         * Called at the end of refreshPurchases, after activeRecords and purchasedIds are rebuilt
         * and before the ids are persisted.
         */
        void onReady();
    }

    public interface ResultListener {
        /**
         * The returned boolean decides whether onStoreResult goes on to show the result dialog;
         * returning false shows nothing and skips finishUi, leaving the UI to the caller.
         */
        boolean onResult(ResultCode result);
    }


    public interface QueryCallback {
        /**
         * infos is keyed by store item id; queryItemInfosFor passes false and a null map when the
         * store UI class cannot be created.
         */
        void onQueryResult(boolean success, Map<String, StoreItemInfo> infos);
    }


    public interface ConsumeCallback {
        /**
         * success is true only for ResultCode.SUCCESS; consumed receives consumedItems and failure
         * receives consumeItems. The return value gates the closing dialog the same way
         * ResultListener's does.
         */
        boolean onConsumeResult(boolean success, Collection<Object> consumed, Collection<Object> failure);
    }


    /* Classes */
    public static class StoreItemInfo {
        /**
         * priceMicros is a whole number in millionths of the currency unit, converted to a decimal
         * price by broadcastEvent.
         */
        public String itemName;
        public String displayPrice;
        public String priceMicros;
        public String currencyCode;
    }


    /**
     * In a restore, SUCCESS_BUT_NO_PURCHASED_ITEM counts as success for saving history and
     * chaining the next request, yet it shows the restore failure message.
     */
    public enum ResultCode {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY,
    }


    /**
     * initialize compares this against the loaded plugin's getConfig() and throws
     * IllegalStateException on a mismatch.
     */
    public enum StoreType {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,
    }


    /**
     * Any message left null is filled from string resources by loadMessages, so text set before
     * initialize is kept. formatMessage replaces the {itemname} and {itemprice} placeholders.
     */
    public static class Messages {
        public static String checkBoughtHistoryMsg;
        public static String processingPurchaseMsg;
        public static String completePurchaseMsg;
        public static String canceledPurchaseMsg;
        public static String restoreSuccessMsg;
        public static String restoreFailMsg;
        public static String networkFailMsg;
        public static String maintenanceFailMsg;
        public static String etcFailMsg;
        public static String confirmPurchaseMsg;
        public static String consumingMsg;
        public static String alreadyPurchasedMsg;
    }


    /**
     * Read when a request runs: restoreOnPurchase queues a restore ahead of the first purchase,
     * showConfirmPopup gates the yes/no dialog, and reportPaidUser controls the paid_user property
     * written by savePurchasedItems.
     */
    public static class Config {
        public static boolean sandboxEnabled = false;
        public static boolean restoreOnPurchase = true;
        public static boolean showConfirmPopup = true;
        public static boolean reportPaidUser = true;
        public static String storeNameKey;
        public static String storeUrlKey;
        public static String userIdKey;
        public static String nstorePurchaseListKey = "nstore_purchase_list";
        public static String storeAppKey = null;
        public static String storeExtraKey = null;
        public static String storeParamKey = null;
        public static boolean logEnabled = false;
        public static boolean verboseEnabled = false;
        public static boolean testModeEnabled = false;
        @Deprecated
        public static boolean legacyFlag = false;
    }


    /**
     * Built by loadRestoreItems from saved preferences. refreshPurchases fills itemUid and
     * storeItemId once the stored uid matches a registered item.
     */
    public static class RestoreItem {
        public String appId;
        public String storedUid; // uid of purchased item
        // below fields will be filled by ssiap after restore
        public String itemUid; // uid of store item
        public String storeItemId;

        /**
         * Two items are equal when they are the same object or when appId and storedUid match
         * ignoring case; both fields must be non-null on this object.
         */
        @Override
        public boolean equals(Object obj) {
            boolean res = super.equals(obj);
            if (!res && obj != null && obj instanceof RestoreItem) {
                RestoreItem o = (RestoreItem) obj;
                res = appId.equalsIgnoreCase(o.appId) && storedUid.equalsIgnoreCase(o.storedUid);
            }
            return res;
        }

        @Override
        public int hashCode() {
            // Only storedUid feeds the hash, so items in restoreItems are bucketed by it.
            return storedUid.hashCode();
        }
    }


    public enum ItemType {
        /**
         * dispatchRequest skips the already-owned check only for COUNTABLE_ITEM, and
         * refreshPurchases turns restore entries into records only for SINGLE_PERMANENCY_ITEM.
         */
        SINGLE_PERMANENCY_ITEM, // non-consumable
        COUNTABLE_ITEM, // consumable
    }


    /**
     * Registered under both its storeItemId and its upper-cased uid. subItemUids lets a bundle
     * count as owned when every listed uid is purchased, and an active bundle adds all its sub
     * uids to purchasedIds.
     */
    public static class StoreItem {
        public final String storeItemId;
        public final String uid;
        public final String name;
        public final String price;
        public final ItemType itemType;
        public String localizedName = ""; // filled from StoreItemInfo.itemName
        public String localizedPrice = ""; // filled from StoreItemInfo.displayPrice
        public ArrayList<String> subItemUids = new ArrayList<String>();


        public StoreItem(String storeItemId, String uid, String name, String price, ItemType itemType) {
            this.storeItemId = storeItemId;
            this.uid = uid;
            this.name = name;
            this.price = price;
            this.itemType = itemType;
        }
    }


    /**
     * The constructor copies only the five identity fields. Localized name and price keep their
     * empty defaults, and subItemUids starts as a new empty list.
     */
    public static class PurchaseRequest extends StoreItem {
        public String displayName = null;
        public String displayTitle = null;


        public PurchaseRequest(StoreItem item) {
            super(item.storeItemId, item.uid, item.name, item.price, item.itemType);
        }
    }


    /**
     * refreshPurchases treats a record as active only while expireDate is after the current time;
     * restored permanent items use PurchaseStore.FAR_FUTURE.
     */
    public static class PurchaseRecord {
        public String itemId;
        public int count;
        public Date expireDate;


        public PurchaseRecord(String storeItemId, int count, Date expire) {
            this.itemId = storeItemId;
            this.count = count;
            this.expireDate = expire;
        }
    }


    /**
     * None means idle; isBusy is true for every other value.
     */
    protected enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume,
    }


    /**
     * Implemented by the plugin's activity class. queryItemInfosFor builds that class directly
     * with newInstance, so queryItems runs on an object that was never started as an activity.
     */
    protected interface StoreUi {
        void startPurchase(PurchaseRequest current, JSONObject purchaseOptions);

        void showProgress();

        void consumeUi(Collection<Object> items);

        void dismissProgress();

        void clearPending();

        void queryItems(Context context, Collection<String> ids, QueryCallback callback);

        void showToast(String msg);

        Activity getActivity();
    }


    /* PurchaseManager */

    private HashMap<String, StoreItem> registeredItems = new HashMap<String, StoreItem>(); // storeItemId -> StoreItem
    /**
     * Keys are upper-cased with Locale.US, so stored uids from restore data match regardless of
     * case.
     */
    private HashMap<String, StoreItem> itemsByUid = new HashMap<String, StoreItem>(); // uid -> StoreItem
    /**
     * Set by purchaseItem2 and read by dispatchRequest, formatMessage and the purchase broadcast.
     * It is not cleared after a result, so later messages still use the last item's name and
     * price.
     */
    private PurchaseRequest currentRequest = null;
    /**
     * A copy of the caller's collection, handed to ui.consumeUi and returned to the callback as
     * its failure argument.
     */
    Collection<Object> consumeItems = null;
    /**
     * Starts empty for each consume request and is returned to the callback as its consumed
     * argument.
     */
    Collection<Object> consumedItems = null;
    private JSONObject purchaseParams = null;
    private JSONObject purchaseOptions = null;
    private static PurchaseManager instance = null;

    /**
     * Weak, so the manager does not keep the host activity alive. processNextRequest launches the
     * store activity from it when no UI is attached, so setActivity must have been called first.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private StoreUi ui = null;
    /**
     * The unexpired subset of purchasedRecords plus extraRecords, rebuilt by refreshPurchases.
     */
    private HashMap<String, PurchaseRecord> activeRecords = new HashMap<String, PurchaseRecord>(); // purchases + extra
    /**
     * Merged after purchasedRecords in refreshPurchases, so an extra record replaces a purchased
     * one with the same id.
     */
    private HashMap<String, PurchaseRecord> extraRecords = new HashMap<String, PurchaseRecord>();
    /**
     * Restored permanent items go in first and store records override them by id.
     */
    private HashMap<String, PurchaseRecord> purchasedRecords = new HashMap<String, PurchaseRecord>(); // from storeLibrary + restoreItems
    /**
     * Uids and sub uids of active, registered items, which is the set that isUidPurchased checks.
     */
    private HashSet<String> purchasedIds = new HashSet<String>();
    /**
     * Bound to the main looper; every deferred retry and UI step is posted here.
     */
    private Handler handler = null;

    private RequestType requestType = RequestType.None;
    private Object requestData = null;
    /**
     * Set by dispatchRequest so one request reaches the UI only once, and cleared by
     * processNextRequest for the next one.
     */
    private boolean busy = false;
    private Application application = null;
    private StoreType storeType = null;

    private PurchaseStore storeLibrary = null;
    /**
     * Static, so the plugin is created once per process and reused by every later initialize call.
     */
    private static Plugin storeImpl;

    private ResultListener resultListener = null;
    private ConsumeCallback consumeCallback = null;
    /**
     * A FIFO queue: the head is removed by processNextRequest, and the whole queue is cleared
     * whenever a result closes the UI.
     */
    private ArrayList<Pair<RequestType, Object>> pendingRequests = new ArrayList<Pair<RequestType, Object>>();

    @Deprecated
    private HashSet<RestoreItem> restoreItems = new HashSet<RestoreItem>();

    /**
     * Store item id to store info, filled by successful queries. resetItems does not clear it, so
     * items registered again get their localized text back at once.
     */
    private Map<String, StoreItemInfo> itemInfos = new ConcurrentHashMap<String, StoreItemInfo>();
    private ReadyCallback readyCallback = null;
    private String pendingKey = null;
    private Object pendingData = null;


    /**
     * Returns null until initialize has run.
     */
    public static PurchaseManager getInstance() {
        return instance;
    }


    /**
     * Fills only messages that are still null, so values preset by the app take priority over the
     * defaults.
     */
    private static void loadMessages(Application application) {
        /* Load Default Message */

        if (Messages.checkBoughtHistoryMsg == null) {
            Messages.checkBoughtHistoryMsg = application.getString(R.string.ssiap_check_bought_history);
        }

        if (Messages.processingPurchaseMsg == null) {
            Messages.processingPurchaseMsg = application.getString(R.string.ssiap_processing_purchase);
        }

        if (Messages.completePurchaseMsg == null) {
            Messages.completePurchaseMsg = application.getString(R.string.ssiap_complete_purchase);
        }

        if (Messages.canceledPurchaseMsg == null) {
            Messages.canceledPurchaseMsg = application.getString(R.string.ssiap_canceled_purchase);
        }

        if (Messages.alreadyPurchasedMsg == null) {
            Messages.alreadyPurchasedMsg = application.getString(R.string.ssiap_already_purchased);
        }

        if (Messages.restoreSuccessMsg == null) {
            Messages.restoreSuccessMsg = application.getString(R.string.ssiap_succ_restore);
        }

        if (Messages.restoreFailMsg == null) {
            Messages.restoreFailMsg = application.getString(R.string.ssiap_fail_restore);
        }

        if (Messages.networkFailMsg == null) {
            Messages.networkFailMsg = application.getString(R.string.ssiap_fail_network);
        }

        if (Messages.maintenanceFailMsg == null) {
            Messages.maintenanceFailMsg = application.getString(R.string.ssiap_fail_maintenance);
        }

        if (Messages.etcFailMsg == null) {
            Messages.etcFailMsg = application.getString(R.string.ssiap_fail_etc);
        }

        if (Messages.confirmPurchaseMsg == null) {
            Messages.confirmPurchaseMsg = application.getString(R.string.ssiap_confirm_purchase);
        }

        if (Messages.consumingMsg == null) {
            Messages.consumingMsg = application.getString(R.string.ssiap_processing_consume);
        }
    }


    /**
     * Creates the instance only on the first call, but every call loads the plugin, runs its init
     * and checks its store type. In the constructor, refreshPurchases runs before
     * loadRestoreItems, so restore items count only from the next refresh.
     */
    public static void initialize(Application application, StoreType storeType) {
        if (instance == null) {
            instance = new PurchaseManager(application, storeType);

            loadMessages(application);

            // loadRestoreItems reads instance.application, so it needs instance assigned first.
            instance.loadRestoreItems();
        }

        Plugin impl = instance.loadStoreLibrary();

        impl.init(application);

        // The check runs after init, so a mismatched plugin has already been initialized when the
        // exception is thrown.
        if (impl.getConfig() != storeType) {
            throw new IllegalStateException(
                    String.format("Invalid library! ssiap::initialize %s != %s", storeType.name(), impl.getConfig().name()));
        }
    }


    /**
     * Creates the store library through the plugin and refreshes purchases at once, so isItemOwned
     * can answer immediately after initialize.
     */
    private PurchaseManager(Application application, StoreType storeType) {
        this.application = application;
        this.storeType = storeType;

        handler = new Handler(Looper.getMainLooper());
        storeLibrary = loadStoreLibrary().createStore(this.application);

        refreshPurchases();// ready to call isItemOwned();
    }


    /**
     * Looks up one fixed implementation class by reflection and caches it in storeImpl. A missing
     * class raises IllegalStateException asking for a store sub-library, and a construction
     * failure is wrapped in the same exception type.
     */
    private Plugin loadStoreLibrary() {
        if (storeImpl != null)
            return storeImpl;

        String flavorName = null;

        try {
            Class<?> cls = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
            if (cls != null)
                flavorName = cls.getName();
        } catch (ClassNotFoundException ex) {
            // ignore this ex
        }

        if (flavorName == null) {
            throw new IllegalStateException("Import sub ssiap_??? library");
        }

        try {
            storeImpl = (Plugin) Class.forName(flavorName).getConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        return storeImpl;
    }


    public void setActivity(Activity activity) {
        // Replaces the weak reference; passing null leaves processNextRequest without an activity
        // to launch from.
        this.activityRef = new WeakReference<Activity>(activity);
    }


    /**
     * The store activity attaches itself when it starts and passes null when it finishes, which
     * ends the request it served so the next one can start.
     */
    void attachUi(StoreUi ui) {
        this.ui = ui;
        // Resetting requestType makes isBusy false, so calls that are retrying every 200 ms can go
        // ahead.
        if (ui == null)
            this.requestType = RequestType.None;
    }


    public void queryItemInfos(Collection<String> ids, QueryCallback callback) {
        // Uses the application context, so no activity has to be alive for a query.
        queryItemInfosFor(this.application.getApplicationContext(), ids, callback);
    }


    /**
     * On the main thread, wraps the callback so that successful results are cached and copied into
     * the registered items, then asks a fresh StoreUi instance to query. Off the main thread, it
     * retries after 200 ms through queryItemInfos, which passes the application context instead of
     * the given one.
     */
    public void queryItemInfosFor(final Context context, final Collection<String> ids, final QueryCallback originCallback) {
        if (isMainThread()) {
            QueryCallback callback = new QueryCallback() {
                @Override
                public void onQueryResult(boolean success, Map<String, StoreItemInfo> items) {
                    // Results are cached only on success, but the original callback is told about
                    // failures too.
                    if (success) {
                        itemInfos.putAll(items);
                        for (String pid : items.keySet()) {
                            // Result keys are store item ids. Ids not registered yet stay only in
                            // itemInfos, and registerItem applies them later.
                            StoreItem item = registeredItems.get(pid);
                            StoreItemInfo info = items.get(pid);
                            if (item != null && info != null) {
                                item.localizedName = info.itemName;
                                item.localizedPrice = info.displayPrice;
                            }
                        }
                    }

                    if (originCallback != null)
                        originCallback.onQueryResult(success, items);
                }
            };

            try {
                Plugin impl = loadStoreLibrary();
                // Any failure here, including a class that does not implement StoreUi, is reported
                // as a failed query with a null map.
                StoreUi ui = (StoreUi) impl.getActivityClass(application).newInstance();

                ui.queryItems(context, ids, callback);
            } catch (Exception e) {
                Log.e("PurchaseManager", "Not supported yet");

                if (originCallback != null)
                    originCallback.onQueryResult(false, null);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryItemInfos(ids, originCallback);
                }
            }, 200);
        }
    }


    /**
     * An unregistered id throws at once, even on a deferred retry. For example, with no restore
     * history and restoreOnPurchase true, the queue becomes [RestoreAllFromMarket, Purchase]. The
     * restore runs first, and its success chains straight into the purchase.
     */
    public void purchaseItem2(final String itemRid, final ResultListener listener, final JSONObject purchaseParams, final JSONObject purchaseOptions) {
        StoreItem item = registeredItems.get(itemRid);
        if (item == null)
            throw new IllegalStateException("not registered store item");

        if (!isBusy() && isMainThread()) {
            Logger.info("PurchaseManager", "purchaseItem() pid: " + itemRid);

            resultListener = listener;
            currentRequest = new PurchaseRequest(item);

            this.purchaseParams = purchaseParams;
            this.purchaseOptions = purchaseOptions;


            // Shows a toast only if a store UI is already attached.
            showMessage(Messages.processingPurchaseMsg);


            if (!hasRestoreHistory() && Config.restoreOnPurchase) {
                queueRestoreAll();
            }


            // Sent before the request runs, so listeners hear of a checkout attempt even if it is
            // later refused as already owned.
            broadcastEvent("kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT", itemRid);


            this.pendingRequests.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
            processNextRequest();
        } else {
            // A busy manager or a call from another thread is retried every 200 ms until both
            // conditions clear.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItem2(itemRid, listener, purchaseParams, purchaseOptions);
                }
            }, 200);
        }
    }


    /**
     * Keeps its own copy of items and a fresh consumed list, then queues a Consume request. Calls
     * made while busy or off the main thread retry every 200 ms, the same as purchases.
     */
    public void consumeItems(final Collection<Object> items, final ConsumeCallback callback) {
        if (!isBusy() && isMainThread()) {
            Logger.info("PurchaseManager", "consumeItems cnt:" + items.size());

            consumeCallback = callback;
            consumeItems = new ArrayList<Object>(items);
            consumedItems = new ArrayList<Object>();

            pendingRequests.add(new Pair<RequestType, Object>(RequestType.Consume, null));
            processNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(items, callback);
                }
            }, 200);
        }
    }


    /**
     * Queues a restore on its own. resultListener is shared with purchases, so it receives the
     * restore's result code.
     */
    public void restorePurchases(final ResultListener listener) {
        if (!isBusy() && isMainThread()) {
            resultListener = listener;
            queueRestoreAll();
            processNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restorePurchases(listener);
                }
            }, 200);
        }
    }


    private void queueRestoreAll() {
        pendingRequests.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }


    private static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it counts as not main.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }


    protected void showMessage(String message) {
        // formatMessage runs even when no UI is attached, so message must not be null.
        String msg = formatMessage(message);
        if (this.ui != null)
            this.ui.showToast(msg);
    }


    /**
     * The callback runs once whether the dialog is confirmed or cancelled. With no UI attached,
     * nothing is shown and the callback never runs.
     */
    public void showConfirmDialog(String message, final Runnable callback) {
        String msg = formatMessage(message);
        if (this.ui != null) {
            Activity activity = this.ui.getActivity();

            new AlertDialog.Builder(activity)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (callback != null)
                                callback.run();
                        }
                    })
                    .setTitle(activity.getString(R.string.ssiap_popup_title_confirm))
                    .setMessage(msg)
                    .setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null)
                                callback.run();
                        }
                    })
                    .show();
        }
    }


    protected boolean isBusy() {
        return this.requestType != RequestType.None;
    }


    protected void processNextRequest() {
        // Takes the head of the queue and makes it the current request; callers add to the queue
        // just before calling this.
        Pair<RequestType, Object> request = this.pendingRequests.get(0);

        this.pendingRequests.remove(0);

        Plugin impl = loadStoreLibrary();
        // The intent is built on every call but used only when no UI is attached.
        Intent intent = new Intent(this.activityRef.get(), impl.getActivityClass(application));
        this.requestType = request.first;
        this.requestData = request.second;
        // Clearing busy lets dispatchRequest accept the new request.
        this.busy = false;

        // A chained request reuses the attached UI directly. Otherwise the plugin's activity
        // starts with no transition animation, and no dispatch happens here.
        if (ui != null) {
            dispatchRequest();
        } else {
            activityRef.get().startActivity(intent);
            activityRef.get().overridePendingTransition(0, 0);
        }
    }


    protected void dispatchRequest() {
        // Repeated calls are no-ops until processNextRequest clears busy again. The work is posted
        // so it runs after the current call stack.
        if ((this.requestType != RequestType.None) && !this.busy) {
            this.busy = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (requestType) {
                        // For a restore, this step only shows progress.
                        case RestoreAllFromMarket:
                            ui.showProgress();
                            break;

                        case Purchase:
                            // Clears pending state on the UI before the ownership check and the
                            // purchase.
                            closeUi();
                            // A non-consumable item that is already owned short-circuits to
                            // ERROR_PURCHASED_ALREADY. That result is posted separately so
                            // onStoreResult runs after this runnable returns.
                            if (currentRequest.itemType != ItemType.COUNTABLE_ITEM && isItemOwned(currentRequest.storeItemId)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onStoreResult(ResultCode.ERROR_PURCHASED_ALREADY, null);
                                    }
                                });
                            } else {
                                if (Config.showConfirmPopup) {
                                    String msg = formatMessage(Messages.confirmPurchaseMsg);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ui.getActivity());
                                    builder.setTitle(R.string.ssiap_popup_title_confirm)
                                            .setMessage(msg)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    try {
                                                        JSONObject log = new JSONObject();
                                                        log.put("event", "pay_btn_cancel");
                                                        log.put("uid", currentRequest.uid);
                                                        log.put("time", WebLogger.getTimestamp());
                                                        WebLogger.getInstance().enqueueLog(log.toString());
                                                    } catch (JSONException e) {
                                                        Logger.errorWithThrowable("PurchaseManager", "", e);
                                                    }
                                                    finishUi();
                                                }
                                            })
                                            .setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        JSONObject log = new JSONObject();
                                                        log.put("event", "pay_btn_cancel");
                                                        log.put("uid", currentRequest.uid);
                                                        log.put("time", WebLogger.getTimestamp());
                                                        WebLogger.getInstance().enqueueLog(log.toString());
                                                    } catch (JSONException e) {
                                                        Logger.errorWithThrowable("PurchaseManager", "", e);
                                                    }
                                                    finishUi();
                                                }
                                            })

                                            .setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        JSONObject log = new JSONObject();
                                                        log.put("event", "pay_btn_ok");
                                                        log.put("uid", currentRequest.uid);
                                                        log.put("time", WebLogger.getTimestamp());
                                                        WebLogger.getInstance().enqueueLog(log.toString());
                                                    } catch (JSONException e) {
                                                        Logger.errorWithThrowable("PurchaseManager", "", e);
                                                    }
                                                    ui.startPurchase(currentRequest, purchaseOptions);
                                                }
                                            })
                                            .show();
                                } else {
                                    ui.startPurchase(currentRequest, purchaseOptions);
                                }
                            }
                            break;

                        case Consume:
                            // Hands the whole copied list to the UI; the outcome comes back
                            // through onStoreResult.
                            ui.consumeUi(consumeItems);
                            break;
                    }
                }
            });
        }
    }


    protected void closeUi() {
        // Does nothing when no store UI is attached.
        if (this.ui != null)
            this.ui.clearPending();
    }


    public void finishUi() {
        // Posted, and ui is checked only when the runnable runs, since the activity may have
        // detached by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ui != null)
                    ui.dismissProgress();
            }
        });
    }


    /**
     * A successful restore saves history and, if requests are queued, runs the next one without
     * notifying anyone. Otherwise the queue is cleared, the callback or listener is notified, and
     * a dialog or finishUi ends the flow. For example, if the restore in [Restore, Purchase]
     * fails, the purchase is dropped and the listener gets the restore's error code.
     */
    protected void onStoreResult(ResultCode resultCode, String msg) {
        Logger.debug("PurchaseManager", "onStoreActivityProcessing(): " + resultCode);

        boolean closeUi = true;

        switch (requestType) {
            case Consume:
                break;

            case Purchase:
                break;

            case RestoreAllFromMarket:
                if (ResultCode.SUCCESS == resultCode || ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM == resultCode) {
                    saveRestoreHistory(true);

                    if (pendingRequests.size() > 0) {
                        closeUi = false;
                        processNextRequest();
                    }
                }
                break;

            case None:
                // A result that arrives while idle is ignored entirely.
                return;

            default:
                throw new IllegalStateException("not implemented for request type" + requestType);
        }


        if (closeUi) {
            closeUi();
            // Dropping the queue here means a failure discards any request queued behind the
            // current one.
            pendingRequests.clear();

            if (requestType == RequestType.Consume) {
                if (consumeCallback != null) {
                    // The callback's return value replaces closeUi and decides whether the dialog
                    // below is shown.
                    closeUi = consumeCallback.onConsumeResult(ResultCode.SUCCESS == resultCode, consumedItems, consumeItems);
                    consumeCallback = null;
                }
            } else {
                if (resultListener != null) {
                    closeUi = resultListener.onResult(resultCode);
                    resultListener = null;
                }

                // Only success and cancellation are broadcast, with the current item's store id.
                if (requestType == RequestType.Purchase) {
                    String action = "";

                    if (resultCode == ResultCode.SUCCESS)
                        action = "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";
                    else if (resultCode == ResultCode.ERROR_PURCHASE_CANCEL)
                        action = "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";

                    if (!action.isEmpty())
                        broadcastEvent(action, currentRequest.storeItemId);
                }

            }


            if (closeUi) {
                String message = null;

                if (resultCode == ResultCode.SUCCESS) {
                    if (requestType == RequestType.Purchase) {
                        message = msg != null ? msg : Messages.completePurchaseMsg;
                    } else if (requestType == RequestType.RestoreAllFromMarket) {
                        message = msg != null ? msg : Messages.restoreSuccessMsg;
                    } else if (requestType == RequestType.Consume) {
                        // A consume success shows a dialog only if the store supplied a message;
                        // otherwise finishUi just dismisses progress.
                        message = msg;
                    } else {
                        throw new IllegalStateException("No implemented! bug");
                    }
                } else {
                    String defMsg = null;

                    switch (resultCode) {
                        case ERROR_PURCHASE_CANCEL:
                            defMsg = Messages.canceledPurchaseMsg;
                            break;

                        case SUCCESS_BUT_NO_PURCHASED_ITEM:
                            defMsg = Messages.restoreFailMsg;
                            break;

                        case ERROR_PURCHASED_ALREADY:
                            // Refreshes records so ownership matches the store before the message
                            // is shown.
                            refreshPurchases();
                            defMsg = Messages.alreadyPurchasedMsg;
                            break;

                        case ERROR_TIMEOUT:
                            defMsg = Messages.networkFailMsg;
                            break;

                        case ERROR_MAINTENANCE:
                            defMsg = Messages.maintenanceFailMsg;
                            break;
                        case ERROR_SYSTEM_ERROR:
                        case ERROR_ETC:
                        default:
                            defMsg = Messages.etcFailMsg;
                            break;
                    }
                    // A message from the store always wins over the default text.
                    message = msg != null ? msg : defMsg;
                }
                if (message != null && message.length() > 0) {
                    // finishAction dismisses progress once the user closes the dialog.
                    showConfirmDialog(message, finishAction);
                } else {
                    finishUi();
                }
            }
        }
    }


    /**
     * True when itemId is in activeRecords, when the item's uid is purchased, or when every sub
     * uid is purchased and there is at least one. For example, with subItemUids [A, B] and only A
     * purchased, cnt is 1, not 2, so the item is not owned. The id must be registered unless it is
     * active.
     */
    public boolean isItemOwned(String itemId) {
        boolean bSandbox = activeRecords.containsKey(itemId);

        if (!bSandbox) {
            StoreItem item = registeredItems.get(itemId);

            if (isUidPurchased(item.uid)) {
                bSandbox = true;
            } else {
                // check all requested subitem uid owned
                int cnt = 0;
                for (String sitem : item.subItemUids) {
                    if (isUidPurchased(sitem)) {
                        cnt += 1;
                    }
                }

                if (cnt > 0 && cnt == item.subItemUids.size()) {
                    bSandbox = true;
                }
            }
        }

        return bSandbox;
    }


    public boolean isUidPurchased(String uid) {
        // Reads purchasedIds, so the answer is only as current as the last rebuildPurchasedIds
        // call.
        return this.purchasedIds.contains(uid);
    }


    /**
     * Ignores a null item or a null or empty id. A later item with the same id or uid replaces the
     * earlier one, and uid must be non-null. purchasedIds is rebuilt so existing records count for
     * the new item without a refresh.
     */
    public void registerItem(StoreItem item) {
        if (item == null || item.storeItemId == null || item.storeItemId.equals(""))
            return;

        StoreItemInfo info = itemInfos.get(item.storeItemId);
        if (info != null) {
            item.localizedName = info.itemName;
            item.localizedPrice = info.displayPrice;
        }

        registeredItems.put(item.storeItemId, item);
        itemsByUid.put(item.uid.toUpperCase(Locale.US), item);

        Logger.debug("PurchaseManager", "Register store_item_id: " + item.storeItemId + " uid: " + item.uid + " name: " + item.name + " price: " + item.price + " type: " + item.itemType);

        for (int i = 0; i < item.subItemUids.size(); ++i) {
            Logger.debug("PurchaseManager", "   - item_uid: " + item.subItemUids.get(i));
        }

        rebuildPurchasedIds();
    }


    protected String formatMessage(String message) {
        // message must be non-null. For example, "Buy {itemname} for {itemprice}?" with name Gold
        // and price 1.99 becomes "Buy Gold for 1.99?", and both placeholders become empty strings
        // before any purchase.
        String msg = new String(message);
        String itemName = "";
        String itemPrice = "";

        if (currentRequest != null) {
            itemName = currentRequest.name;
            itemPrice = currentRequest.price;
        }

        return msg
                .replace("{itemname}", itemName)
                .replace("{itemprice}", itemPrice);
    }


    public void saveRestoreHistory(boolean hasHistory) {
        // Uses the singleton's application, so it works only after initialize. commit writes the
        // flag synchronously.
        SharedPreferences pref = instance.application.getSharedPreferences("ssiap", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("restoreHistory", hasHistory);
        editor.commit();
    }


    public boolean hasRestoreHistory() {
        return readRestoreHistory();
    }


    public boolean readRestoreHistory() {
        SharedPreferences pref = instance.application.getSharedPreferences("ssiap", Activity.MODE_PRIVATE);
        // Defaults to false, so the first purchase after install queues a restore when
        // restoreOnPurchase is set.
        return pref.getBoolean("restoreHistory", false);
    }


    public void resetItems() {
        // Clears only registrations; records and cached infos remain. purchasedIds comes out empty
        // because no record maps to a registered item anymore.
        registeredItems.clear();
        itemsByUid.clear();
        rebuildPurchasedIds();
    }


    @Override
    protected void finalize() throws Throwable {
        // Releases the weak activity reference and refreshes the store library before the normal
        // finalization.
        release();
        super.finalize();
    }


    private void release() {
        activityRef.clear();

        if (storeLibrary != null) {
            storeLibrary.refresh();
        }
    }


    // returns store item ids
    public Set<String> getActiveItemIds() {
        // Returns a copy, so callers cannot change the manager's records.
        return new HashSet<String>(activeRecords.keySet());
    }


    public Set<String> getPurchasedIds() {
        // Store item ids of every purchased record, including expired ones, unlike
        // getActiveItemIds.
        return new HashSet<String>(purchasedRecords.keySet());
    }


    public StoreItemInfo getItemInfo(String itemId) {
        return itemInfos.get(itemId);
    }


    /**
     * Order matters: restored permanent items first, store records over them, then extra records
     * over both. For example, an id restored with FAR_FUTURE but returned by the store as expired
     * ends up inactive. Then ids are rebuilt, the ready callback runs and the ids are persisted.
     */
    protected void refreshPurchases() {
        activeRecords.clear();
        purchasedRecords.clear();

        Collection<PurchaseRecord> marketPurchases = storeLibrary.getPurchaseItems();

        // restore as uid, check as store_item_id
        for (RestoreItem restored : restoreItems) {
            // Restore data is matched by upper-cased uid, but the records it produces are keyed by
            // store item id.
            StoreItem item = itemsByUid.get(restored.storedUid.toUpperCase(Locale.US));
            if (item == null) {
                Log.e("PurchaseManager", "storedUID : " + restored.storedUid.toUpperCase(Locale.US) + " is not registered.");
                continue;
            }

            // Filled only once, from the first registered item that matches.
            if (restored.itemUid == null) {
                restored.itemUid = item.uid;
                restored.storeItemId = item.storeItemId;
            }

            if (item.itemType == ItemType.SINGLE_PERMANENCY_ITEM) {
                PurchaseRecord record = new PurchaseRecord(restored.storeItemId, 1, PurchaseStore.FAR_FUTURE);
                purchasedRecords.put(record.itemId, record);
            }
        }

        // override restored things here
        for (PurchaseRecord record : marketPurchases) {
            purchasedRecords.put(record.itemId, record);
        }

        HashMap<String, PurchaseRecord> map = new HashMap<String, PurchaseRecord>();
        map.putAll(purchasedRecords);
        map.putAll(extraRecords);

        Date current = new Date();

        for (PurchaseRecord record : map.values()) {
            // Uses a strict comparison, so a record expiring exactly now is already inactive.
            // Every record needs a non-null expireDate.
            if (record.expireDate.after(current)) {
                activeRecords.put(record.itemId, record);
            }
        }

        rebuildPurchasedIds();

        if (readyCallback != null)
            readyCallback.onReady();

        savePurchasedItems();
    }


    protected void rebuildPurchasedIds() {
        // Active ids with no registered item are skipped; they are picked up when the item is
        // registered, because registerItem rebuilds this set.
        purchasedIds.clear();

        for (String pid : getActiveItemIds()) {
            StoreItem item = registeredItems.get(pid);
            if (item == null) {
                // something wrong
                continue;
            }

            if (item.uid != null)
                purchasedIds.add(item.uid);

            purchasedIds.addAll(item.subItemUids);
        }
    }


    /**
     * One shared runnable, used as the dialog callback so that closing the dialog dismisses
     * progress.
     */
    final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finishUi();
        }
    };


    /* Restore(Deprecated) */
    @Deprecated
    private void loadRestoreItems() {
        // Reads a JSON array of objects with appid and stored_uid, defaulting to an empty array.
        // Malformed data is logged, and entries parsed before the error are kept. Duplicates
        // collapse through RestoreItem's equals and hashCode.
        restoreItems.clear();
        String jString = instance.application.getSharedPreferences("ssiap", Activity.MODE_PRIVATE).getString("restoreItemsFromSSServer", "[]");

        try {
            JSONArray array = new JSONArray(jString);

            for (int i = 0; i < array.length(); ++i) {
                RestoreItem item = new RestoreItem();
                JSONObject object = array.getJSONObject(i);
                item.appId = object.getString("appid");
                item.storedUid = object.getString("stored_uid");
                restoreItems.add(item);
            }
        } catch (JSONException e) {
            Log.e("PurchaseManager", "", e);
        }
    }


    /**
     * Sends a local broadcast with the store id and any cached item info. A null or empty id sends
     * nothing, and any exception is logged and the broadcast dropped.
     */
    private void broadcastEvent(String action, String storeItemId) {
        Logger.info("PurchaseManager", "broadcastEventLocal act:" + action+" "+storeItemId);

        if (TextUtils.isEmpty(storeItemId))
            return;
        try {
            Intent intent = new Intent(action);

            intent.putExtra("store_item_id", storeItemId);

            // item info is cached by queryItemInfosFor()
            StoreItemInfo itemInfo = getItemInfo(storeItemId);

            if (itemInfo != null) {
                intent.putExtra("item_name", itemInfo.itemName);
                intent.putExtra("display_price", itemInfo.displayPrice);

                if (!TextUtils.isEmpty(itemInfo.priceMicros) && !TextUtils.isEmpty(itemInfo.currencyCode)) {
                    // For example, priceMicros "990000" gives 0.99. A non-numeric value throws and
                    // is caught below.
                    double dbPrice = Long.valueOf(itemInfo.priceMicros);
                    dbPrice /= 1000000.0;
                    intent.putExtra("price_value", dbPrice); // ex) 0.99
                    intent.putExtra("currency_code", itemInfo.currencyCode); // ex) USD
                }
            }

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e("PurchaseManager", "", e);
        }
    }

    /**
     * Saves the purchased store ids as a JSON array, including expired ones, and optionally marks
     * the user paid or free. For example, no records gives "[]" and "free".
     */
    protected void savePurchasedItems() {
        try {
            JSONArray array = new JSONArray(getPurchasedIds());

            PrefUtil.setAppProperty(application, "purchased_item_ids", array.toString());

            if (Config.reportPaidUser) {
                PrefUtil.setAppProperty(application, "paid_user", array.length() > 0 ? "paid" : "free");
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("PurchaseManager", "", e);
        }
    }


    public ArrayList<Object> getStoreProducts() {
        // Delegates to the store library; nothing here filters or caches the result.
        return storeLibrary.getUnconsumedPurchaseItems();
    }

}
