/*
 * Builds a full-screen dialog with a close button above an SSCouponWebView, which loads the
 * config's URL itself when it is constructed. The view also gets a closer that dismisses this
 * dialog. The close button, back and the closer all lead to dismiss(), so one dismiss listener
 * destroys the view and tells the listener onClose.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Shows the coupon page full screen with a close control. Closing it (close control, back, or
 * an outcome the listener leaves to the view) tells the config's listener onClose.
 */
public class CouponWebViewLauncher {
    /** The coupon that the page registered. */
    public static class CouponResult {
        /**
         * Taken from the result URL's code parameter, so it is null when that parameter is
         * missing.
         */
        public final String couponCode;

        CouponResult(String couponCode) {
            this.couponCode = couponCode;
        }
    }

    public static Dialog open(Activity activity, final CouponConfig config) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The view runs this when no listener exists or the listener returns false. It dismisses
        // the dialog, which in turn calls onClose.
        final SSCouponWebView webView = new SSCouponWebView(activity, config, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });

        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the page take all the height below the close button.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                webView.destroy();
                if (config.getListener() != null) {
                    config.getListener().onClose();
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
