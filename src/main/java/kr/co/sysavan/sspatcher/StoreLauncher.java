/*
 * Turns a store id into an attempt to show a product in that store. detectStoreId derives the id
 * from a package name, and launchStoreWithCampaign dispatches to a per-store intent builder. When
 * the app intent fails and fallback is requested, openStorePage offers a browser URL instead. Each
 * launcher catches start failures and reports false, while unknown ids throw
 * IllegalStateException. Only store 3 uses campaign data, which CampaignInfo turns into an encoded
 * referrer.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public class StoreLauncher {
    /**
     * Optional referrer values. A null or empty field is left out of the generated parameters,
     * except defaultSource, which falls back to a name derived from the package.
     */
    public static class CampaignInfo {
        public String defaultSource;
        public String medium;
        public String campaign;

        /**
         * Strips the package prefix and the "_android_googlemarket" suffix, e.g.
         * "kr.co.sysavan.foo_android_googlemarket" gives "app_foo".
         */
        public static String defaultSourceName(Context context) {
            String pkgName = context.getPackageName();
            // Only a leading prefix is removed; a name that merely contains it elsewhere is kept
            // whole.
            pkgName = pkgName.startsWith("kr.co.sysavan.") ? pkgName.substring("kr.co.sysavan.".length()) : pkgName;
            return "app_" + (pkgName.endsWith("_android_googlemarket") ? pkgName.substring(0, pkgName.length() - "_android_googlemarket".length()) : pkgName);
        }

        /**
         * Builds the referrer query before the outer encoding, encoding each value separately.
         * Example: in package kr.co.sysavan.foo, a null campaignInfo gives "utm_source=app_foo".
         * With defaultSource empty, medium "banner" and campaign empty, it gives
         * "utm_source=app_foo&utm_medium=banner".
         */
        public static String buildUtmParams(Context context, CampaignInfo campaignInfo) {
            String referrer = "utm_source=" + Uri.encode(
                    campaignInfo != null && !TextUtils.isEmpty(campaignInfo.defaultSource)
                            ? campaignInfo.defaultSource
                            : CampaignInfo.defaultSourceName(context)
            );

            if (campaignInfo != null ) {
                if (!TextUtils.isEmpty(campaignInfo.medium)) {
                    referrer += "&utm_medium=" + Uri.encode(campaignInfo.medium);
                }

                if (!TextUtils.isEmpty(campaignInfo.campaign)) {
                    referrer += "&utm_campaign=" + Uri.encode(campaignInfo.campaign);
                }
            }

            return referrer;
        }
    }

    // Store ids; storeName() gives the name of each, 0 means no store
    public static final int[] STORE_IDS = {
        1,
        2,
        3,
        4,
            5,
            6,
            7,
            8
    };

    /**
     * Makes two passes over the lower-cased name: first for an underscore followed by a store
     * name, then for the bare name anywhere. A suffix such as "_googlemarket" therefore wins over
     * a store name that merely appears elsewhere. Example:
     * "kr.co.sysavan.foo_android_googlemarket" contains "_googlemarket" and gives 3, while a name
     * matching neither pass gives 0.
     */
    public static int detectStoreId(String packageName) {
        // Locale.US keeps the lower-casing independent of the device locale.
        String name = packageName.toLowerCase(Locale.US);
        for (int id: STORE_IDS) {
            if (name.contains("_" + storeName(id))) {
                return id;
            }
        }
        for (int id: STORE_IDS) {
            if (name.contains(storeName(id))) {
                return id;
            }
        }

        return 0;
    }

    /**
     * Id 0 and any id outside 1 to 8 throw, so callers must check for 0 before asking for a name.
     */
    public static String storeName(int store) {
        switch (store) {
            case 1: return "tstore";
            case 2: return "nstore";
            case 3: return "googlemarket";
            case 4: return "ssapps";
            case 5: return "amazon";
            case 6: return "xiaomi";
            case 7: return "baidusoft";
            case 8: return "qihoo360";
            default: throw new IllegalStateException("Not Implemented");
        }
    }

    /**
     * Gives a browser fallback only for stores 1, 3 and 5. Stores 2, 4, 6, 7 and 8 leave url null
     * and return false, and 0 returns false at once.
     */
    public static boolean openStorePage(Context context, int store, String productId) {
        String url = null;
        switch (store) {
            case 0: return false;
            case 1:
                url = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + productId;
                break;
            case 2: break;
            case 3:
                url = "http://market.android.com/details?id=" + productId;
                break;
            case 4: break;
            // A product id containing a dot is treated as a package name and passed as p, anything
            // else as asin; the store-5 app launcher makes the same choice.
            case 5:
                url = productId.contains(".")
                        ? "http://www.amazon.com/gp/mas/dl/android?p=" + productId
                        : "http://www.amazon.com/gp/mas/dl/android?asin=" + productId;
                break;
            case 6: break;
            case 7: break;
            case 8: break;
            default: throw new IllegalStateException("Not implemented");
        }
        // TextUtils.isEmpty treats the null url left by the storeless cases as empty.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
            // NEW_TASK lets the activity start from a non-activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable("ssmarket", "", e);
            return false;
        }
    }

    public static boolean launchStore(Context context, int store, String productId, boolean needsDirectLaunch, boolean fallbackOpenStoreWeb) {
        return launchStoreWithCampaign(context, store, productId, needsDirectLaunch, fallbackOpenStoreWeb, null);
    }

    /**
     * needsDirectLaunch changes only the store 1 intent, and campaignInfo only the store 3 one.
     * Fallback runs only after a failed app launch. For example, with store 6 and no store app
     * installed, the launcher returns false and openStorePage also returns false.
     */
    public static boolean launchStoreWithCampaign(Context context, int store, String productId, boolean needsDirectLaunch, boolean fallbackOpenStoreWeb, CampaignInfo campaignInfo) {
        boolean ret = true;
        switch (store) {
            case 0: ret = false; break;
            case 1: ret = openTStore(context, productId, needsDirectLaunch); break;
            case 2: ret = openAppStore(context, productId, needsDirectLaunch); break;
            case 3: ret = openGooglePlay(context, productId, needsDirectLaunch, campaignInfo); break;
            case 4: ret = openSamsungApps(context, productId, needsDirectLaunch); break;
            case 5: ret = openAmazon(context, productId, needsDirectLaunch); break;
            case 6: ret = openXiaomi(context, productId, needsDirectLaunch); break;
            case 7: ret = openBaidu(context, productId, needsDirectLaunch); break;
            case 8: ret = openQihoo(context, productId, needsDirectLaunch); break;
            default: throw new IllegalStateException("Not Implemented");
        }

        if (!ret && fallbackOpenStoreWeb) {
            return openStorePage(context, store, productId);
        }
        return ret;
    }

    private static boolean openTStore(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent;
            if (needsDirectLaunch) {
                // In direct mode every "OA" in the id becomes "00", so "OA0012" becomes "000012".
                // The resulting path is sent as bytes in the platform default charset.
                String customScheme = "PRODUCT_UPDATE/" + productId.replaceAll("OA", "00") + "/0";
                intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                intent.setAction("COLLAB_ACTION");
                intent.putExtra("com.skt.skaf.COL.URI", customScheme.getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            } else {
                // Without direct launch, the product is opened through the app's custom URI
                // scheme, with no explicit component.
                String customScheme = "tstore://PRODUCT_VIEW/" + productId + "/0";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(customScheme));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private static boolean openGooglePlay(Context context, String productId, boolean needsDirectLaunch, CampaignInfo campaignInfo) {
        try {
            // The referrer is encoded a second time so that its own = and & become %3D and %26 and
            // stay inside the single referrer parameter. For example, "utm_source=app_foo" becomes
            // "utm_source%3Dapp_foo".
            String url = "market://details?id=" + productId + "&referrer=" + Uri.encode(CampaignInfo.buildUtmParams(context, campaignInfo));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private static boolean openAppStore(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("appstore://store?packageName=" + productId));
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private static boolean openSamsungApps(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("samsungapps://ProductDetail/" + productId));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
        }
        return false;
    }

    private static boolean openAmazon(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent();
            if(productId.contains(".")) {
                intent.setData(Uri.parse("amzn://apps/android?p=" + productId));
            } else {
                intent.setData(Uri.parse("amzn://apps/android?asin=" + productId));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
        }
        return false;
    }

    private static boolean openXiaomi(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent();
            // With an explicit component, startActivity fails when that store app is absent; the
            // exception is caught and reported as false, as in openBaidu and openQihoo.
            intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            intent.setData(Uri.parse("market://details?id=" + productId));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private static boolean openBaidu(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            intent.setData(Uri.parse("market://details?id=" + productId));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private static boolean openQihoo(Context context, String productId, boolean needsDirectLaunch) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            intent.setData(Uri.parse("market://details?id=" + productId ));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }
}
