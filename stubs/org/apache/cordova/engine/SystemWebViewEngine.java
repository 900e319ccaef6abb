// Stand-in for Cordova's SystemWebViewEngine and its WebView.
package org.apache.cordova.engine;

import android.webkit.WebView;

public class SystemWebViewEngine {
    public WebView webView;
}
