/*
 * Turns an incoming push payload into an Android notification. handleMessage drops a repeat of the
 * last stored msg_id, loads a PushMessage and passes it to buildNotification. buildNotification
 * runs a chain of filters (disabled flag, callback vetoes, minimum app version, expiry, country
 * lists, uid history), then sets the icons, defaults, tap intent and style. Each built
 * notification goes through postNotification, which shows it only when PushManager.showAlways is
 * set or ActivityTracker reports no activities, and then updates the badge, may wake the screen
 * and tells the callback. Remote big pictures are cached under the app cache dir by getCacheFile
 * and fetched with a DownloadTask whose result is posted back through PushManager.handler.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.AsyncTaskHolder;
import kr.co.sysavan.sspatcher.DownloadTask;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PrefUtil;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

import org.json.JSONArray;

public class NotificationHelper {

    final static String logTag = PushManager.TAG;



    public static File getCacheFile(Context context, String url) {
        // Taken before url is overwritten with the hash, because the hex digest contains no dot.
        String ext = getExtension(url);
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest( url.getBytes() );
            StringBuffer hexString = new StringBuffer();
            for ( byte b : bytes ) {
                hexString.append(String.format("%02x", b));
            }
            url = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turned into an unchecked exception so callers need no throws clause.
            throw new IllegalStateException( e );
        }
        String filename = "sspush_" + (TextUtils.isEmpty(ext) ? url : (url + "." + ext));
        return new File(context.getCacheDir(), filename).getAbsoluteFile();
    }



    private static String getExtension(String url) {
        String ext = "";
        int i = url.lastIndexOf('.');
        int p = url.lastIndexOf('/');
        if (i != -1 && i > p) {
            // only extensions of at most 4 characters are kept
            if ((i + 2 + 4) > url.length()) {
                // Worked check for "x/a.jpeg": i is 3 and the length is 8, so i+6 = 9 > 8 and
                // "jpeg" is kept. For "x/a.jpg?v=1" the tail has 7 characters and is dropped. A
                // trailing dot yields an empty string.
                ext = url.substring(i + 1, url.length());
            } else {
                ext = "";
            }
        }
        return ext;
    }



    /**
     * Final step for every built notification. It is shown only if PushManager.showAlways is set
     * or ActivityTracker has no activities; otherwise it is dropped, and none of the follow-up
     * work (badge, wake lock, onNotified) happens. Posting with an id already in use replaces that
     * notification, which the http image path relies on when it posts twice.
     */
    protected static void postNotification(final Notification noti, final int id, final Context context, final String activityClassName, final PushManager.PushCallback cb, final PushMessage msg) {
        if (PushManager.showAlways || !ActivityTracker.hasActivities()) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(id, noti);

                // Runs only after notify, so the badge and the screen wake follow an actual post.
                reportReceived(context, msg, activityClassName);
                acquireWakeLock(context, msg);

                if (cb != null)
                    cb.onNotified( msg.toBundle() );
            }
        }
    }



    /**
     * Entry point for a raw payload; type is forwarded as the sspush_type extra of the default tap
     * intent.
     */
    public static void handleMessage(Context context, Bundle data, String type) {
        if (PushManager.isDisabled(context)) {
            return;
        }

        if (data == null || data.isEmpty()) {
            return;
        }

        String msg_id = data.getString("msg_id");
        String msg_id_pre = PushPreferences.getStringPref(context, "msg_id");

        // Only the single most recent msg_id is remembered, so the sequence A, B, A shows A twice,
        // while A, A shows it once; the comparison ignores case.
        if (TextUtils.isEmpty(msg_id_pre) || !msg_id_pre.equalsIgnoreCase(msg_id)) {
            PushPreferences.setStringPref(context, "msg_id",  msg_id);
        } else {
            // the same message was already handled
            return;
        }

        PushMessage m = new PushMessage();
        m.loadFrom(context, data);

        // A random id keeps successive messages from replacing one another in the shade, unless
        // two ids happen to collide.
        int id = new Random().nextInt();

        buildNotification(context, m, id, null, type);
    }



    /**
     * When the message asks for it, turns the screen on with a screen-bright wake lock and
     * schedules its release 5000 ms later on PushManager.handler. If acquire throws
     * SecurityException because WAKE_LOCK is not granted, the lock is set to null, so the delayed
     * release does nothing.
     */
    protected static void acquireWakeLock(final Context ctx, PushMessage info) {
        if (info.wakeOn) {
            PowerManager.WakeLock _wl = null;
            PowerManager pm = (PowerManager)ctx.getSystemService( Context.POWER_SERVICE );
            if (pm != null) {
                _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sspush" );
                if (_wl != null) {
                    try {
                        _wl.acquire();
                    } catch (SecurityException e) {
                        Logger.errorWithThrowable( logTag, "WAKE_LOCK permission missed", e );
                        _wl = null;
                    }
                }
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final PowerManager.WakeLock wl = _wl;
            PushManager.handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if (wl != null)
                        wl.release();
                }
            }, 5000 );
        }
    }



    /**
     * Applies the filters in a fixed order and returns without posting at the first one that
     * rejects. canNotify runs before the content filters and canNotifyAfterHistory after them. The
     * uid history step can record the uid even when it then rejects the message. extras are added
     * only to the default tap intent, and from becomes its sspush_type extra.
     */
    public static void buildNotification(Context context, PushMessage m, int id, final Bundle extras, String from) {
        if (PushManager.isDisabled(context)) {
            return;
        }

        final PushManager.PushCallback cb = PushManager.getCallback();
        if (cb != null) {
            if (!cb.canNotify( m.toBundle() )) {
                return;
            }
        }

        // check application version at first.
        if (!TextUtils.isEmpty(m.minimumAppVersion)) {
            String pref_version = PushPreferences.getStringPref( context, "app_version" );

            // Both versions are compared as floats, so "1.10" counts as 1.1 and is lower than
            // "1.9". If either fails to parse, including an unset stored version (empty string),
            // pass stays false and the message is shown.
            boolean pass = false;
            float min_v = 0;
            float cur_v = 0;
            try {
                min_v = Float.parseFloat(m.minimumAppVersion);
                cur_v = Float.parseFloat(pref_version);
                pass = true;
            } catch (Exception e) {
            }

            if (pass && min_v > cur_v) {
                return;
            }
        }

        // check expired.
        boolean is_expired = false;
        if (!TextUtils.isEmpty(m.expiredDate)) {
            String expiredDate = m.expiredDate; // "201503122359" => "yyyyMMddHHmmss"
            // A shorter date is right-padded with zeros to 14 digits, so "201503122359" becomes
            // "20150312235900", read in the device's default time zone. The message counts as
            // expired from that instant on; a date that throws ParseException leaves it unexpired.
            while (expiredDate.length() < "yyyyMMddHHmmss".length()) {
                expiredDate += "0";
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date end = formatter.parse(expiredDate);
                Date current = new Date( System.currentTimeMillis() );
                is_expired = current.compareTo(end) >= 0;
            } catch (ParseException e) {
                is_expired = false;
            }
        }
        if (is_expired) {
            return;
        }

        // Country code of the default locale, such as "us", lowercased with a fixed locale so
        // locale-specific casing rules cannot change it.
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);

        // check country included
        boolean send_this = true;
        // includeCountries wins: when it is set, excludeCountries is ignored and only listed
        // countries pass. For example, include "KR, us" lets a device with country "us" through
        // after trimming and case-insensitive matching.
        if (!TextUtils.isEmpty(m.includeCountries)) {
            send_this = false;
            String[] countries = m.includeCountries.split(",");
            for (String s : countries) {
                if (s.trim().equalsIgnoreCase(country)) {
                    send_this = true;
                    break;
                }
            }
        } else if (!TextUtils.isEmpty(m.excludeCountries)) {
            String[] countries = m.excludeCountries.split(",");
            for (String s : countries) {
                if (s.trim().equalsIgnoreCase(country)) {
                    send_this = false;
                    break;
                }
            }
        }
        if (!send_this) {
            return;
        }

        // check uid exists in history.
        if (!TextUtils.isEmpty(m.uid) && m.ignoreIfEqual) {
            // The incoming uid is lowercased and trimmed while stored ones are only lowercased;
            // because uids are saved in this normalized form, later comparisons line up.
            String uid = m.uid.toLowerCase(Locale.US).trim();

            ArrayList<String> history = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(SSInterProcessDataProvider.getString(context,
                    "sspush_history_log", "[]"));
                for (int i=0; i<array.length(); i++) {
                    String str = array.getString(i).toLowerCase(Locale.US);
                    if (uid.equals(str)) {
                        return;
                    }
                    history.add(str);
                }
            } catch (Exception e) {
                Log.e(logTag, "", e);
            }

            boolean pass = true;
            List<SSInterProcessDataProvider.ProviderEntry> entries
                    = SSInterProcessDataProvider.getEntries(context, "sspush_history_log");
            for (SSInterProcessDataProvider.ProviderEntry entry : entries) {
                if (!pass) break;
                try {
                    JSONArray array = new JSONArray(entry.value);
                    for (int i=0; i<array.length(); i++) {
                        String str = array.getString(i).toLowerCase(Locale.US);
                        if (uid.equals(str)) {
                            pass = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "", e);
                }
            }

            history.add(uid);
            // Oldest entries are removed from the front: with 20 stored uids, adding a 21st drops
            // index 0.
            while (history.size() > 20) {
                history.remove(0);
            }
            try {
                JSONArray array = new JSONArray(history);
                SSInterProcessDataProvider.putString(context, "sspush_history_log", array.toString());
            } catch (Exception e) {
                Log.e(logTag, "", e);
            }

            if (!pass)
                return;
        }

        // Second veto point, reached only by messages that passed every content filter.
        if (cb != null) {
            if (!cb.canNotifyAfterHistory( m.toBundle() )) {
                return;
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Sets a notification channel on API 26+.
        builder.setChannelId(PushManager.CHANNEL_ID);

        // proper icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, a missing small icon (0 or -1) makes the large icon resource
            // serve as both the small icon and the large bitmap. Otherwise the large bitmap is
            // added only when PushManager.isLargeIconEnabled, and the small icon gets
            // smallIconColor. Before Lollipop, only the large icon resource is used, as the small
            // icon.
            if (m.smallIconResId == -1 || m.smallIconResId == 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), m.largeIconResId);
                if (bitmap != null)
                    builder.setLargeIcon( bitmap );
                builder.setSmallIcon( m.largeIconResId );

            } else {
                if (PushManager.isLargeIconEnabled(context)) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), m.largeIconResId);
                    if (bitmap != null)
                        builder.setLargeIcon( bitmap );
                }
                builder.setSmallIcon( m.smallIconResId );
                builder.setColor( m.smallIconColor );
            }
        } else {
            builder.setSmallIcon( m.largeIconResId );
        }

        // auto cancel
        builder.setAutoCancel(true);

        // basics
        builder.setContentTitle(m.title);
        builder.setContentText(m.message);
        builder.setTicker(m.ticker);

        // proper actions for defaults
        boolean is_sound = false;
        boolean is_vibrate = false;
        boolean is_light = false;
        // Each of sound, vibrate and light is on for "def", "sys" or "custom" in any letter case;
        // any other value leaves it off.
        if (m.sound.equalsIgnoreCase("def") || m.sound.equalsIgnoreCase("sys")
                || m.sound.equalsIgnoreCase("custom")) {
            is_sound = true;
        }
        if (m.vibrate.equalsIgnoreCase("def") || m.vibrate.equalsIgnoreCase("sys")
                || m.vibrate.equalsIgnoreCase("custom")) {
            is_vibrate = true;
        }
        if (m.light.equalsIgnoreCase("def") || m.light.equalsIgnoreCase("sys")
                || m.light.equalsIgnoreCase("custom")) {
            is_light = true;
        }

        // check vibrate permission.
        if (is_vibrate) {
            // Vibration also needs the VIBRATE permission; without it the flag is turned off.
            is_vibrate = context.checkCallingOrSelfPermission( android.Manifest.permission.VIBRATE ) == PackageManager.PERMISSION_GRANTED;
        }

        // -1 equals Notification.DEFAULT_ALL and is kept only when all three are on; otherwise the
        // bits are assembled. For example, sound and light on with vibrate off gives DEFAULT_SOUND
        // | DEFAULT_LIGHTS = 1 | 4 = 5.
        int default_noti = -1;
        if (!is_sound || !is_vibrate || !is_light) {
            default_noti = 0;
            if (is_sound)
                default_noti |= Notification.DEFAULT_SOUND;
            if (is_vibrate)
                default_noti |= Notification.DEFAULT_VIBRATE;
            if (is_light)
                default_noti |= Notification.DEFAULT_LIGHTS;
        }

        builder.setDefaults( default_noti );

        if (is_vibrate) {
            // Applies only to "custom" vibration with the permission granted. A pattern such as
            // "0, 300, 200, 300" becomes {0, 300, 200, 300} milliseconds, while an empty pattern
            // string keeps the default vibration.
            if (m.vibrate.equalsIgnoreCase("custom") && m.vibratePatterns.length() > 0) {
                String[] val = m.vibratePatterns.split(",");
                long[] pattern = new long[val.length];
                int i = 0;
                for (String v : val) {
                    pattern[i] = Long.parseLong(v.trim());
                    i++;
                }
                // With all defaults on, -1 & ~DEFAULT_VIBRATE leaves -3, which keeps sound and
                // lights.
                builder.setVibrate( pattern );
                // The default vibration would be used instead of the pattern.
                builder.setDefaults( default_noti & ~Notification.DEFAULT_VIBRATE );
            }
        }

        // The tap intent comes from the callback when it returns one; otherwise touchEvent picks
        // it. activity_cls starts as the configured default class name and is passed on to
        // postNotification.
        String default_activity_cls = PushManager.getDefaultClassName(context);
        String activity_cls = default_activity_cls;
        Intent intent = null;

        if (cb != null) {
            intent = cb.getIntent( m.toBundle() );
        }
        if (intent == null) {
            // For "def", the launcher intent supplies a fallback class. The configured default
            // class is used when Class.forName can load it, else the launcher class. With no
            // configured default, both names are the launcher activity. If neither loads, the
            // launcher intent itself is kept and still receives the extras and flags.
            if (m.touchEvent.equalsIgnoreCase("def")) {
                intent = context.getPackageManager().getLaunchIntentForPackage(
                    context.getPackageName());
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction( Intent.ACTION_MAIN );
                activity_cls = intent.getComponent().getClassName();

                // user's special purpose
                if (TextUtils.isEmpty(default_activity_cls)) {
                    default_activity_cls = activity_cls;
                }

                try {
                    Class<?> cls = Class.forName(default_activity_cls);
                    activity_cls = default_activity_cls;
                    intent = new Intent(context, cls);
                } catch (ClassNotFoundException e) {
                    try {
                        Class<?> cls = Class.forName(activity_cls);
                        intent = new Intent(context, cls);
                    } catch (ClassNotFoundException e2) {
                        Log.e(logTag, "", e2);
                    }
                }

                // put informations to intent
                intent.putExtra("sspush_type", from);
                intent.putExtra("sspush_noti_time", System.currentTimeMillis());
                intent.putExtra("sspush_title", m.bigTitle);
                intent.putExtra("sspush_msg", m.bigMessage);
                intent.putExtra("sspush_infos", m.toBundle());

                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to
                // the top and delivers this intent to it through onNewIntent, rather than creating
                // another instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // copy extra keys given by the caller
                if (extras != null)
                    intent.putExtras( extras );

            } else if (m.touchEvent.equalsIgnoreCase("web")) {
                // A URI that fails to parse falls back to an empty Intent, as "none" does; both
                // give a tap intent with no target.
                try {
                    String uri = m.touchEventData.trim();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                } catch (Exception e) {
                    intent = new Intent();
                }
            } else if (m.touchEvent.equalsIgnoreCase("none")) {
                intent = new Intent();
            }
        }

        // Hands a popup event-id prefix to sspatcher, with an expiry 86,400,000 ms (24 hours) from
        // now.
        if (!TextUtils.isEmpty(m.linkedPopupEventIdPrefix)) {
            PrefUtil.setAppProperty(context,
                    "sspatcher_linked_popup_event_id_prefix", m.linkedPopupEventIdPrefix);
            PrefUtil.setAppProperty(context,
                    "sspatcher_linked_popup_expired_time",
                    String.valueOf(System.currentTimeMillis() + (24 * 60 * 60 * 1000)));
        }

        // Request code 0 is shared by every notification, and FLAG_CANCEL_CURRENT replaces any
        // existing pending intent that is equal to this one; extras do not count toward that
        // equality.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent( pi );

        final int _id = id;
        final String _activity_cls = activity_cls;

        // "txt" and "bigtxt" build identical BigTextStyle notifications; colorTagged switches the
        // expanded text to HTML rendering.
        if (m.style.equalsIgnoreCase("txt")) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.setBigContentTitle(m.bigTitle);
            if (!m.colorTagged)
                style.bigText(m.bigMessage);
            else
                setHtmlText(style, m.bigMessage);
            Notification noti = style.build();
            postNotification(noti, _id, context, _activity_cls, cb, m);
        } else if (m.style.equalsIgnoreCase("bigtxt")) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.setBigContentTitle(m.bigTitle);
            if (!m.colorTagged)
                style.bigText(m.bigMessage);
            else
                setHtmlText(style, m.bigMessage);
            Notification noti = style.build();
            postNotification(noti, _id, context, _activity_cls, cb, m);
        } else if (m.style.equalsIgnoreCase("bigpic")) {
            // For "def", the image is looked up first through PushManager's default URL via
            // loadBitmap, then through its default resource id, where 0 and -1 mean unset. If
            // neither gives a bitmap, a plain notification without a picture is posted. This
            // branch and the local-URI branch use message as the summary, while the http branch
            // uses bigMessage.
            if (m.imageType.equalsIgnoreCase("def")) {
                // default image has several cases. simply, user can override the resource's url or id.
                // first, default image url.
                Bitmap bm = null;
                String d_url = PushManager.getDefaultImageUrl(context);
                if (!TextUtils.isEmpty(d_url)) {
                    bm = loadBitmap( context, d_url  );
                }

                // second, default image resid
                if (bm == null) {
                    int d_resid = PushManager.getDefaultImageResId(context);
                    if (d_resid != 0 && d_resid != -1) {
                        try {
                            bm = BitmapFactory.decodeResource(context.getResources(), d_resid);
                        } catch (Throwable t) {
                            Logger.errorWithThrowable( logTag, "", t );
                        }
                    }
                }

                Notification noti;
                if (bm == null) {
                    noti = builder.build();

                } else {
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                    style.setBigContentTitle( m.bigTitle );

                    if (!m.colorTagged)
                        style.setSummaryText( m.message );
                    else
                        setHtmlText(style, m.message);

                    style.bigPicture( bm );
                    noti = style.build();
                }
                postNotification(noti, _id, context, _activity_cls, cb, m);

            } else if (m.imageType.startsWith("http")) {
                final Context ctx = context;
                final String imageUrl = m.imageType;
                final String bigTitle = m.bigTitle;
                final String bigMessage = m.bigMessage;
                final boolean colorTagged = m.colorTagged;
                // Captured as finals so the listener and the background task can use them after
                // this method has returned.
                final File imageFile = getCacheFile(ctx, imageUrl);

                if (imageFile.exists()) {
                    try {
                        Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                        style.setBigContentTitle(bigTitle);
                        if (!colorTagged)
                            style.setSummaryText(bigMessage);
                        else
                            setHtmlText(style, bigMessage);
                        style.bigPicture(bm);
                        Notification noti = style.build();
                        postNotification(noti, _id, context, _activity_cls, cb, m);

                        Logger.info(logTag, "notify from cached image");
                    } catch (Throwable t) {
                        Logger.errorWithThrowable( logTag, "", t );
                        imageFile.delete();
                    }
                }

                DownloadTask task = new DownloadTask(imageUrl);
                task.setListener(new DownloadTask.ResultCallback() {
                    @Override
                    public void onResult(final int statusCode, final Boolean success, Boolean shouldRetry) {
                        // Decoding and cache writing run on PushManager.executor; the notification
                        // is built and posted on PushManager.handler.
                        new AsyncTaskHolder.SSBackgroundTask(){
                            @Override
                            protected void runBackground() {
                                Bitmap bm = null;
                                // Only a successful result with HTTP 200 is decoded. The bytes are
                                // written to the cache only if the decode did not throw, and a
                                // failed write still leaves the decoded bitmap in use.
                                if (success && statusCode == HttpURLConnection.HTTP_OK) {
                                    final byte[] bytes = task.getData();
                                    try {
                                        bm = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
                                        FileUtil.writeBytes(imageFile, bytes);
                                    } catch (Throwable t) {
                                        Logger.errorWithThrowable( logTag, "", t );
                                    }
                                }

                                final Bitmap finalBm = bm;
                                PushManager.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalBm != null) {
                                            Logger.debug(logTag, "BigPicturePush Bitmap success");
                                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                                            style.setBigContentTitle( bigTitle );
                                            if (!colorTagged)
                                                style.setSummaryText(bigMessage);
                                            else
                                                setHtmlText(style, bigMessage);
                                            style.bigPicture( finalBm );
                                            Notification noti = style.build();
                                            postNotification(noti, _id, context, _activity_cls, cb, m);
                                        } else {
                                            Logger.debug(logTag, "BigPicturePush Bitmap failed");
                                            Notification noti = builder.build();
                                            postNotification(noti, _id, context, _activity_cls, cb, m);
                                        }
                                    }
                                });
                            }
                        }.execute( PushManager.executor, new Void[0] );
                    }
                });
                task.execute( PushManager.executor, new Long[0] );

            } else {
                // Any other imageType is treated as an asset path or as a URI opened through the
                // content resolver; a failed load falls back to a plain notification.
                Bitmap bm = loadBitmap(context, m.imageType);

                Notification noti;
                if (bm == null) {
                    noti = builder.build();

                } else {
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                    style.setBigContentTitle( m.bigTitle );

                    if (!m.colorTagged)
                        style.setSummaryText( m.message );
                    else
                        setHtmlText(style, m.message);

                    style.bigPicture( bm );
                    noti = style.build();
                }

                postNotification(noti, _id, context, _activity_cls, cb, m);
            }
        } else {
            // An unrecognized style posts nothing.
            return;
        }
    }



    /**
     * Only sets a positive badge count; any exception from PushManager.setBadgeCount is swallowed
     * so the rest of postNotification continues.
     */
    protected static void reportReceived(Context context, PushMessage msg, String activityClassName) {
        try {
            if (msg.badgeCount > 0) {
                PushManager.setBadgeCount(context, msg.badgeCount);
            }
        } catch (Exception e) {
        }
    }



    private static Bitmap loadBitmap(Context context, String imageString) {
        Bitmap bm = null;
        InputStream stream = null;
        try {
            if (imageString.startsWith("file:///android_asset/")) {
                String fileName = imageString.substring("file:///android_asset/".length());
                stream = context.getAssets().open(fileName);
            } else {
                Uri uri = Uri.parse(imageString);
                stream = context.getContentResolver().openInputStream(uri);
            }
            bm = BitmapFactory.decodeStream(stream);
        } catch (Throwable t) {
            Logger.errorWithThrowable(logTag, "", t);
            bm = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
        return bm;
    }



    /**
     * Renders html into a Spanned, using compact mode on N and later and the single-argument form
     * before that, then applies it as the big text or as the picture summary; other style types
     * are left unchanged.
     */
    private static void setHtmlText(NotificationCompat.Style _style, String html) {
        if (_style instanceof NotificationCompat.BigTextStyle) {
            NotificationCompat.BigTextStyle style = (NotificationCompat.BigTextStyle) _style;
            Spanned text = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
            } else {
                text = Html.fromHtml(html);
            }
            style.bigText(text);
        } else if (_style instanceof NotificationCompat.BigPictureStyle){
            NotificationCompat.BigPictureStyle style = (NotificationCompat.BigPictureStyle) _style;
            Spanned text = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
            } else {
                text = Html.fromHtml(html);
            }
            style.setSummaryText(text);
        }
    }

}
