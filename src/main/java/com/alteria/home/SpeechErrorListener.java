package com.alteria.home;

import android.media.MediaPlayer;

import com.getcapacitor.PluginCall;

/**
 * Fails cloud speech playback: kind 0 ElevenLabs, kind 1 MiniMax.
 */
public final class SpeechErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final PluginCall call;
    public final SkinVoicePlugin plugin;

    public SpeechErrorListener(int kind, PluginCall call, SkinVoicePlugin plugin) {
        this.kind = kind;
        this.call = call;
        this.plugin = plugin;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        if (this.kind == 0) {
            return SkinVoicePlugin.runElevenPlaybackError(this.plugin, this.call, player, what, extra);
        }
        return SkinVoicePlugin.runMinimaxPlaybackError(this.plugin, this.call, player, what, extra);
    }
}
