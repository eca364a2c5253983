package com.briterex.myet8;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's WebView, keeping every URL it was asked to load, javascript: ones included. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    static final List<String> loaded = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
