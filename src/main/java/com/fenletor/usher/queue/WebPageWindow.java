package com.fenletor.usher.queue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

/**
 * A popup window of the given size that shows one web page.
 */
public class WebPageWindow {

    private final PopupWindow popupWindow;

    public WebPageWindow(Context context, int width, int height, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the window instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        popupWindow = new PopupWindow(webView, width, height, true);
        // A background is needed for a touch outside the window to dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popupWindow.setOutsideTouchable(true);
    }

    public void show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
