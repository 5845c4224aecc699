/*
 * Opens a web view on the "Url" extra with JavaScript enabled. The default WebViewClient keeps
 * navigation inside this view rather than handing links to a browser.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadano.shsworldreligions.R;

/** Shows the web page of its "Url" extra. */
public class WvActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebView wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(getIntent().getStringExtra("Url"));
    }
}
