package com.ghomesdk.gameplus.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

/**
 * Shows a page of the platform (an agreement, the bind-phone page) in a WebView.
 */
public class AgreementDialog extends Dialog {
    private final WebView webView;

    public AgreementDialog(Activity activity, int theme) {
        super(activity, theme);
        webView = new WebView(activity);
        setContentView(webView);
    }

    public void setContentUrl(String url) {
        webView.loadUrl(url);
    }
}
