package com.quadano.makeapp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping every javascript: URL the app loads into a form, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<String>();
    public static final List<WebView> targets = new ArrayList<WebView>();
    @RealObject
    private WebView view;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            scripts.add(url);
            targets.add(view);
        }
    }
}
