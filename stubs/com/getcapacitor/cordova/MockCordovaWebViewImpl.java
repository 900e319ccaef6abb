// Stand-in for Capacitor's Cordova web view shim; only its eval bridge mode (with its WebView) is used.
package com.getcapacitor.cordova;

import android.webkit.WebView;

public class MockCordovaWebViewImpl {
    public static class CapacitorEvalBridgeMode {
        public WebView webView;
    }
}
