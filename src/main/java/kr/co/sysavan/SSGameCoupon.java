/*
 * Opens a coupon registration web view and reports the outcome to native code through
 * onSSGameCouponRegister, sent through the shared queue message. Both entry points build a
 * CouponConfig that identifies the user by the API client's private key or, when that is null, by
 * WebLogger's Ubid. They then add fixed options and a JSON object of condition pairs, and post the
 * launch to mHandler. setActivity and setQueueMessage must be called before either entry point.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.CouponConfig;
import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponWebViewLauncher;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApiClient;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class; it is used only to post the web view launch.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    /**
     * On success the coupon code is forwarded; on failure native code gets false and an empty
     * string, and the failure code and message are not passed on.
     */
    private static CouponListener mCouponListener = new CouponListener() {
        @Override
        public boolean onSuccess(SSCouponWebView view, final CouponWebViewLauncher.CouponResult result, String type) {
            final String couponCode = result.couponCode;
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    onSSGameCouponRegister(true, couponCode);
                }
            });
            return false;
        }

        @Override
        public boolean onFailure(SSCouponWebView view, String code, String message) {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    onSSGameCouponRegister(false, "");
                }
            });
            return false;
        }

        // Closing is not forwarded, so native code hears only of success or failure.
        @Override
        public void onClose() {
        }

    };

    public static void setActivity(Activity activity) {
        mAct = activity;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }

    /**
     * appName is not read. params are taken as alternating key and value, and a trailing key
     * without a value is dropped by the break. For example, ("level", "5", "vip") yields
     * {"level":"5"}, and a repeated key keeps its last value.
     */
    public static void showRegisterPage(String appName, String... params) {
        String privateKey = SSApiClient.getInstance().getPrivateKey();

        CouponConfig config = new CouponConfig();
        config.setBaseUrl("https://coupon.studio.example/webview/v1/")
                .setAppId("examplevendor");
        if (privateKey == null) {
            // Without a private key the Ubid is derived from mAct, so setActivity must already
            // have been called.
            config.setUbid(WebLogger.getUbid(mAct));
        }else {
            config.setPrivateKey(privateKey);
        }
        config.addOption("auto", "auto");
        config.addOption("overview", "true");
        config.addOption("overwriteuseragent", "false");
        config.setListener(mCouponListener);

        JSONObject conditions = new JSONObject();
        try {
            for (int i = 0; i < params.length; i += 2) {
                if (i + 1 >= params.length) {
                    break;
                }
                String key   = params[i];
                String value = params[i+1];
                conditions.put(key, value);
            }
        } catch (JSONException e) {
        }
        config.addOption("condition", conditions.toString());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CouponWebViewLauncher.open(mAct, config);
            }
        });
    }

    /**
     * Builds the same config as showRegisterPage, plus a tz_offset option carrying the timezone
     * string as given.
     */
    public static void showRegisterPageWithTimeZone(String appName, String timezone, String... params) {
        String privateKey = SSApiClient.getInstance().getPrivateKey();

        CouponConfig config = new CouponConfig();
        config.setBaseUrl("https://coupon.studio.example/webview/v1/")
                .setAppId("examplevendor");
        if (privateKey == null) {
            config.setUbid(WebLogger.getUbid(mAct));
        }else {
            config.setPrivateKey(privateKey);
        }
        config.addOption("auto", "auto");
        config.addOption("overview", "true");
        config.addOption("overwriteuseragent", "false");
        config.setListener(mCouponListener);

        JSONObject conditions = new JSONObject();
        try {
            // Uses the same pairing rule as showRegisterPage: alternating key and value, with an
            // unpaired trailing key ignored.
            for (int i = 0; i < params.length; i += 2) {
                if (i + 1 >= params.length) {
                    break;
                }
                String key   = params[i];
                String value = params[i+1];
                conditions.put(key, value);
            }
        } catch (JSONException e) {
        }
        config.addOption("condition", conditions.toString());
        config.addOption("tz_offset", timezone);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CouponWebViewLauncher.open(mAct, config);
            }
        });
    }

    public static native void onSSGameCouponRegister(boolean result, String couponCode);
}
