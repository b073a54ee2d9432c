/*
 * Singleton that builds analytics events, filters them by a configured log level, attaches device
 * and app parameters and hands each event to a background sync task. Public log methods create an
 * EventData with their own fields and call logEvent, which adds common fields via fillEventParams,
 * wraps the event with the buildDeviceParams output in a single-event EventBulk and posts it to
 * the main thread to start an EventSyncTask. Timed events wait in pendingEvents between
 * logEventStart and logEventEnd. init sets the level, developer id and session id from given
 * parameters or from shared preferences.
 */
package com.dorlebex.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;

import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.utils.ConstantDef;
import com.dorlebex.sdk.api.general.utils.SDKLogger;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.general.utils.SdkDeviceUtils;
import com.dorlebex.sdk.api.general.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * EventManager class:
 * Builds the log events together with the device data and sends them to the server
 * {@link EventData} class for event logging
 * this class also valid event according to the log level
 */
public class EventManager {

    /**
     * Set by init: taken from SessionID in the parameters (0 when missing), or -1 when init gets
     * no parameters. It is written into every event.
     */
    private long sessionId;

    /**
     * Resolved in init from the device referral and replaced by the PROPERTY_APPLICATION_REFFERAL
     * string resource when that resource exists; it is sent as UserRefferal.
     */
    private String userReferral;

    /**
     * Loaded in init; buildDeviceParams reads it again from shared preferences only while it is
     * still null.
     */
    private String developerId;

    /**
     * Created on the first getInstance call and initialized from stored preferences.
     */
    private static EventManager instance;

    /**
     * Timed events between logEventStart and logEventEnd, keyed by the caller's eventId. Starting
     * again with the same id replaces the earlier entry, and ending an unknown id does nothing.
     */
    private SparseArray<EventData> pendingEvents= new SparseArray<>();

    /**
     * Threshold set by init; logEvent drops events whose level is greater than this value, so a
     * higher value lets more events through.
     */
    private int logLevel;

    public static int initialCount;
    /***
     * The minimum level needed for content event.
     **/
    public static int contentLevel = 1;

    /***
     * The default level needed for events.
     **/
    public static int defaultLogLevel;

    /**
     * MainHandler
     **/
    private static Utils.StaticHandler mainHandler= null;

    /**
     * Private constructor used for the singleton pattern
     */
    private EventManager() {

    }

    /********************************************************************************************
     * private methods
     ********************************************************************************************/

    /**
     * Fills the event with the given parameters and the common ones.
     *
     * @param event        Event to fill.
     * @param category     Event category.
     * @param action       Event action.
     * @param label        Event label.
     * @param widgetType   Widget Type.
     * @param widgetStyle  Widget Style.
     * @return Always 0.
     */
    private int fillEventParams(EventData event, String category, String action, String label,
                                String widgetType, String widgetStyle) {

        // A null category, action or label is left out. SessionID and the fixed SdkVersion are
        // always written and replace any keys of the same name that the caller already put on the
        // event.
        if (category != null)
            event.addStringParam("Category", category);
        if (action != null)
            event.addStringParam("Action", action);
        if (label != null)
            event.addStringParam("Label", label);

        event.addLongParam("SessionID",sessionId);
        if (widgetType != null)
            event.addStringParam("WidgetType", widgetType);
        if (widgetStyle != null)
            event.addStringParam("StyleId", widgetStyle);

        event.addStringParam("SdkVersion", "0.8.8.0");
        return 0;
    }

