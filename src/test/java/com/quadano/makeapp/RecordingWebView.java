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
    /**
     * Shared by every web view and cleared by Phone's constructor. scripts and targets stay in
     * step, so equal indexes mean the same load.
     */
    public static final List<String> scripts = new ArrayList<String>();
    public static final List<WebView> targets = new ArrayList<WebView>();
    @RealObject
    private WebView view;

    /** The last javascript: URL loaded into a form. */
    public static String last() {
        // Throws IndexOutOfBoundsException when nothing has been recorded.
        return scripts.get(scripts.size() - 1);
    }

    /** The form the last javascript: URL was loaded into. */
    public static WebView lastTarget() {
        return targets.get(targets.size() - 1);
    }

    @Implementation
    protected void loadUrl(String url) {
        // Called first so the shadow's last loaded URL includes javascript: URLs too.
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            scripts.add(url);
            targets.add(view);
        }
    }
}
