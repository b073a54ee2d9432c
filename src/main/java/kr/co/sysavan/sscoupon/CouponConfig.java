package kr.co.sysavan.sscoupon;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the coupon page is opened with. Every value that is set goes to the page as a query
 * parameter of the base URL, in the order first set, under the keys app_id, ubid, private_key,
 * and the added options under their own keys.
 */
public class CouponConfig {
    private String mBaseUrl;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private CouponListener mListener;

    /**
     * Only setBaseUrl and setAppId return the config for chaining; the other setters return
     * nothing.
     */
    public CouponConfig setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public CouponConfig setAppId(String appId) {
        mParams.put("app_id", appId);
        return this;
    }

    public void setUbid(String ubid) {
        mParams.put("ubid", ubid);
    }

    public void setPrivateKey(String privateKey) {
        mParams.put("private_key", privateKey);
    }

    public void addOption(String key, String value) {
        // A key already used, such as "ubid", is replaced in place and keeps its first position in
        // the URL.
        mParams.put(key, value);
    }

    public void setListener(CouponListener listener) {
        mListener = listener;
    }

    CouponListener getListener() {
        return mListener;
    }

    /** The base URL with the values set (null ones left out) as query parameters. */
    String buildUrl() {
        // Set the base URL first. Parameters already in it stay, and the set ones follow them.
        Uri.Builder builder = Uri.parse(mBaseUrl).buildUpon();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            if (e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }
}
