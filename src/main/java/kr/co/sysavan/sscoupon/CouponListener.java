package kr.co.sysavan.sscoupon;

/**
 * Hears the coupon page's outcome and its closing. onSuccess and onFailure return true when the
 * listener has dealt with the outcome and the page stays open; false closes the page.
 */
public interface CouponListener {
    /**
     * result.couponCode and type are null when the result URL leaves them out.
     */
    boolean onSuccess(SSCouponWebView view, CouponWebViewLauncher.CouponResult result, String type);

    boolean onFailure(SSCouponWebView view, String code, String message);

    void onClose();
}
