/*
 * Models one push notification's content and display options. loadFrom fills the fields from a
 * received Bundle: when its "extjson" string parses, that JSON supplies nearly every field,
 * falling back to the bundle's "msg", "badge" and "wake_on" extras and to the title, icons and
 * color stored in PushManager; otherwise only the basic fields come from those sources. A message
 * starting with the color-tag marker is rewritten by applyColorTags. toBundle writes the fields
 * out under snake_case keys.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PushMessage {

    /**
     * Marker that must begin the trimmed message; applyColorTags removes exactly its ten
     * characters before parsing tags.
     */
    final String colorTagPrefix = "#colortxt#";

    public String msgId = "";

    public int badgeCount = 0;

    public boolean wakeOn = true;

    public boolean colorTagged = false;

    public int largeIconResId = 0;

    public int smallIconResId = 0;

    public int smallIconColor = Color.WHITE;

    public String style = "txt";

    public String imageType = "def";

    public String ticker = "";

    public String title = "";

    public String message = "";

    public String bigTitle = "";

    public String bigMessage = "";

    public String sound = "sys";

    public String vibrate = "sys";

    public String vibratePatterns = "";

    public String light = "sys";

    public String uid = "";

    public boolean ignoreIfEqual = false;

    public String expiredDate = "";

    public String includeCountries = "";

    public String excludeCountries = "";

    public String meta = "";

    public String touchEvent = "def";

    public String touchEventData = "";

    public String minimumAppVersion = "";

    public String linkedPopupEventIdPrefix = "";


    /**
     * Writes the badge under "badge_cnt" and has no "extjson" entry, while loadFrom reads "badge"
     * and "extjson", so passing this bundle back to loadFrom restores only msg_id, msg and wake_on
     * from it.
     */
    @SuppressWarnings("all")
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putInt("badge_cnt", badgeCount);
        bundle.putBoolean("wake_on", wakeOn);

        bundle.putInt("large_icon_resid", largeIconResId);
        bundle.putInt("small_icon_resid", smallIconResId);
        bundle.putInt("small_icon_color_value", smallIconColor);

        bundle.putString("style", style);
        bundle.putString("img", imageType);

        bundle.putString("ticker", ticker);
        bundle.putString("title", title);
        bundle.putString("msg", message);
        bundle.putString("big_title", bigTitle);
        bundle.putString("big_msg", bigMessage);
        bundle.putString("sound", sound);
        bundle.putString("vibrate", vibrate);
        bundle.putString("vibrate_patterns", vibratePatterns);
        bundle.putString("light", light);
        bundle.putString("uid", uid);
        bundle.putBoolean("ignore_if_equal", ignoreIfEqual);
        bundle.putString("expired_date", expiredDate);
        bundle.putString("include_countries", includeCountries);
        bundle.putString("exclude_countries", excludeCountries);
        bundle.putString("meta", meta);
        bundle.putString("touch_evt", touchEvent);
        bundle.putString("touch_evt_data", touchEventData);
        bundle.putString("minimum_appversion", minimumAppVersion);
        bundle.putString("linked_popup_event_id_prefix", linkedPopupEventIdPrefix);
        return bundle;
    }

    // Turns "[rrggbb]text[-]" tags into <font> markup on API 24+, strips them otherwise
    private String applyColorTags(String message) {
        // Assumes the caller has already checked the prefix; only its length is cut off here.
        String noTag = message.substring(colorTagPrefix.length());
        // Works from the last closing tag leftwards, so each rewrite changes only text at or after
        // the tag being handled and earlier indices stay valid.
        int closeColorTag = noTag.lastIndexOf("[-]");
        while (closeColorTag > -1) {
            // Searching from the '[' of "[-]" finds the ']' of the nearest opening tag before it,
            // and the next search finds the '[' that starts that tag.
            int closeColorTagEnd = noTag.lastIndexOf(']', closeColorTag);
            int closeColorTagBegin = noTag.lastIndexOf('[', closeColorTagEnd);
            // A gap of 7 means six characters between the brackets; e.g. "a[ff0000]red[-]b" gives
            // begin 1, end 8 and closer 12, and becomes "a<font color=#ff0000>red</font>b", or
            // "aredb" below API 24.
            if (closeColorTagBegin > -1 && closeColorTagEnd > -1 && closeColorTagEnd - closeColorTagBegin == 7) {
                StringBuilder sb = new StringBuilder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    sb.append(noTag, 0, closeColorTagBegin);
                    sb.append("<font color=#");
                    sb.append(noTag, closeColorTagBegin + 1, closeColorTagEnd);
                    sb.append(">");
                    sb.append(noTag, closeColorTagEnd + 1, closeColorTag);
                    sb.append("</font>");
                    // The closer is three characters long, so any tail starts at closeColorTag +
                    // 3, which is the "b" at index 15 in that example.
                    if (noTag.length() > closeColorTag + 3) {
                        sb.append(noTag, closeColorTag + 3, noTag.length());
                    }
                }else {
                    sb.append(noTag, 0, closeColorTagBegin);
                    sb.append(noTag, closeColorTagEnd + 1, closeColorTag);
                    if (noTag.length() > closeColorTag + 3) {
                        sb.append(noTag, closeColorTag + 3, noTag.length());
                    }
                }
                noTag = sb.toString();
            }
            // Continues left of the opening tag; a tag of any other length stays as plain text,
            // and when no '[' was found the index is -1 and the loop stops.
            closeColorTag = noTag.lastIndexOf("[-]", closeColorTagBegin);
        }

        return noTag;
    }

    /**
     * Returns true only when "extjson" is present and parses. msgId, badge, wake flag, icons,
     * style, title, message, ticker and big texts are set on both paths; on the fallback path the
     * other fields, including colorTagged, keep whatever they held before.
     */
    public boolean loadFrom(Context context, Bundle msgData) {
        boolean loaded = false;
        PackageManager pm = context.getPackageManager();

        // Absent values become empty strings so they can serve as optString defaults that are
        // later trimmed without a null.
        msgId = msgData.getString("msg_id");
        if (msgId == null) {
            msgId = "";
        }
        String msgMessage = msgData.getString("msg");
        if (msgMessage == null) {
            msgMessage = "";
        }

        // A title stored in PushManager wins; the application label is used only when that title
        // is null or empty.
        String appName = PushManager.getTitle(context);
        if (TextUtils.isEmpty(appName)) {
            appName = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }

        int largeResId = PushManager.getLargeIconResId(context);
        // Both -1 and 0 count as unset and are replaced by the application's own icon.
        if (largeResId == -1 || largeResId == 0) {
            largeResId = context.getApplicationInfo().icon;
        }
        int smallResId = PushManager.getSmallIconResId(context);
        int resColor = PushManager.getSmallIconColor(context);

        int badgeCnt = 0;
        // A missing or non-numeric "badge" leaves the count at 0 rather than failing the load.
        try {
            String cntStr = msgData.getString("badge");
            if (cntStr != null && cntStr.length() > 0) {
                badgeCnt = Integer.parseInt(cntStr);
            }
        } catch (Exception ignored) {
        }

        boolean wakeOnReceive = msgData.getBoolean("wake_on", true);

        String extJsonStr = msgData.getString("extjson");
        if (extJsonStr != null) {
            try {
                // Only this constructor throws JSONException here, since the opt methods return
                // defaults, so malformed JSON reaches the fallback with no field yet changed.
                JSONObject json = new JSONObject(extJsonStr);
                // JSON values override the extras; e.g. {"badge_cnt":5} with badge "2" gives 5,
                // and the same JSON without that key gives 2.
                badgeCount = json.optInt("badge_cnt", badgeCnt);
                wakeOn = json.optBoolean("wake_on", wakeOnReceive);

                largeIconResId = largeResId;
                smallIconResId = smallResId;
                smallIconColor = resColor;

                style = json.optString("style", "txt").trim();
                imageType = json.optString("img", "def").trim();
                // optString returns the fallback for a missing key, not for an empty one, so an
                // empty JSON title stays empty instead of taking the app name.
                title = json.optString("title", appName).trim();
                message = json.optString("msg", msgMessage).trim();

                // The check runs on the trimmed message, so leading spaces do not hide the marker.
                colorTagged = message.startsWith(colorTagPrefix);
                if (colorTagged) {
                    message = applyColorTags(message);
                }

                // These defaults read the already converted message, so ticker and big message
                // carry the same font markup or stripped text.
                ticker = json.optString("ticker", message).trim();
                bigTitle = json.optString("big_title", title).trim();
                bigMessage = json.optString("big_msg", message).trim();
                sound = json.optString("sound", "sys").trim();
                vibrate = json.optString("vibrate", "sys").trim();
                vibratePatterns = json.optString("vibrate_patterns", "").trim();
                light = json.optString("light", "sys").trim();
                uid = json.optString("uid", "").trim();
                ignoreIfEqual = json.optBoolean("ignore_if_equal", false);
                expiredDate = json.optString("expired_date", "").trim();
                includeCountries = json.optString("include_countries", "").trim();
                excludeCountries = json.optString("exclude_countries", "").trim();
                meta = json.optString("meta", "").trim();
                // Unlike the fields above, the touch event, version and popup prefix values are
                // not trimmed.
                touchEvent = json.optString("touch_evt", "def");
                touchEventData = json.optString("touch_evt_data", "");
                minimumAppVersion = json.optString("minimum_appversion", "");
                linkedPopupEventIdPrefix = json.optString("linked_popup_event_id_prefix", "");
                loaded = true;
            } catch (JSONException ignored) {
            }
        }

        // Also taken when "extjson" is absent; the raw message is used, so a color-tag marker
        // stays in the text and is not converted.
        if (!loaded) {
            badgeCount = badgeCnt;
            wakeOn = wakeOnReceive;
            largeIconResId = largeResId;
            smallIconResId = smallResId;
            smallIconColor = resColor;

            style = "txt";
            title = appName;
            message = msgMessage;
            ticker = message;
            bigTitle = title;
            bigMessage = message;
        }

        // Runs after both paths, overriding any JSON style on devices older than Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            style = "txt";
        }

        return loaded;
    }
}
