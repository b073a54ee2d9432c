/*
 * Opens the board page in a dialog. The config picks the theme, fills the title text and gives the
 * URL; the config's listener is told when the dialog goes away. A bar holding the title and a
 * close button sits above a WebView that fills the rest of the window. Every way of closing ends
 * in dismiss(), so the one dismiss listener does the cleanup.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the board page in a WebView inside a dialog with a close control. Closing it (close
 * control or back) tells the config's listener onClose.
 */
public class BoardLauncher {
    public static Dialog open(Activity activity, final BoardConfig config) {
        // A full-screen config gets a full-screen theme without a title bar; any other config gets
        // the device's dialog theme without an action bar.
        final Dialog dialog = new Dialog(activity, config.isFullScreen()
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        LinearLayout bar = new LinearLayout(activity);
        TextView title = new TextView(activity);
        if (config.getTitle() != null) {
            title.setText(config.getTitle());
        }
        // Width 0 with weight 1 gives the title all the bar's spare width, which pushes the close
        // button to the right end.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        bar.addView(close);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the WebView all the height left below the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        // Set after setContentView so the window fills the screen in the dialog theme as well as
        // the full-screen one.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The WebView is destroyed on any dismissal, so it must not be used once the
                // dialog has closed.
                webView.destroy();
                if (config.getListener() != null) {
                    config.getListener().onClose();
                }
            }
        });
        // The URL is built once, at opening time, so config changes made after open() don't reach
        // the page.
        webView.loadUrl(config.buildUrl());
        dialog.show();
        return dialog;
    }
}
