/*
 * Relays system speech-recognizer callbacks to SkinVoicePlugin while updating the shared
 * RecognitionSession's stage and listening flag. Readiness, speech start and speech end map to the
 * listening, hearing and processing states. Final results and errors without fallback both end by
 * emitting idle and destroying the recognizer, while partial results only relay text.
 */
package com.alteria.home;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

/**
 * 把系统语音识别回调转发给 SkinVoicePlugin。
 */
public final class RecognitionCallback implements RecognitionListener {
    public final com.alteria.home.RecognitionSession session;
    /**
     * Passed on to the fallback recording when a client error triggers it.
     */
    public final boolean allowRetry;
    public final com.alteria.home.SkinVoicePlugin plugin;

    public RecognitionCallback(SkinVoicePlugin plugin, RecognitionSession session, boolean allowRetry) {
        this.plugin = plugin;
        this.session = session;
        this.allowRetry = allowRetry;
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
        this.session.listening = true;
        this.session.stage = "聆听";
        SkinVoicePlugin.callEmitState(this.plugin, "listening");
    }

    @Override
    public final void onBeginningOfSpeech() {
        this.session.stage = "检测到说话";
        SkinVoicePlugin.callEmitState(this.plugin, "hearing");
    }

    @Override
    public final void onRmsChanged(float level) {}

    @Override
    public final void onBufferReceived(byte[] buffer) {}

    @Override
    public final void onEndOfSpeech() {
        this.session.stage = "处理结果";
        SkinVoicePlugin.callEmitState(this.plugin, "processing");
    }

    @Override
    public final void onError(int errorCode) {
        // The fallback test short-circuits, so recording is only attempted once the first three
        // conditions hold, and a false result falls through to the normal error report; once
        // onReadyForSpeech or a later callback has set the stage, it no longer holds the start
        // label, so fallback cannot trigger.
        RecognitionSession session = this.session;
        SkinVoicePlugin plugin = this.plugin;

        // 启动请求阶段出现客户端错误且有兜底密钥时，改用兜底录音继续聆听。
        if (errorCode == SpeechRecognizer.ERROR_CLIENT
                && "启动请求".equals(session.stage)
                && SkinVoicePlugin.canUseFallbackAsr(plugin)
                && SkinVoicePlugin.callBeginFallbackAsrRecording(plugin, allowRetry)) {
            SkinVoicePlugin.callEmitState(plugin, "listening");
            return;
        }
        com.getcapacitor.JSObject payload = new com.getcapacitor.JSObject();
        // The message is the plugin's description of the code followed by the session diagnostics,
        // including elapsed time since the session was created.
        String errorMessage = SkinVoicePlugin.describeRecognitionError(plugin, errorCode);
        errorMessage = errorMessage + session.diagnosticReport();
        // The setup hint is added only when no fallback is usable and the error is neither
        // no-match nor speech-timeout, both of which mean nothing was recognised rather than that
        // no service exists.
        if (!SkinVoicePlugin.canUseFallbackAsr(plugin) && errorCode != SpeechRecognizer.ERROR_NO_MATCH && errorCode != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            errorMessage = errorMessage + "；提示：这台手机可能没有可用的语音识别服务，可在 朗读设置→语音识别兜底 保存 SiliconFlow 或 ElevenLabs API Key 启用云端转写";
        }
        payload.put("code", errorCode);
        payload.put("message", errorMessage);
        // Listeners receive the error event before the state goes idle and the recognizer is
        // destroyed.
        plugin.notifyListeners("recognitionError", payload);
        SkinVoicePlugin.callEmitState(plugin, "idle");
        SkinVoicePlugin.callDestroyRecognizer(plugin);
    }

    @Override
    public final void onResults(Bundle results) {
        SkinVoicePlugin plugin = this.plugin;
        SkinVoicePlugin.relayText(plugin, "recognitionFinal", results);
        SkinVoicePlugin.callEmitState(plugin, "idle");
        SkinVoicePlugin.callDestroyRecognizer(plugin);
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        // Partial results leave the recognizer running; only onResults and onError tear it down.
        SkinVoicePlugin.relayText(this.plugin, "recognitionPartial", partialResults);
    }

    @Override
    public final void onEvent(int eventType, Bundle bundle) {}
}
