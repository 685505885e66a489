/*
 * Returning false from shouldOverrideUrlLoading lets the WebView load every requested link itself.
 */
package br.com.allavio.oscontrol;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
