/*
 * Keeps one device identifier per process and mirrors it into an internal file, an optional
 * external file and the inter-process data provider. getUdid resolves it once: it prefers the
 * memory copy, then the internal file, then the external file, and otherwise asks another app or
 * creates a random UUID. It then writes the value back wherever it was missing. persistUdid only
 * republishes an existing value to the provider. Both methods are synchronized on the class and
 * first hand the context to AppContextHolder.init.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

public class UdidManager {
    private static String udid;
    /**
     * Accepts four or more letters, digits or hyphens and nothing else: "ab-1" passes, "abc" and
     * "ab_1" fail, and a 36-character UUID string passes.
     */
    private static Pattern udidPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$");

    static synchronized void persistUdid(Context context) {
        AppContextHolder.init(context);

        File common_dir;

        // The provider copy takes priority. If it is missing, it is filled from the cached value
        // or, before getUdid has run, from the internal file, and it is left untouched when
        // neither yields text.
        String sspUdid = SSInterProcessDataProvider.getString(context, "SSUDID.ssudid", null);
        if (TextUtils.isEmpty(sspUdid)) {
            sspUdid = udid;
            if (TextUtils.isEmpty(sspUdid)) {
                common_dir = FileUtil.getInternalFile("sysavan/.common");
                File sspatcherFile = new File(common_dir, "sspatcheruid");

                sspUdid = FileUtil.readUtf8Text(sspatcherFile);
            }

            if (!TextUtils.isEmpty(sspUdid)) {
                SSInterProcessDataProvider.putString(context, "SSUDID.ssudid", sspUdid);
            }
        }
    }

    static boolean isValidUdid(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        try {
            return udidPattern.matcher(s).matches();
        }
        catch (Exception e) {
            Logger.errorWithThrowable("sspatcher_ssudid", "", e);
        }
        return false;
    }

    public synchronized static String getUdid(Context context) {
        AppContextHolder.init(context);
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        boolean sspatcherNeedsUpdate = false;
        boolean sspatcherNewNeedsUpdate = false;
        boolean useExt = false;
        try {
            // External storage is used when forced, or when the under-M flag is set and the device
            // runs below Android M; a resource lookup failure leaves it off.
            boolean useExternalStorage = context.getResources().getBoolean(ResourceIds.BooleanIds.sspatcher_ssudid_use_external_force) ||
                    (context.getResources().getBoolean(ResourceIds.BooleanIds.sspatcher_ssudid_use_external_under_android_m)
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    );
            if (useExternalStorage) {
                useExt = true;
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("sspatcher_ssudid", "", e);
        }
        Logger.debug("sspatcher_ssudid", "Use external storage for saving SSUDID : " + useExt);

        File common_dir = FileUtil.getInternalFile("sysavan/.common");
        File sspatcherFile = new File(common_dir, "sspatcheruid");

        File extCommonDir = FileUtil.getExternalFile("sysavan/.common");
        File sspatcherNewFile = new File(extCommonDir, "sspatcheruidnew");

        String sspatcherSharedUid = FileUtil.readUtf8Text(sspatcherFile);
        String extSharedUid = (useExt) ? FileUtil.readUtf8Text(sspatcherNewFile) : null;

        String sharedUid;
        // The internal copy wins when valid. The external copy is rewritten only if it is empty,
        // so a differing valid external value is left in place.
        if (isValidUdid(sspatcherSharedUid)) {
            sharedUid = sspatcherSharedUid;
            if (TextUtils.isEmpty(extSharedUid)) {
                sspatcherNewNeedsUpdate = true;
            }
        } else if (isValidUdid(extSharedUid)) {
            sharedUid = extSharedUid;
            sspatcherNeedsUpdate = true;
        } else {
            sharedUid = generateUdid(context);
            sspatcherNeedsUpdate = true;
            sspatcherNewNeedsUpdate = true;
        }

        if (sspatcherNeedsUpdate) {
            common_dir.mkdirs();
            if (!FileUtil.writeText(sspatcherFile, sharedUid)) {
                Log.e("sspatcher_ssudid", "It's failed to write UDID in internal storage");
            }
        }

        if (sspatcherNewNeedsUpdate && useExt) {
            extCommonDir.mkdirs();
            if (!FileUtil.writeText(sspatcherNewFile, sharedUid)) {
                Log.e("sspatcher_ssudid", "It's failed to write UDID in external storage");
            }
        }

        udid = sharedUid;
        SSInterProcessDataProvider.putString(context, "SSUDID.ssudid", udid);

        Logger.debug("sspatcher_ssudid", "UDID : " + sharedUid + " " + sspatcherSharedUid + " " + extSharedUid);

        return udid;
    }

    private static String generateUdid(Context context) {
        String otherUdid = SSInterProcessDataProvider.getOtherAppUdid(context);
        Logger.debug("sspatcher_ssudid", "UDID from Other app : " + otherUdid);

        if (TextUtils.isEmpty(otherUdid)) {
            Logger.debug("sspatcher_ssudid", "UDID is generated by using UUID");
            otherUdid = UUID.randomUUID().toString();
        }

        return otherUdid;
    }
}
