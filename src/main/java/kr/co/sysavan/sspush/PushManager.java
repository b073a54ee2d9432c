package kr.co.sysavan.sspush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.ExecutorPool;

/**
 * Static push settings, kept in PushPreferences so they outlive the process; only the listener,
 * the applied config and the callback live in memory.
 */
public class PushManager {

    public static final String TAG = "SSPush";

    /**
     * activate and NotificationHelper share this id. A new id makes a new channel and leaves the
     * old one's user settings behind.
     */
    static final String CHANNEL_ID = "sspush_channel_id";

    /** Main-looper handler that notifications are posted back on. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The shared pool from ExecutorPool, fetched when this class loads.
     */
    public static final Executor executor = ExecutorPool.getExecutor();

    /** When set, notifications are shown even while an activity of the app is started. */
    public static boolean showAlways = false;

    public enum PushProvider {
        GoogleGCM,
        AmazonADM
    }

    /**
     * Lets the app follow and veto notifications; every method gets the message as a bundle
     * (PushMessage.toBundle). A null intent from getIntent keeps the default one.
     */
    public interface PushCallback {
        void onNotified(Bundle msg);

        boolean canNotify(Bundle msg);

        boolean canNotifyAfterHistory(Bundle msg);

        Intent getIntent(Bundle msg);
    }

    private static PushCallback callback;
    private static PushListener listener;
    private static PushConfig config;

