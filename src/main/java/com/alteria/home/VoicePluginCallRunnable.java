package com.alteria.home;

/**
 * Runs one SkinVoicePlugin entry point for a call. kind must match the values its creators use.
 */
public final class VoicePluginCallRunnable implements Runnable {
    public final int kind;
    public final com.getcapacitor.PluginCall call;
    public final SkinVoicePlugin plugin;

    public VoicePluginCallRunnable(int kind, com.getcapacitor.PluginCall call, SkinVoicePlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SkinVoicePlugin.callStopSpeaking(this.plugin, this.call);
                break;
            case 1:
                SkinVoicePlugin.dispatchStopRecognition(this.plugin, this.call);
                break;
            case 2:
                SkinVoicePlugin.cancelFallbackRecognition(this.plugin, this.call);
                break;
            case 3:
                SkinVoicePlugin.callCancelRecognition(this.plugin, this.call);
                break;
            case 4:
                SkinVoicePlugin.dispatchCancelVoiceNote(this.plugin, this.call);
                break;
            case 5:
                SkinVoicePlugin.runFinishVoiceNote(this.plugin, this.call);
                break;
            case 6:
                SkinVoicePlugin.callStartVoiceNote(this.plugin, this.call);
                break;
            // Any kind outside 0 to 6 stops recognition. Kind 1 uses a different entry point.
            default:
                SkinVoicePlugin.runStopRecognizerListening(this.plugin, this.call);
                break;
        }
    }
}
