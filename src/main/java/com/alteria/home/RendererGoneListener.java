package com.alteria.home;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.DeferredAction;

import com.getcapacitor.WebViewListener;

/**
 * Records a gone WebView renderer (crashed or reclaimed) and recreates the activity on its handler
 * (DeferredAction kind 9).
 */
public final class RendererGoneListener extends WebViewListener {
    public final MainActivity activity;

    public RendererGoneListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        SkinStartupHelper.recordRendererState(detail.rendererPriorityAtExit(), activity, detail.didCrash());
        activity.handler.post(new DeferredAction(9, this));
        return true;
    }
}
