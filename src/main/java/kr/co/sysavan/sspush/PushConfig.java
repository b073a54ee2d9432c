/*
 * Collects push settings for one provider and hands them to PushManager. Instances come only from
 * the static create methods, which fix the provider (GCM or ADM) and the sender id; the GCM
 * factory also sets the large icon and accent color. The constructor looks up the package's
 * launcher activity class once. apply then stores the launcher, tag, icon, color, silent and
 * vibrate values through PushManager and activates push only when silent is false.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;

import kr.co.sysavan.sspatcher.Logger;

public class PushConfig {

    /**
     * Application context, so the config holds no reference to the activity or service that
     * created it.
     */
    final Context appContext;
    public final String senderId;
    public final PushManager.PushProvider provider;


    public String launcherClassName = "";

    public String notificationTag = "";  //default ""
    public int smallIconResId = 0; // default 0
    public int largeIconResId = 0; // default 0
    /**
     * Opaque grey in ARGB; configs from createGcm end up with 0 instead because it passes 0 as the
     * color, while createAdm keeps this value.
     */
    public int accentColor = 0xFF9E9E9E;
    public boolean silent = false;  //default false
    public boolean vibrate = false;  //default false
    /**
     * Not passed on by apply.
     */
    public boolean wakeOnReceive = true;  //default true

    public String defaultSenderId = "__default__sender__id__";

    public String ticker = null;          //default null

    public String titleOverride = null;
    public String messageOverride = null;

    private PushConfig(Context context, String senderId, PushManager.PushProvider provider) {
        appContext = context.getApplicationContext();
        this.senderId = senderId;
        this.provider = provider;

        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            // Adding the category and action changes the intent before its component is read; a
            // null intent throws here and goes straight to the catch.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            // Left as "" when there is no intent or it has no component; the exception is only
            // logged.
            this.launcherClassName = intent.getComponent().getClassName();
        } catch (Exception e) {
            Logger.errorWithThrowable(PushManager.TAG, "", e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    /// create methods
    //////////////////////////////////////////////////////////////////////////////////

    public static PushConfig createGcm(Context context, String senderId) {
        return createGcmWithIcons(context, senderId, 0, 0);
    }

    /**
     * Arguments are the large icon and then the accent color, the same order as setIconAndColor.
     */
    public static PushConfig createGcmWithIcons(Context context, String senderId, int largeIconResId, int accentColor) {
        PushConfig config = new PushConfig(context, senderId, PushManager.PushProvider.GoogleGCM);
        config.largeIconResId = largeIconResId;
        config.accentColor = accentColor;
        return config;
    }

    public static PushConfig createAdm(Context context, String senderId) {
        return new PushConfig(context, senderId, PushManager.PushProvider.AmazonADM);
    }

    /**
     * Returns this for chaining, for example createAdm(context, id).setIconAndColor(icon, color),
     * since only GCM has a factory that takes these values.
     */
    public PushConfig setIconAndColor(int largeIconResId, int accentColor) {
        this.largeIconResId = largeIconResId;
        this.accentColor = accentColor;
        return this;
    }


    //////////////////////////////////////////////////////////////////////////////////
    /// internal methods
    //////////////////////////////////////////////////////////////////////////////////

    void apply(Context context) {
        // All values are stored first; activate runs only afterwards and only when silent is
        // false, so a silent config updates settings without activating.
        PushManager.setLauncherClassName(context, launcherClassName);
        PushManager.setNotificationTag(context, notificationTag);
        PushManager.setSmallIconResId(context, smallIconResId);
        PushManager.setLargeIconResId(context, largeIconResId);
        PushManager.setAccentColor(context, accentColor);
        PushManager.setSilent(context, silent);
        PushManager.setVibrate(context, vibrate);

        if (silent == false) {
            PushManager.activate(context);
        }
    }
}
