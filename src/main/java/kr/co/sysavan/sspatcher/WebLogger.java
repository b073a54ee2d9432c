/*
 * Collects analytics events as JSON, stores them in a local SQLite table and uploads them in
 * batches to a configurable HTTP endpoint. Each log call builds a JSON object, and enqueueLog
 * turns it into an INSERT statement with status 'queueing' held in a static list. sendLogs first
 * flushes that list into the database, then, when a threshold is set, the network is up and no
 * upload is in flight, reads up to 50 oldest rows, marks them 'sending' and posts them on a
 * single-thread executor. The background task deletes that row range on success or sets it back to
 * 'queueing', under the singleton's lock. beginActivity and endActivity measure time while any
 * tracked object is active and log it as "tts" events.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Web Logger
 *
 */
public class WebLogger {
    private static WebLogger instance = null;

    /**
     * Get Singleton instance.
     *
     * @return Singleton instance.
     */
    public static WebLogger getInstance() {
        // The instance is created on the first call and the same one is returned afterwards.
        if(instance == null) {
            instance = new WebLogger();
        }
        return instance;
    }

    //static class members
    private static List<String> pendingQueries = new ArrayList<String>();
    private static String sharedTag = null;

    //empty setting and force to set it by hand
    private Application application = null;
    private String cmsId = "";
    private String appId = "";
    /**
     * Read on the background thread when each upload request is built, so a later setServerUrl
     * affects uploads that have not started yet.
     */
    private String serverUrl = "http://logserver.example/q.php";
    //default value(0) -> do not send
    private int sendThreshold = 0;
    /**
     * Filled by initialize from the package info and sent as "app_ver" in every upload payload.
     */
    private String appVersion = "";

    //using context, initialized in initialize method
    private LogDatabaseHelper dbHelper = null;

    //get from device
    private String ubid = "";
    /**
     * Lower-cased ISO language code from the default locale, sent as "lang".
     */
    private String language = "";
    //compute using raw offset
    private String timezoneOffset = "";
    //fixed value : android
    private String osName = "";
    //get from device
    private String osVersion = "";
    //get from device
    private String deviceName = "";
    private String deviceModel = "";
    private String variant = "";
    private String country = "";
    private boolean variantFixed = false;

    /**
     * Snapshot of the device fields, copied at the end of initialize and handed out by
     * getDeviceInfo.
     */
    DeviceInfo deviceInfo = new DeviceInfo();

    //for play time
    private final WeakHashMap<Object, Object> activeObjects = new WeakHashMap<Object, Object>();
    /**
     * Start of the current active period: set by beginActivity when the first object becomes
     * active, and used by endActivity to compute the period length.
     */
    private long idleStartTime = 0;
    /**
     * Stands in for a null argument, so a null passed to beginActivity pairs up with a null passed
     * to endActivity.
     */
    private Object nullKey = new Object();
    /**
     * Earliest time, in epoch milliseconds, at which another "tts" event may be logged; each
     * report pushes it 15 minutes ahead.
     */
    private long nextReportTime = 0;
    /**
     * Milliseconds from active periods that ended before nextReportTime; they are added to the
     * next reported period.
     */
    private long accumulatedTime = 0;

    //for other thread
    private ThreadPoolExecutor executor = new SingleThreadExecutor("SSWebLog");

    //http
    private OkHttpClient httpClient = OkHttpProvider.getClient();

    /**
     * True while one batch is being uploaded, so a second batch can't be built meanwhile; cleared
     * on every early exit and by the background task.
     */
    boolean sending = false;

    /**
     * Determine whether a device is tablet or not.
     *
     * @param context context for getting system specification.
     * @return true if it is tablet; otherwise false.
     */
    public static boolean isTablet(Context context) {

        // Uses the physical screen size, not the density bucket: each side's pixel count divided
        // by its dpi gives inches.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float widthDpi = dm.xdpi;
        float heightDpi = dm.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        // Example: 1080x1920 px at 400 dpi gives 2.7 by 4.8 inches, a diagonal of about 5.5, which
        // is below 6.9, so the device is not a tablet.
        float diagonalInches = (float) Math.sqrt((widthInches * widthInches)
                + (heightInches * heightInches));

        return diagonalInches >= 6.9f;
    }

