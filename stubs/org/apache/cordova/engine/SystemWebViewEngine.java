// Stand-in for Cordova's SystemWebViewEngine: a is its WebView.
package org.apache.cordova.engine;

import android.webkit.WebView;

public class SystemWebViewEngine {
    public WebView a;
}
