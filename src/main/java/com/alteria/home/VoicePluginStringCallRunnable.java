package com.alteria.home;

/**
 * The constructor order (plugin, text, call, kind) differs from the field order.
 */
public final class VoicePluginStringCallRunnable implements Runnable {
    public final int kind;
    public final com.getcapacitor.PluginCall call;
    public final SkinVoicePlugin plugin;
    public final String text;

    public VoicePluginStringCallRunnable(SkinVoicePlugin plugin, String text, com.getcapacitor.PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.text = text;
        this.call = call;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SkinVoicePlugin.callCreateElevenLabsAsrToken(this.plugin, this.text, this.call);
                break;
            // Only kind 0 calls callCreateElevenLabsAsrToken; every other value transcribes.
            default:
                SkinVoicePlugin.callTranscribeSiliconFlowAudio(this.plugin, this.text, this.call);
                break;
        }
    }
}