    /**
     * Get current timestamp string
     *
     * @return current timestamp. String form is yyyy-mm-dd hh:mm:ss
     */
    public static String getTimestamp() {
        String timestamp = "";
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1, so March (2) prints as "03"; the
            // default time zone and Locale.US digits are used.
            timestamp = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        }catch(Exception e){
            e.printStackTrace();
        }
        return timestamp;

    }

    /**
     * Get version name of this application
     *
     * @param context app context for getting package specification.
     * @return version name of this application. e.g) 1.0.0
     */
    public static synchronized String getAppVersion(Context context) {
        String version;

        try {
            // Falls back to "0.0" when the package lookup throws, for example if the package name
            // can't be found.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "0.0";
        }

        return version;
    }

    /**
     * Get unique id.
     *
     * @deprecated
     * @param context app context for accessing android system.
     * @return unique id.
     */
    @Deprecated
    public static synchronized String getUbid(Context context) {
        return UdidManager.getUdid(context);
    }

    /**
     * Resolve variant name.
     *
     * @param defaultVariant default variant name that caller want to use.
     * @return variant name.
     */
    public synchronized String resolveVariant(String defaultVariant) {
        // While variantFixed is set, the caller's default wins; otherwise the variant stored by
        // initialize is returned.
        if (variantFixed) {
            return defaultVariant;
        } else {
            return variant;
        }
    }

    /**
     * Initialize.
     *
     * @param application Application for getting system specification.
     * @param cmsId cms id.
     * @param appId app id.
     * @param variant app variant.
     */
    public synchronized void initialize(Application application, String cmsId, String appId, String variant) {
        this.application = application;
        this.cmsId = cmsId;
        this.appId = appId;
        appVersion = getAppVersion(this.application);
        AppContextHolder.init(this.application);
        // Creating the helper is what lets sendLogs run; until then, queued inserts stay in
        // pendingQueries.
        dbHelper = new LogDatabaseHelper(this.application);
        //get device info
        ubid = UdidManager.getUdid(this.application);
        Locale locale = Locale.getDefault();
        // Locale.US keeps the lower-casing independent of the device language's case rules.
        language = locale.getLanguage().toLowerCase(Locale.US);
        country  = locale.getCountry().toLowerCase(Locale.US);
        // getRawOffset is in milliseconds and ignores daylight saving, so UTC+9 gives 32400000 /
        // 1000 = "32400" seconds.
        timezoneOffset = String.valueOf(TimeZone.getDefault().getRawOffset()/1000);
        //fixed value
        osName = "android";
        osVersion = String.valueOf(android.os.Build.VERSION.RELEASE);
        deviceName = android.os.Build.DEVICE;
        deviceModel = android.os.Build.MODEL;

        // A non-empty variant from the caller wins; otherwise one is picked from the screen size.
        if(variant != null && !variant.equals("")) {
            this.variant = variant;

        } else {
            String autoVariant;
            if (WebLogger.isTablet(this.application)) {
                autoVariant = "galtab";
            } else {
                autoVariant = "gals";
            }
            // Only warns when a previous initialize stored a different variant; the new automatic
            // value still replaces it.
            if (this.variant != null && !this.variant.equals("") && !this.variant.equals(autoVariant)) {
                Logger.debug("ssweblog", String.format("Previous Variant is %s and new Variant is %s. Check it!", this.variant, autoVariant));
            }

            this.variant = autoVariant;
        }

        // Copies the values just computed into deviceInfo; the variant is not part of it.
        deviceInfo.appVersion = appVersion;
        deviceInfo.country = country;
        deviceInfo.language = language;
        deviceInfo.osName = osName;
        deviceInfo.osVersion = osVersion;
        deviceInfo.timezoneOffset = timezoneOffset;
        deviceInfo.deviceName = deviceName;
        deviceInfo.deviceModel = deviceModel;
    }

    /**
     * Start measuring play time.
     *
     * @param object activity object.
     */
    public void beginActivity(Object object) {
        if (object == null) {
            object = nullKey;
        }
        synchronized (activeObjects) {
            // Only the first active object starts a period; further objects join the running
            // period.
            if (activeObjects.isEmpty()) {
                idleStartTime = System.currentTimeMillis();
            }
            // Weak keys let objects that are garbage-collected without endActivity drop out;
            // putting the same object twice still needs only one endActivity.
            activeObjects.put(object, null);
        }
    }

    /**
     * Write an event log.
     *
     * @param eventId unique log event id.
     * @param attrName1 log attribute name.
     * @param attrValue1 log attribute value.
     */
    public void logEvent(String eventId, String attrName1, Object attrValue1) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", eventId);
            json.put("time", getTimestamp());
            json.put(attrName1, attrValue1);
            enqueueLog(json.toString());
        } catch(JSONException ex) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Write an event log.
     *
     * @param eventId unique log event id.
     * @param attrName1 log attribute name.
     * @param attrName2 log attribute name.
     * @param attrValue1 log attribute value.
     * @param attrValue2 log attribute value.
     */
    public void logEventPair(String eventId, String attrName1, Object attrValue1,
                             String attrName2, Object attrValue2) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", eventId);
            json.put("time", getTimestamp());
            json.put(attrName1, attrValue1);
            json.put(attrName2, attrValue2);
            enqueueLog(json.toString());
        } catch(JSONException ex) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Stop measuring play time.
     *
     * @param object activity object.
     */
    public void endActivity(Object object) {
        if (object == null) {
            object = nullKey;
        }
        // The elapsed time is taken before locking and measured from the start of the period, not
        // from this object's own beginActivity.
        long time = System.currentTimeMillis();
        long elapsed = time - idleStartTime;
        synchronized (activeObjects) {
            boolean idle = false;
            // An object that was never begun or was already ended leaves idle false, so nothing is
            // recorded.
            if (activeObjects.containsKey(object)) {
                activeObjects.remove(object);
                if (activeObjects.isEmpty()) {
                    idle = true;
                }
            }
            if (idle) {
                idleStartTime = time;
                // At most one report per 15 minutes. Example: a 120 s period ending past
                // nextReportTime is logged as stime 120 plus any accumulated time; a period ending
                // earlier is added to accumulatedTime instead.
                if (nextReportTime < time) {
                    nextReportTime = time + 15 * 60 * 1000;
                    elapsed += accumulatedTime;
                    accumulatedTime = 0;
                    long elapsedSeconds = elapsed / 1000;

                    // Totals under one second or of a day or more are not logged, and are dropped,
                    // because accumulatedTime was already reset.
                    if (0L < elapsedSeconds && elapsedSeconds < 24 * 60 * 60L) {
                        // logEvent reaches the synchronized enqueueLog, so the WebLogger lock is
                        // taken while activeObjects is held.
                        logEvent("tts", "stime", elapsedSeconds);
                    }
                } else {
                    accumulatedTime += elapsed;
                }
            }
        }
    }

    /**
     * Set log server url
     *
     * @param serviceUrl server address url.
     */
    public synchronized void setServerUrl(String serviceUrl) {
        this.serverUrl = serviceUrl;
    }

    /**
     * Write a ubid log once on each device.
     */
    public synchronized void reportUbidOnce() {
        // Needs initialize first for application; the flag lives in private preferences, so it
        // survives restarts.
        SharedPreferences preferences = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE);
        boolean sentUbid = preferences.getBoolean("sent_ubid", false);
        if (!sentUbid) {
            // The event is only queued here; the flag is set whether or not it is ever uploaded.
            logSimpleEvent("ubid");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sent_ubid", true);
            editor.apply();
        }
    }

    /**
     * Write log except attributes.
     *
     * @param eventId unique event id
     */
    public void logSimpleEvent(String eventId) {
        // Builds {"event", "time"} with no attributes; a JSONException is only logged and the
        // event is dropped.
        try {
            JSONObject json = new JSONObject();
            json.put("event", eventId);
            json.put("time", getTimestamp());
            enqueueLog(json.toString());
        } catch(JSONException ex) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Add pending queries to table
     */
    public synchronized void flushPendingQueries() {
        // pendingQueries is static, so every WebLogger instance shares this queue.
        List<String> deadQueries = new ArrayList<String>();

        for (int idx = 0; idx < pendingQueries.size(); idx++) {
            String query = pendingQueries.get(idx);
            Logger.debug("ssweblog", String.format("insert :%s", query));
            try {
                // The database is opened and closed for each insert.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL(query);
                db.close();
            } catch (SQLiteException ex) {
                // Inserts that throw are kept and retried on the next flush.
                deadQueries.add(query);
                Logger.debug("ssweblog", String.format("addLog - SQLiteException : %s", ex.getMessage()));
            } catch(Exception ex) {
                deadQueries.add(query);
                Logger.debug("ssweblog", String.format("addLog - Exception : %s", ex.getMessage()));
            }
        }
        // Clearing and then re-adding keeps only the failed inserts, in their original order.
        pendingQueries.clear();
        pendingQueries.addAll(deadQueries);
    }

    /**
     * Add a play log to queue. It will be sent in the future.
     *
     * @param data Log data string. It is JSON Object type
     */
    public synchronized void enqueueLog(String data) {
        //escape quotes for the SQL string literal
        String escaped = data != null ? data.replace("'", "''") : null;
        // Single quotes are doubled so the JSON fits in the SQL string literal, so it's becomes
        // it''s.
        String query = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", LogDatabaseHelper.getTableName(), escaped);
        pendingQueries.add(query);
        // Every enqueued event triggers a flush and a send attempt right away.
        sendLogs();
    }

    /**
     * Send log data to server.
     */
    public synchronized void sendLogs() {
        // Before initialize, inserts stay in the static list and are written by the first sendLogs
        // after it.
        if (dbHelper == null) {
            //module not initialized yet.
            return;
        }
        // The flush runs before the threshold and network checks, so events are stored even
        // offline or while uploads are disabled.
        flushPendingQueries();
        boolean isOnline = Patcher.isNetworkConnected(application);

        // A threshold of 0 disables uploading; rows then only accumulate.
        if (sendThreshold == 0 || !isOnline) {
            return;
        }

        if (sending) {
            return;
        }
        sending = true;

        //make query for select 50 records
        String query = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", LogDatabaseHelper.getTableName());
        try {
            //execute query
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // The LIMIT caps the count at 50, and no batch is sent until at least sendThreshold
            // rows are stored.
            if (cursor.getCount() < sendThreshold) {
                //not ready
                sending = false;
                cursor.close();
                db.close();
                return;
            }

            cursor.moveToFirst();

            try {
                JSONObject payloadJson = new JSONObject();
                // first and last hold the lowest and highest rowids read. Since the rows come in
                // ascending rowid order, the range between them covers exactly this batch.
                int first = 0;
                int last = 0;
                payloadJson.putOpt("id", ubid);
                payloadJson.putOpt("cms_id", cmsId);
                payloadJson.putOpt("app_id", appId);
                payloadJson.putOpt("lang", language);
                payloadJson.putOpt("timezone", timezoneOffset);
                payloadJson.putOpt("os", osName);
                payloadJson.putOpt("device", deviceName);
                payloadJson.putOpt("model", deviceModel);
                payloadJson.putOpt("os_ver", osVersion);
                payloadJson.putOpt("app_ver", appVersion);
                payloadJson.putOpt("country", country);
                payloadJson.putOpt("variant", variant);
                JSONArray arr = new JSONArray();

                for (int index = 0; index < cursor.getCount(); index++) {
                    String data = cursor.getString(1);

                    if (index == 0) {
                        //start of rowid
                        first = cursor.getInt(0);
                    }
                    if (index == cursor.getCount() - 1) {
                        //set end of rowid
                        last = cursor.getInt(0);
                    }
                    // Each stored string is parsed back into JSON; a malformed row throws
                    // JSONException, which ends this attempt without changing any status.
                    arr.put(new JSONObject(data));
                    cursor.moveToNext();
                }

                final int firstId = first;
                final int lastId = last;

                payloadJson.putOpt("log", arr);

                // Marks the batch 'sending' before the upload starts; the status goes back to
                // 'queueing' or the rows are deleted when the task finishes.
                String pre_send_query = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d"
                        , LogDatabaseHelper.getTableName(), firstId, lastId);

                SQLiteDatabase updateDb = dbHelper.getWritableDatabase();
                updateDb.execSQL(pre_send_query);
                updateDb.close();

                final String payload = payloadJson.toString();

                // Runs on the single-thread executor, so the network call stays off the calling
                // thread and uploads run one at a time.
                new AsyncTaskHolder.SSBackgroundTask() {
                    @Override
                    protected void runBackground() {
                        boolean success = false;

                        FormBody.Builder frmBuilder = new FormBody.Builder();
                        frmBuilder.add("data", payload);
                        FormBody formBody = frmBuilder.build();

                        Request request = new Request.Builder()
                                .url(serverUrl)
                                .post(formBody)
                                .build();

                        try {
                            Response response = httpClient.newCall(request).execute();
                            // isSuccessful is true only for HTTP 2xx; any other status or a thrown
                            // error leaves success false.
                            success = response.isSuccessful();
                            response.close();
                        } catch (Throwable t) {
                            Logger.errorWithThrowable("ssweblog", "", t);
                        }

                        // By default the batch goes back to 'queueing' for a later retry; only on
                        // success is it deleted.
                        String post_send_query = String.format(Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d"
                                , LogDatabaseHelper.getTableName(), firstId, lastId);
                        if (success) {
                            post_send_query = String.format(Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d"
                                    , LogDatabaseHelper.getTableName(), firstId, lastId);
                        }

                        // Locks the same monitor as the synchronized methods, so this update and
                        // the sending reset can't interleave with sendLogs or enqueueLog.
                        synchronized (getInstance()) {
                            SQLiteDatabase updateDb = dbHelper.getWritableDatabase();
                            updateDb.execSQL(post_send_query);
                            updateDb.close();
                            sending = false;
                        }
                    }
                }.execute(executor);
            } catch (JSONException ex) {
                // A JSON failure skips the upload, so the flag is reset here, otherwise sending
                // would stay true.
                sending = false;
            }

            cursor.close();
            db.close();
        } catch (SQLiteException ex) {
            Logger.debug("ssweblog", String.format("sqliteexception in sendLogToServer : %s", ex.getMessage()));
            // Any SQLite failure while reading or marking rows also resets the flag so later calls
            // can try again.
            sending = false;
        }
    }

    /**
     * Inner class holding plain copies of device details; its fields start empty until initialize
     * fills them.
     */
    public class DeviceInfo {
        public String appVersion = "";
        public String language = "";
        public String timezoneOffset = "";
        public String osName = "";
        public String osVersion = "";
        public String country = "";
        public String deviceName = "";
        public String deviceModel = "";
    }

    /**
     * Returns the shared deviceInfo object itself, so callers see the values from the latest
     * initialize.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Changing the threshold also makes an immediate send attempt, so a batch that already reaches
     * the new threshold is uploaded right away.
     */
    public synchronized void setSendThreshold(int threshold) {
        sendThreshold = threshold;
        sendLogs();
    }


}
