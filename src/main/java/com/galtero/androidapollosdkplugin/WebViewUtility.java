/*
 * Opens a URL in a new full-screen dialog whose only content is a JavaScript-enabled WebView,
 * building both on the UI thread of Unity's current activity; every call makes a new dialog and
 * view.
 */
package com.galtero.androidapollosdkplugin;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/**
 * Shows a URL in a WebView of its own, full screen over Unity. The page and its links stay inside
 * it; the dialog's back handling closes it.
 */
public class WebViewUtility {
    private static final WebViewUtility instance = new WebViewUtility();

    public static WebViewUtility getInstance() {
        return instance;
    }

    public void showWebView(final String url) {
        // The activity is read when the method is called, so the host must already have set it; a
        // null activity fails with a NullPointerException at the next line.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                dialog.setContentView(webView);
                dialog.show();
                webView.loadUrl(url);
            }
        });
    }
}
