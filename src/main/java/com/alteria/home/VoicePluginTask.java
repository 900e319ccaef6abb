package com.alteria.home;

/**
 * Runs one SkinVoicePlugin lifecycle step chosen by kind.
 */
public final class VoicePluginTask implements Runnable {
    public final int kind;
    public final SkinVoicePlugin plugin;

    public VoicePluginTask(SkinVoicePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SkinVoicePlugin.callEmitStreamingEndedLambda(this.plugin);
                break;
            case 1:
                SkinVoicePlugin.callHandleOnDestroy(this.plugin);
                break;
            case 2:
                SkinVoicePlugin.callLoad(this.plugin);
                break;
            // Kind 3, or any unknown kind, finishes fallback recognition.
            default:
                SkinVoicePlugin.callFinishFallbackAsrAutomatically(this.plugin);
                break;
        }
    }
}