    /**
     * getMainHandler
     *
     * @return : Handler
     */
    private Handler getMainHandler() {
        // Lazily creates one static handler on the main looper. Its handleMessage is empty because
        // the shown code only posts Runnables through it.
        if (mainHandler == null) {
            mainHandler = new Utils.StaticHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                }
            };
        }
        return mainHandler;
    }

    /**************************************************************************
     * Static methods for creating singleton
     **************************************************************************/

    /**
     * Get the singleton of EventManager.
     *
     * @params context - Context.
     * @return Singleton instance.
     */
    public static EventManager getInstance(Context context) {
        // The first call runs init with null parameters, so the level and developer id come from
        // shared preferences and sessionId is -1; later calls ignore the context passed in.
        if (instance == null) {
            instance = new EventManager();
            instance.init(context, null);
        }
        return instance;
    }

    /**
     * Posts to the main thread so the AsyncTask is created and started there. Below API 11 plain
     * execute is used; otherwise the shared thread pool lets several bulks sync in parallel. Start
     * failures, including OutOfMemoryError, are only logged and the bulk is dropped.
     */
    private void sendEventsBulk(final Context context, final EventBulk eventBulk){

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                EventSyncTask eventSyncTask = new EventSyncTask(context);

                try {

                    // executeOnExecutor exists from API 11 on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        eventSyncTask.execute(eventBulk);
                    } else {
                        eventSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventBulk);

                    }
                } catch (OutOfMemoryError | Exception e) {
                    SDKLogger.printErrorLog("Failed server syncing event.");
                }
            }
        });

    }

    /**
     * Here the event is created with all parameters given from the client
     * and also the device parameters,
     * then the event is sent to the server.
     *
     * @param context     the context.
     * @param widgetType  the widget type.
     * @param widgetStyle the widget style.
     * @param eventLevel  the event level.
     * @param event       the event data.
     * @param category    the event category.
     * @param action      the event action.
     * @param label       the event label.
     * @return int
     */
    private synchronized int logEvent(Context context,
                                      String widgetType,
                                      String widgetStyle,
                                      int eventLevel, EventData event,
                                      String category,
                                      String action,
                                      String label) {
        // send the event only if its level does not exceed the configured log level
        if (eventLevel > logLevel) {
            // In case the event level is not sufficient.
            return 0;
        }

        // The level filter has already run above: with logLevel 2, an event of level 3 returns 0
        // without sending, while level 2 or lower continues. A null event gets a fresh EventData,
        // so simple calls still carry the two log time fields.
        if (event == null)
            event = new EventData();

        fillEventParams(event, category, action, label, widgetType, widgetStyle);

        try {
            // Each call sends its own single-event bulk. Any exception while building the bulk is
            // swallowed, and 0 is returned in every case, so callers cannot tell a sent event from
            // a dropped one.
            EventBulk eventBulk = new EventBulk();
            eventBulk.setDeviceParams(buildDeviceParams(context));
            ArrayList<EventData> events= new ArrayList<>(Collections.singletonList(event));

            eventBulk.setEvents(events);

            sendEventsBulk(context,eventBulk);
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Create the device params json
     *
     * @param context   the context.
     * @return {JSONObject}
     */
    private JSONObject buildDeviceParams(Context context)
    {
        // Returns an empty object when context is null. If a step throws, the keys put before the
        // failure are kept and the rest are missing; for example, a failed package info lookup
        // leaves only DeviceHash, UserRefferal and PackageID.
        JSONObject deviceParams = new JSONObject();
        if (context != null) {
            try {
                // Reads the stored developer id only when init did not set one, and caches it in
                // the field for later events.
                if(developerId==null)
                {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
                    developerId = sharedPreferences.getString("DeveloperID", "");

                }
                // The app id from DorlebexSDK is preferred over the package name for DeviceHash,
                // PackageID and AppID, each falling back to the package name when the app id is
                // null.
                deviceParams.put("DeviceHash", Utils.generateUniqeDeviceID(DorlebexSDK.getAppId() != null ? DorlebexSDK.getAppId() : context.getPackageName(),developerId));
                // When the referral is null, org.json's put leaves the UserRefferal key out.
                deviceParams.put("UserRefferal",userReferral);
                deviceParams.put("PackageID", DorlebexSDK.getAppId() != null ? DorlebexSDK.getAppId() : context.getPackageName());
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                deviceParams.put("AppVersion", String.valueOf(pInfo.versionName));
                deviceParams.put("AppID", DorlebexSDK.getAppId() != null ? DorlebexSDK.getAppId() : String.valueOf(pInfo.packageName));
                deviceParams.put("DeveloperID", developerId);
                deviceParams.put("EventVersion", 0);
                // Device info
                deviceParams.put("DeviceType", String.valueOf(Build.DEVICE));
                deviceParams.put("DeviceBrand", String.valueOf(Build.MANUFACTURER));
                deviceParams.put("DeviceModel", String.valueOf(Build.MODEL));
                // Masks screenLayout down to its size bits, so other layout flags do not change
                // the value.
                deviceParams.put("ScreenType", String.valueOf(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
                deviceParams.put("ScreenSize", String.valueOf(ScreenUtils.getDeviceScreenSizeInInches(context)));
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                deviceParams.put("DpiFactor", String.valueOf(displayMetrics.densityDpi));
                deviceParams.put("ScreenW", String.valueOf(SdkDeviceUtils.getScreenSize(context, true)));
                deviceParams.put("ScreenH", String.valueOf(SdkDeviceUtils.getScreenSize(context, false)));
                deviceParams.put("OsType", String.valueOf("Android"));
                deviceParams.put("OsVersion",  String.valueOf(Build.VERSION.SDK_INT));
                deviceParams.put("DeviceLang", String.valueOf(Locale.getDefault().getLanguage()));
                // Whole-hour offset such as +02 or -05 from TimeZoneUtils.
                deviceParams.put("TimeZone", TimeZoneUtils.getUtcOffsetString());
                deviceParams.put("Country", String.valueOf(Locale.getDefault().getCountry()));
                deviceParams.put("EventType", "Device Info");
                deviceParams.put("SdkVersion", "0.8.8.0");
                deviceParams.put("ExtensionType", ConstantDef.SDK_EXTENSION_TYPE);

            } catch (Exception e) {
                SDKLogger.printErrorLog("Error when trying to create device params: " + e.getMessage());
            }
        }
        return deviceParams;
    }

    /**
     * Completes a timed event from logEventStart: Duration is the time elapsed since that
     * EventData was created, e.g. created at 10000 ms and ended at 12500 ms gives 2500. The int
     * cast wraps for spans above Integer.MAX_VALUE milliseconds. The event is sent with its stored
     * level and with null category, action and label, so the values set at start remain; non-null
     * widget values given here replace the earlier ones. The event leaves pendingEvents only after
     * logEvent returns.
     */
    public int logEventEnd(Context context,String widgetType,String widgetStyle,int eventId) {

        try {
            EventData event =pendingEvents.get(eventId);
            if(event!=null)
            {
                int eventDuration = (int)(System.currentTimeMillis()-event.getTimestamp());
                event.addIntParam("Duration",eventDuration);
                logEvent(context,widgetType,widgetStyle,event.getLogLevel(),event,null,null,null);
                pendingEvents.remove(eventId);

            }

            SDKLogger.printInfoLog("activity end event called");

        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logEventWithDuration " + e.getMessage());
        }
        return 0;
    }


    /********************************************************************************************
     * public methods
     ********************************************************************************************/

    /**
     * Loggers
     *
     *
     * @params context    - Context.
     * @params widgetType - The Widget Type.
     * @params widgetStyle - The Widget Style.
     * @params logLevel - The Level of the Event Current
     * @params event - EventData object with extra info
     * @params category   - Event category.
     * @params action     - Event action.
     * @params labelEvent - Event label.
     */
    public int logEventWithData (Context context,
                                 String widgetType,
                                 String widgetStyle,
                                 int logLevel,
                                 EventData event,
                                 String category,
                                 String action,
                                 String labelEvent)
    {
        // The caller's EventData is passed through and modified in place, so its own params are
        // sent along with the common fields.
        return logEvent(context ,widgetType,widgetStyle,logLevel,event,category,action,labelEvent);
    }

    public int logEventSimple (Context context,
                               String widgetType,
                               String widgetStyle,
                               int logLevel,
                               String category,
                               String action,
                               String labelEvent)
    {
        // No extra fields: logEvent creates an EventData that holds only the log times plus the
        // common fields.
        return logEvent(context ,widgetType,widgetStyle,logLevel,null,category,action,labelEvent);
    }

    public int logEventWithIntField(Context context,
                                    String widgetType,
                                    String widgetStyle,
                                    int logLevel,
                                    String category,
                                    String action,
                                    String labelEvent,
                                    int extraParameter) {
        // The extra value is sent under the fixed key intField.
        EventData event = new EventData();
        event.addIntParam("intField",extraParameter);
        return logEvent(context ,widgetType,widgetStyle,logLevel,event,category,action,labelEvent);
    }


    /**
     * Builds the event now but does not send it; its creation time is the start point for the
     * Duration measured in logEventEnd. No level check happens here; the stored level is checked
     * only when the event is ended. A null itemID is left out.
     */
    public int logEventStart(String widgetType,String widgetStyle,int logLevel, int eventId,String category,String action,String labelEvent,String itemID)
    {
        try {

            EventData event = new EventData();
            fillEventParams(event, category, action, labelEvent, widgetType, widgetStyle);
            event.addStringParam("ItemID",itemID);
            event.setLogLevel(logLevel);
            pendingEvents.put(eventId,event);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logEventWithDuration " + e.getMessage());
        }
        return 0;
    }

    /**
     * This method initializes the EventManager.
     *
     * @param context         : the context
     * @param eventParameters : event parameters (int) : LogLevel, developer ID String, dorlebex SessionID
     */
    public void init(Context context, JSONObject eventParameters) {
        // init device referral
        // 1. get the device referral
        userReferral = SdkDeviceUtils.getDeviceReferral(context);
        // 2. override with app resources if exist
        try {
            // getIdentifier returns 0 when no such string resource exists, and in that case the
            // device referral is kept.
            final int userReferralResID = context.getResources().getIdentifier("PROPERTY_APPLICATION_REFFERAL", "string", DorlebexSDK.getAppId() != null ? DorlebexSDK.getAppId() : context.getPackageName());
            if (userReferralResID != 0) {
                userReferral = context.getString(userReferralResID);
            }
        } catch (Exception ignored) {
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
        try {
            // With parameters, the level and developer id are persisted for later starts that have
            // null parameters. sessionId is not stored, so a start without parameters uses -1. A
            // missing log_level falls back to defaultLogLevel.
            if (eventParameters != null) {
                logLevel = eventParameters.optInt("log_level",defaultLogLevel);
                // A missing DeveloperID becomes "" rather than null, so buildDeviceParams will not
                // read it again from preferences.
                developerId = eventParameters.optString("DeveloperID", "");
                sessionId = eventParameters.optLong("SessionID", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("log_level", logLevel);
                editor.putString("DeveloperID", developerId);
                // apply writes to disk in the background; the fields are already set in memory.
                editor.apply();
            } else {
                logLevel = sharedPreferences.getInt("log_level",defaultLogLevel);
                developerId = sharedPreferences.getString("DeveloperID", "");
                sessionId = -1;
            }

            SDKLogger.printInfoLog("init Event manager");

        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager init " + e.getMessage());
        }
    }

    /**
     * Logged at defaultLogLevel with the fixed category "Organic Content"; the caller's category
     * and action move into the action and label slots. -1 is returned only if an exception reaches
     * this catch.
     */
    public int logOrganicImpression(Context context, String widgetType, String widgetStyle, String category, String action, String itemId, int itemIndex){
        try {
            EventData event = new EventData();
            event.addStringParam("ItemID",itemId);
            event.addIntParam("ItemIndex",itemIndex);
            return logEvent(context,widgetType,widgetStyle,defaultLogLevel,event,"Organic Content",category,action);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());
            return -1;
        }
    }

    /**
     * Uses contentLevel (1 unless changed) instead of defaultLogLevel. For example, with logLevel
     * 0, content clicks are dropped while events at defaultLogLevel 0 pass.
     */
    public int logContentClick(Context context, String widgetType, String widgetStyle, String category, String action, String itemId, int itemIndex){
        EventData event = new EventData();
        event.addStringParam("ItemID",itemId);
        event.addIntParam("ItemIndex",itemIndex);
        return logEvent(context,widgetType,widgetStyle,contentLevel,event,"Content Click",category,action);

    }

    /**
     * Same layout as logOrganicImpression, but under "Sponsored Content" and with AdvertiserID; a
     * null advId or itemId is left out.
     */
    public int logImpression(Context context, String widgetType, String widgetStyle, String category, String action, String advId, String itemId, int itemIndex){
        try {
            EventData event = new EventData();
            event.addStringParam("ItemID",itemId);
            event.addStringParam("AdvertiserID",advId);
            event.addIntParam("ItemIndex",itemIndex);
            return logEvent(context,widgetType,widgetStyle,defaultLogLevel,event,"Sponsored Content",category,action);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());
            return -1;
        }
    }

    /**
     * get eventData json create and log SPONSORED_CONVERSION event with the global params
     *
     *
     * @param itemId    the item ID of sponsored item
     * @param advId     Advertiser ID
     * @param intField intField Extra data
     * @param intField2 intField2 Extra data
     *
     */
    public int logSponsoredConversion(Context context,String widgetType,String widgetStyle,EventData eventParams,String action,String advId, String itemId, int itemIndex,int intField, int intField2){
        try {
            // A caller-supplied EventData is reused and modified in place, so its own fields are
            // sent with the ad fields. The caller's action becomes the label, and the action is
            // fixed to Conversion.
            EventData event = eventParams == null ? new EventData() : eventParams;

            event.addStringParam("ItemID",itemId);
            event.addStringParam("AdvertiserID",advId);
            event.addIntParam("ItemIndex",itemIndex);
            event.addIntParam("intField",intField);
            event.addIntParam("intField2",intField2);
            return logEvent(context,widgetType,widgetStyle,defaultLogLevel,event ,"Sponsored Content","Conversion",action);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logSponsoredConversionEvent " + e.getMessage());
            return -1;
        }

    }

    /**
     * The action is fixed to Click, and the caller's category becomes the label.
     */
    public int logSponsoredClick(Context context, String widgetType, String widgetStyle, String category, String advId, String itemId, int itemIndex){
        try {
            EventData event = new EventData();
            event.addStringParam("ItemID",itemId);
            event.addStringParam("AdvertiserID",advId);
            event.addIntParam("ItemIndex",itemIndex);
            return logEvent(context,widgetType,widgetStyle,defaultLogLevel,event,"Sponsored Content","Click",category);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());
            return -1;
        }
    }

    /**
     * The action is fixed to Install Completed, and the caller's category becomes the label.
     */
    public int logInstallCompleted(Context context, String widgetType, String widgetStyle, String category, String advId, String itemId, int itemIndex){
        try {
            EventData event = new EventData();
            event.addStringParam("ItemID",itemId);
            event.addStringParam("AdvertiserID",advId);
            event.addIntParam("ItemIndex",itemIndex);
            return logEvent(context,widgetType,widgetStyle,defaultLogLevel,event,
                    "Sponsored Content", "Install Completed",category);
        } catch (Exception e) {
            SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());
            return -1;
        }
    }

}
