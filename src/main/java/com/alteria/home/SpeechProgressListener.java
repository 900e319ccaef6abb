package com.alteria.home;

import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.PluginCall;

/**
 * Settles each speak call when the system engine finishes or fails its utterance.
 */
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final SkinVoicePlugin plugin;

    public SpeechProgressListener(SkinVoicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onStart(String utteranceId) {}

    @Override
    public final void onDone(String utteranceId) {
        // The call is taken out of the map, so it is settled once; a call already rejected by
        // stopSpeaking is no longer there.
        PluginCall call = SkinVoicePlugin.takeSpeechCall(this.plugin, utteranceId);
        if (call != null) {
            call.resolve();
        }
    }

    @Override
    public final void onError(String utteranceId) {
        PluginCall call = SkinVoicePlugin.takeSpeechCall(this.plugin, utteranceId);
        if (call != null) {
            call.reject("手机系统朗读失败，请检查系统文字转语音设置", null, null);
        }
    }
}