    //////////////////////////////////////////////////////////////////////////////////
    /// entry
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Takes the app's config and listener (DefaultPushListener when null), tells a replaced
     * listener onDestroy, the new one onInit, then applies the config.
     */
    public static synchronized void init(PushConfig pushConfig, PushListener pushListener) {
        Context context = pushConfig.appContext;
        if (listener != null) {
            // The context comes from the new config, even for the old listener.
            listener.onDestroy(context);
        }
        listener = pushListener != null ? pushListener : new DefaultPushListener();
        config = pushConfig;
        listener.onInit(context);
        // The installed version, which a message's minimum_appversion is checked against.
        try {
            // Written on every init, so an update's new version replaces the old one. If the
            // lookup fails, the previously stored version stays.
            PushPreferences.setStringPref(context, "app_version",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Applied last, after the new listener is set and has been told onInit.
        pushConfig.apply(context);
    }

    public static PushCallback getCallback() {
        return callback;
    }

    public static void setCallback(PushCallback cb) {
        callback = cb;
    }

    /**
     * Turns notifications on: creates the channel NotificationHelper posts to (API 26+) and,
     * unless unregistered, tells the listener that the config is registered.
     */
    public static synchronized void activate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                CharSequence name = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
                // Named after the app's label. Creating an existing channel again only updates its
                // name, so repeated activate calls don't add a second channel.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                // A channel's vibration is fixed once it is created, so a later setVibrate reaches
                // only a channel that doesn't exist yet.
                channel.enableVibration(PushPreferences.getBooleanPref(context, "vibrate", false));
                nm.createNotificationChannel(channel);
            }
        }
        // listener and config are set together in init, so config is non-null whenever listener
        // is.
        if (!isDisabled(context) && listener != null) {
            listener.onRegistered(context, config);
        }
    }

    /** True while unregistered: incoming messages are then dropped. */
    public static boolean isDisabled(Context context) {
        // Unset means registered.
        return PushPreferences.getBooleanPref(context, "unregistered", false);
    }

    //////////////////////////////////////////////////////////////////////////////////
    /// getters
    //////////////////////////////////////////////////////////////////////////////////

    public static String getTitle(Context context) {
        return PushPreferences.getStringPref(context, "title");
    }

    public static int getLargeIconResId(Context context) {
        // 0 when unset, which is never a valid resource id.
        return PushPreferences.getIntPref(context, "large_icon_resid", 0);
    }

    public static int getSmallIconResId(Context context) {
        return PushPreferences.getIntPref(context, "small_icon_resid", 0);
    }

    /** The accent colour, applied to the small icon. */
    public static int getSmallIconColor(Context context) {
        // Unset gives 0xFF9E9E9E, fully opaque.
        return PushPreferences.getIntPref(context, "accent_color", 0xFF9E9E9E);
    }

    /** The large icon is shown beside a small icon only when one was configured. */
    public static boolean isLargeIconEnabled(Context context) {
        int resId = getLargeIconResId(context);
        // Both 0 (unset) and -1 mean no large icon.
        return resId != 0 && resId != -1;
    }

    /** The launcher class name that PushConfig stored; "" before any config is applied. */
    public static String getDefaultClassName(Context context) {
        return PushPreferences.getStringPref(context, "launcher_class_name");
    }

    public static String getDefaultImageUrl(Context context) {
        return PushPreferences.getStringPref(context, "default_image_url");
    }

    public static int getDefaultImageResId(Context context) {
        // 0 when unset.
        return PushPreferences.getIntPref(context, "default_image_resid", 0);
    }

    //////////////////////////////////////////////////////////////////////////////////
    /// setters
    //////////////////////////////////////////////////////////////////////////////////

    public static void setAppId(Context context, String appId) {
        PushPreferences.setStringPref(context, "app_id", appId);
    }

    public static void setAppSecret(Context context, String appSecret) {
        PushPreferences.setStringPref(context, "app_secret", appSecret);
    }

    public static void setPushMode(Context context, int pushMode) {
        PushPreferences.setIntPref(context, "push_mode", pushMode);
    }

    /** Stores a free-form setting under its own key. */
    public static void putSetting(Context context, String key, String value) {
        // Shares the store with the fixed keys, so using one of their names, such as "title",
        // replaces that setting.
        PushPreferences.setStringPref(context, key, value);
    }

    public static void setPushLimit(Context context, int limit) {
        PushPreferences.setIntPref(context, "push_limit", limit);
    }

    public static void setAutoRegister(Context context, boolean autoRegister) {
        PushPreferences.setBooleanPref(context, "auto_register", autoRegister);
    }

    public static void setUnregistered(Context context, boolean unregistered) {
        // While this is true, activate no longer tells the listener onRegistered.
        PushPreferences.setBooleanPref(context, "unregistered", unregistered);
    }

    public static void setConnectWithPlayer(Context context, String type, String value) {
        PushPreferences.setStringPref(context, "connect_player_type", type);
        // Written as two separate entries, the type first.
        PushPreferences.setStringPref(context, "connect_player_value", value);
    }

    public static void setStatus(Context context, String status) {
        PushPreferences.setStringPref(context, "status", status);
    }

    public static void setLauncherClassName(Context context, String className) {
        PushPreferences.setStringPref(context, "launcher_class_name", className);
    }

    public static void setNotificationTag(Context context, String tag) {
        PushPreferences.setStringPref(context, "notification_tag", tag);
    }

    public static void setSmallIconResId(Context context, int resId) {
        PushPreferences.setIntPref(context, "small_icon_resid", resId);
    }

    public static void setLargeIconResId(Context context, int resId) {
        PushPreferences.setIntPref(context, "large_icon_resid", resId);
    }

    public static void setAccentColor(Context context, int color) {
        PushPreferences.setIntPref(context, "accent_color", color);
    }

    public static void setSilent(Context context, boolean silent) {
        PushPreferences.setBooleanPref(context, "silent", silent);
    }

    public static void setVibrate(Context context, boolean vibrate) {
        // On API 26+ this is read only when activate creates the channel.
        PushPreferences.setBooleanPref(context, "vibrate", vibrate);
    }

    /**
     * Stores the count and shows it on the launcher icon through the BADGE_COUNT_UPDATE
     * broadcast, which names the launcher activity.
     */
    public static void setBadgeCount(Context context, int count) {
        // Stored first, so the count is kept even when no launcher shows it.
        PushPreferences.setIntPref(context, "badge_count", count);

        // Null when the app has no launcher activity; the class name is then sent as "".
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name",
                launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : "");
        // Launchers that don't listen for this broadcast ignore it.
        context.sendBroadcast(intent);
    }
}
