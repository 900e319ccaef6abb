package com.alteria.home;

import android.media.MediaPlayer;

import com.getcapacitor.PluginCall;

/**
 * Ends cloud speech playback: kind 0 ElevenLabs, kind 1 MiniMax.
 */
public final class SpeechCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final PluginCall call;
    public final SkinVoicePlugin plugin;

    public SpeechCompletionListener(int kind, PluginCall call, SkinVoicePlugin plugin) {
        this.kind = kind;
        this.call = call;
        this.plugin = plugin;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (this.kind == 0) {
            SkinVoicePlugin.runElevenPlaybackComplete(this.plugin, this.call, player);
        } else {
            SkinVoicePlugin.runMinimaxPlaybackComplete(this.plugin, this.call, player);
        }
    }
}
