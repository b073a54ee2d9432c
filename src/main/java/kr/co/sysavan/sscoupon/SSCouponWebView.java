package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The coupon page. The page ends by navigating to one result URL, which this view catches:
 * {@code sscoupon://result?success=true&code=<coupon code>&type=<type>} on success, or
 * {@code sscoupon://result?success=false&code=<error code>&message=<message>} on failure.
 * Any other URL loads as usual.
 */
public class SSCouponWebView extends WebView {
    /**
     * Only the scheme is checked, so any sscoupon: URL counts as the result, whatever its host.
     */
    static final String RESULT_SCHEME = "sscoupon";

    private final CouponConfig mConfig;
    private final Runnable mCloser;

    /** closer closes the page when the listener leaves the outcome to the view. */
    SSCouponWebView(Context context, CouponConfig config, Runnable closer) {
        super(context);
        mConfig = config;
        mCloser = closer;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older WebViews call this form and newer ones call the request form below; both
                // go through handleResult.
                return handleResult(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleResult(request.getUrl());
            }
        });
        loadUrl(config.buildUrl());
    }

    /** Tells the listener the outcome if uri is the result URL; returns whether it was. */
    private boolean handleResult(Uri uri) {
        if (!RESULT_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        CouponListener listener = mConfig.getListener();
        boolean handled = false;
        if (listener != null) {
            // Only the exact text "true" is success. An absent or other value goes to onFailure.
            if ("true".equals(uri.getQueryParameter("success"))) {
                handled = listener.onSuccess(this, new CouponWebViewLauncher.CouponResult(uri.getQueryParameter("code")),
                        uri.getQueryParameter("type"));
            } else {
                handled = listener.onFailure(this, uri.getQueryParameter("code"), uri.getQueryParameter("message"));
            }
        }
        // With no listener nothing is handled, so the page closes.
        if (!handled) {
            mCloser.run();
        }
        // True even when closing, so the WebView never tries to load the sscoupon: URL itself.
        return true;
    }
}
