package com.alteria.home;

import com.getcapacitor.PluginCall;

/**
 * Starts the fallback recording for a recognition call on the UI thread.
 */
public final class VoiceActionRunnable implements Runnable {
    public final SkinVoicePlugin plugin;
    public final boolean autoStop;
    public final PluginCall call;

    public VoiceActionRunnable(SkinVoicePlugin plugin, boolean autoStop, PluginCall call) {
        this.plugin = plugin;
        this.autoStop = autoStop;
        this.call = call;
    }

    @Override
    public final void run() {
        SkinVoicePlugin.runStartFallbackRecognition(this.plugin, this.autoStop, this.call);
    }
}
