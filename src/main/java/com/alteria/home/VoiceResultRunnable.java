package com.alteria.home;

import com.getcapacitor.JSObject;

/**
 * Emits a streaming recognition event on the main thread: kind 0 the state, kind 1 an error.
 */
public final class VoiceResultRunnable implements Runnable {
    public final SkinVoicePlugin plugin;
    public final JSObject data;
    public final int kind;

    public VoiceResultRunnable(SkinVoicePlugin plugin, JSObject data, int kind) {
        this.plugin = plugin;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            SkinVoicePlugin.dispatchEmitStreamingState(this.plugin, this.data);
        } else {
            SkinVoicePlugin.dispatchEmitStreamingError(this.plugin, this.data);
        }
    }
}
