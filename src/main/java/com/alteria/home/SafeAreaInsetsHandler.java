package com.alteria.home;

import layout.LayoutRequest;

/**
 * Receives a layout request once its view has been brought to the front (DeferredArgumentAction
 * kind 8).
 */
public interface SafeAreaInsetsHandler {
    void handleResult(LayoutRequest request);
}
