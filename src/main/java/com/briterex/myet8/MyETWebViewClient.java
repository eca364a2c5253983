package com.briterex.myet8;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the FlashGame command of a myet: navigation off the UI thread and hands the reply back to
 * the page through MyETProtocolRtn; other URLs load as usual.
 */
public class MyETWebViewClient extends WebViewClient {
    public FullscreenActivity mActivity;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("myet:")) {
            return false;
        }
        final String command = Uri.decode(url.substring("myet:".length()));
        new Thread() {
            @Override
            public void run() {
                MyETCommandHandler handler = MyETCommandHandler.getInstance();
                handler.resultCallback(handler.HandleCommand(command, 0));
            }
        }.start();
        return true;
    }
}
