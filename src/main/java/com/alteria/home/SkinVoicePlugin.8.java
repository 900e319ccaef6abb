package com.alteria.home;

import android.content.SharedPreferences;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Capacitor plugin for on-device and cloud speech. The "microphone" alias declared here is the
 * name that every getPermissionState and requestPermissionForAlias call below must use.
 */
@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(alias = "microphone", strings = { "android.permission.RECORD_AUDIO" })
    }
)
public class SkinVoicePlugin extends Plugin {
    private volatile boolean ttsReady = false;
    // A single thread runs every network job in submission order. A slow synthesis delays later
    // jobs, including previews served from the cache.
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    // Each new ElevenLabs playback increments this counter and passes the new value to its worker,
    // so a worker holding an older number belongs to a superseded request.
    private final AtomicInteger elevenGeneration = new AtomicInteger();
    // Shared by MiniMax playback and previews, so starting either one supersedes the other.
    private final AtomicInteger minimaxGeneration = new AtomicInteger();
    private volatile PluginCall activeElevenCall;
    private volatile PluginCall activeMinimaxCall;
    // The cache is read on the calling thread, while its key is also passed to the network worker.
    // The synchronized wrapper serializes access from both threads.
    private final Map<String, byte[]> minimaxPreviewCache = Collections.synchronizedMap(
        new RecentEntriesMap(16, 0.75f, true)
    );
    // Volatile because stopRecognition reads it on the calling thread to choose which stop path to
    // post to the UI thread.
    private volatile boolean usingElevenLabsFallbackAsr;

    @PluginMethod
    public void generateElevenLabsVoiceMessage(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("语音条内容不能为空", null, null);
            return;
        }
        // The limit counts UTF-16 chars after trimming, so 500 Chinese characters pass.
        if (text.length() > 500) {
            call.reject("一条语音最多 500 字", null, null);
            return;
        }

        SharedPreferences prefs = elevenPrefs();
        String apiKey;
        try {
            apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
        } catch (Exception error) {
            call.reject("ElevenLabs 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先在声音设置中保存 ElevenLabs API Key", null, null);
            return;
        }

        String requestedVoiceId = call.getString("voiceId", "").trim();
        // A voiceId passed in the call overrides the stored one, for this message only.
        String voiceId = requestedVoiceId.isEmpty()
            ? prefs.getString("voice_id", "").trim()
            : requestedVoiceId;
        String modelId = prefs.getString("model_id", "eleven_flash_v2_5").trim();
        if (voiceId.isEmpty()) {
            call.reject("请先填写 ElevenLabs Voice ID", null, null);
            return;
        }

        // Voice messages do not cancel current playback or change the generation counters. They
        // only queue behind other network work.
        networkExecutor.execute(
            () -> generateElevenLabsVoiceMessageNow(voiceId, apiKey, text, modelId, rate, call)
        );
    }

    @PluginMethod
    public void generateMinimaxVoiceMessage(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("语音条内容不能为空", null, null);
            return;
        }
        if (text.length() > 500) {
            call.reject("一条语音最多 500 字", null, null);
            return;
        }

        SharedPreferences prefs = minimaxPrefs();
        String apiKey;
        try {
            apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
        } catch (Exception error) {
            call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先在声音设置中保存 MiniMax API Key", null, null);
            return;
        }

        String requestedVoiceId = call.getString("voiceId", "").trim();
        String voiceId = requestedVoiceId.isEmpty()
            ? prefs.getString("voice_id", "").trim()
            : requestedVoiceId;
        String modelId = prefs.getString("model_id", "speech-02-turbo").trim();
        String region = normalizeMinimaxRegion(prefs.getString("region", "cn"));
        if (voiceId.isEmpty()) {
            call.reject("请先填写 MiniMax Voice ID", null, null);
            return;
        }

        networkExecutor.execute(
            () -> generateMinimaxVoiceMessageNow(
                region,
                apiKey,
                modelId,
                text,
                voiceId,
                rate,
                call
            )
        );
    }

    @PluginMethod
    public void getElevenLabsConfig(PluginCall call) {
        SharedPreferences prefs = elevenPrefs();
        JSObject result = new JSObject();
        // This only checks that an encrypted key is stored. A key that no longer decrypts still
        // reports true.
        result.put("configured", prefs.contains("encrypted_api_key"));
        // This default is returned only for display. The generate and speak methods reject a
        // missing stored voice instead of using it.
        result.put("voiceId", prefs.getString("voice_id", "7oddGhJ0WqXmOhNd2aTs"));
        result.put("modelId", prefs.getString("model_id", "eleven_flash_v2_5"));
        call.resolve(result);
    }

    @PluginMethod
    public void getMinimaxConfig(PluginCall call) {
        SharedPreferences prefs = minimaxPrefs();
        JSObject result = new JSObject();
        result.put("configured", prefs.contains("encrypted_api_key"));
        result.put("voiceId", prefs.getString("voice_id", "male-qn-qingse"));
        result.put("modelId", prefs.getString("model_id", "speech-02-turbo"));
        result.put("region", prefs.getString("region", "cn"));
        call.resolve(result);
    }

    @PluginMethod
    public void getSiliconFlowConfig(PluginCall call) {
        SharedPreferences prefs = siliconflowPrefs();
        JSObject result = new JSObject();
        result.put("configured", prefs.contains("encrypted_api_key"));
        result.put(
            "modelId",
            prefs.getString("stt_model", "FunAudioLLM/SenseVoiceSmall")
        );
        call.resolve(result);
    }

    @Override
    public void handleOnDestroy() {
        discardVoiceNote();
        // Destroying the recognizer is posted to the UI thread. shutdownNow then interrupts the
        // running network job. Queued jobs are dropped without being run, so their calls get no
        // answer.
        getActivity().runOnUiThread(this::destroyRecognizerInternal);
        networkExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    @Override
    public void handleOnPause() {
        // A voice note in progress is discarded whenever the activity pauses, not kept for later.
        discardVoiceNote();
        super.handleOnPause();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("recognition", SpeechRecognizer.isRecognitionAvailable(getContext()));
        result.put("speech", ttsReady);
        call.resolve(result);
    }

    @PluginMethod
    public void listMinimaxVoices(PluginCall call) {
        String apiKey;
        try {
            apiKey = minimaxApiKeyForCall(call);
        } catch (Exception error) {
            call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先填写 MiniMax API Key", null, null);
            return;
        }

        String region = minimaxRegionForCall(call);
        networkExecutor.execute(() -> listMinimaxVoicesNow(region, apiKey, call));
    }

    @Override
    public void load() {
        // TTS is initialised on the UI thread. ttsReady stays false, and isAvailable reports
        // speech unavailable, until that completes.
        getActivity().runOnUiThread(this::initTextToSpeech);
    }

    @PluginMethod
    public void requestMicrophonePermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
        } else {
            // The callback name must match an annotated permission-callback method in this class.
            requestPermissionForAlias("microphone", call, "streamingMicrophonePermissionCallback");
        }
    }

    @PluginMethod
    public void saveElevenLabsConfig(PluginCall call) {
        String incomingApiKey = call.getString("apiKey", "").trim();
        String voiceId = call.getString("voiceId", "").trim();
        String modelId = call.getString("modelId", "eleven_flash_v2_5").trim();
        if (voiceId.isEmpty()) {
            call.reject("请填写 ElevenLabs Voice ID", null, null);
            return;
        }

        try {
            SharedPreferences prefs = elevenPrefs();
            String apiKey = incomingApiKey;
            // A blank apiKey means keep the stored key. It is decrypted and re-encrypted with the
            // new settings. If decryption fails, the catch below rejects the save.
            if (
                apiKey.isEmpty() &&
                prefs.contains("encrypted_api_key")
            ) {
                apiKey = decryptSecret(
                    prefs.getString("encrypted_api_key", "")
                );
            }
            if (apiKey.isEmpty()) {
                call.reject("请填写 ElevenLabs API Key", null, null);
                return;
            }

            // apply() writes asynchronously. The resolve below does not wait for the disk write.
            prefs
                .edit()
                .putString(
                    "encrypted_api_key",
                    encryptSecret(apiKey)
                )
                .putString("voice_id", voiceId)
                .putString(
                    "model_id",
                    modelId.isEmpty()
                        ? "eleven_flash_v2_5"
                        : modelId
                )
                .apply();
            JSObject result = new JSObject();
            result.put("configured", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("无法安全保存 ElevenLabs 密钥", null, error);
        }
    }

    @PluginMethod
    public void saveMinimaxConfig(PluginCall call) {
        String incomingApiKey = call.getString("apiKey", "").trim();
        String voiceId = call.getString("voiceId", "").trim();
        String modelId = call.getString("modelId", "speech-02-turbo").trim();
        String region = normalizeMinimaxRegion(call.getString("region", "cn"));
        if (voiceId.isEmpty()) {
            call.reject("请填写 MiniMax Voice ID", null, null);
            return;
        }

        try {
            SharedPreferences prefs = minimaxPrefs();
            String apiKey = incomingApiKey;
            if (
                apiKey.isEmpty() &&
                prefs.contains("encrypted_api_key")
            ) {
                apiKey = decryptSecret(
                    prefs.getString("encrypted_api_key", "")
                );
            }
            if (apiKey.isEmpty()) {
                call.reject("请填写 MiniMax API Key", null, null);
                return;
            }

            // Saving always clears any stored group_id.
            prefs
                .edit()
                .putString(
                    "encrypted_api_key",
                    encryptSecret(apiKey)
                )
                .remove("group_id")
                .putString("voice_id", voiceId)
                .putString(
                    "model_id",
                    modelId.isEmpty()
                        ? "speech-02-turbo"
                        : modelId
                )
                .putString("region", region)
                .apply();
            JSObject result = new JSObject();
            result.put("configured", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("无法安全保存 MiniMax 密钥", null, error);
        }
    }

    @PluginMethod
    public void saveSiliconFlowConfig(PluginCall call) {
        String incomingApiKey = call.getString("apiKey", "").trim();
        String modelId = call.getString(
            "modelId",
            "FunAudioLLM/SenseVoiceSmall"
        ).trim();
        try {
            SharedPreferences prefs = siliconflowPrefs();
            String apiKey = incomingApiKey;
            if (apiKey.isEmpty() && prefs.contains("encrypted_api_key")) {
                apiKey = decryptSecret(
                    prefs.getString("encrypted_api_key", "")
                );
            }
            if (apiKey.isEmpty()) {
                call.reject("请填写 SiliconFlow API Key", null, null);
                return;
            }

            prefs
                .edit()
                .putString(
                    "encrypted_api_key",
                    encryptSecret(apiKey)
                )
                .putString(
                    "stt_model",
                    modelId.isEmpty()
                        ? "FunAudioLLM/SenseVoiceSmall"
                        : modelId
                )
                .apply();
            JSObject result = new JSObject();
            result.put("configured", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("无法安全保存 SiliconFlow 密钥", null, error);
        }
    }

    @PluginMethod
    public void setCallAudioRoute(PluginCall call) {
        // Defaults to the speaker when the flag is omitted.
        boolean speaker = call.getBoolean("speaker", Boolean.TRUE);
        getActivity().runOnUiThread(
            () -> setCallAudioRouteNow(call, speaker)
        );
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("没有可朗读的文字", null, null);
            return;
        }

        getActivity().runOnUiThread(() -> speakNow(call, text, rate));
    }

    @PluginMethod
    public void speakElevenLabs(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("没有可朗读的英文", null, null);
            return;
        }

        // Cancellation happens before the key and voice checks. A request that is rejected below
        // still stops any ElevenLabs or MiniMax playback already running.
        cancelElevenSpeech("新语音已开始");
        cancelMinimaxSpeech("已切换到 ElevenLabs");
        SharedPreferences prefs = elevenPrefs();
        String apiKey;
        try {
            apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
        } catch (Exception error) {
            call.reject("ElevenLabs 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先在声音设置中保存 ElevenLabs API Key", null, null);
            return;
        }

        // Only the stored voice is used here. Unlike the generate methods, a voiceId in the call
        // is ignored and the value is not trimmed.
        String voiceId = prefs.getString("voice_id", "");
        String modelId = prefs.getString("model_id", "eleven_flash_v2_5");
        if (voiceId.isEmpty()) {
            call.reject("请先填写 ElevenLabs Voice ID", null, null);
            return;
        }

        int generation = elevenGeneration.incrementAndGet();
        // Assigned after the generation is incremented, so this call is paired with the newest
        // number.
        activeElevenCall = call;
        networkExecutor.execute(
            () -> speakElevenLabsNow(call, generation, apiKey, voiceId, modelId, text, rate)
        );
    }

    @PluginMethod
    public void speakMinimax(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("没有可朗读的文字", null, null);
            return;
        }

        SharedPreferences prefs = minimaxPrefs();
        String apiKey;
        try {
            apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
        } catch (Exception error) {
            call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先在声音设置中保存 MiniMax API Key", null, null);
            return;
        }

        String voiceId = prefs.getString("voice_id", "").trim();
        String modelId = prefs.getString("model_id", "speech-02-turbo").trim();
        String region = normalizeMinimaxRegion(prefs.getString("region", "cn"));
        if (voiceId.isEmpty()) {
            call.reject("请先填写 MiniMax Voice ID", null, null);
            return;
        }

        // Unlike speakElevenLabs, validation comes first. A rejected MiniMax request leaves
        // current playback untouched.
        cancelElevenSpeech("已切换到 MiniMax");
        cancelMinimaxSpeech("新语音已开始");
        int generation = minimaxGeneration.incrementAndGet();
        activeMinimaxCall = call;
        networkExecutor.execute(
            () -> speakMinimaxNow(
                call,
                generation,
                apiKey,
                region,
                voiceId,
                modelId,
                text,
                rate
            )
        );
    }

    @PluginMethod
    public void previewMinimaxVoice(PluginCall call) {
        String voiceId = call.getString("voiceId", "").trim();
        String modelId = call.getString("modelId", "speech-02-hd").trim();
        String text = call.getString("text", "这么晚还不睡，是在等我吗？").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (voiceId.isEmpty()) {
            call.reject("请选择一个 MiniMax 音色", null, null);
            return;
        }
        if (text.isEmpty()) {
            call.reject("试听台词不能为空", null, null);
            return;
        }
        // The preview text limit is 160 UTF-16 chars, tighter than the 500 allowed for voice
        // messages.
        if (text.length() > 160) {
            call.reject("试听台词最多 160 个字符", null, null);
            return;
        }

        String apiKey;
        try {
            apiKey = minimaxApiKeyForCall(call);
        } catch (Exception error) {
            call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
            return;
        }
        if (apiKey.isEmpty()) {
            call.reject("请先填写 MiniMax API Key", null, null);
            return;
        }

        String region = minimaxRegionForCall(call);
        cancelElevenSpeech("已切换到 MiniMax");
        cancelMinimaxSpeech("新试听已开始");
        int generation = minimaxGeneration.incrementAndGet();
        activeMinimaxCall = call;
        // The rate is fixed at two decimals with Locale.ROOT, so the separator is always '.'. For
        // example, model "speech-02-hd", voice "v1", text "hi", rate 1.0 gives
        // "speech-02-hd\nv1\nhi\n1.00". Rates 1.0 and 1.004 share an entry. Region and API key are
        // not part of the key, so one cached clip serves every region and key.
        String cacheKey = modelId + "\n" + voiceId + "\n" + text + "\n" + String.format(Locale.ROOT, "%.2f", rate);
        byte[] cachedAudio = minimaxPreviewCache.get(cacheKey);
        if (cachedAudio != null) {
            // A cache hit still goes through the executor, so it is delivered after earlier queued
            // work and under the generation already taken above.
            networkExecutor.execute(
                () -> deliverMinimaxAudio(call, generation, cachedAudio)
            );
            return;
        }

        networkExecutor.execute(
            () -> previewMinimaxVoiceNow(
                call,
                generation,
                apiKey,
                region,
                voiceId,
                modelId,
                text,
                rate,
                cacheKey
            )
        );
    }

    @PluginMethod
    public void startRecognition(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }

        startRecognitionNow(call);
    }

    @PluginMethod
    public void startElevenLabsStreamingRecognition(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "streamingRecognitionPermissionCallback");
            return;
        }

        startElevenLabsStreamingRecognitionNow(call);
    }

    @PluginMethod
    public void stopRecognition(PluginCall call) {
        // While the fallback recognizer is active, stopping goes to its own stop routine instead
        // of the platform recognizer.
        if (usingElevenLabsFallbackAsr) {
            getActivity().runOnUiThread(
                () -> stopElevenLabsFallbackRecognitionNow(call)
            );
            return;
        }
        getActivity().runOnUiThread(() -> stopRecognitionNow(call));
    }

    @PluginMethod
    public void stopElevenLabsStreamingRecognition(PluginCall call) {
        // This resolves immediately on the calling thread, without waiting for the stream to
        // finish closing.
        stopStreamingRecognitionInternal(true);
        call.resolve();
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        getActivity().runOnUiThread(() -> stopSpeakingNow(call));
    }

    @PluginMethod
    public void startVoiceNote(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "voiceNotePermissionResult");
            return;
        }

        getActivity().runOnUiThread(() -> startVoiceNoteNow(call));
    }

    @PluginMethod
    public void stopVoiceNote(PluginCall call) {
        getActivity().runOnUiThread(() -> finishVoiceNoteNow(call));
    }

    @PluginMethod
    public void transcribeSiliconFlowAudio(PluginCall call) {
        String base64 = call.getString("base64", "");
        String mimeType = call.getString("mimeType", "audio/wav");
        // The cap is on base64 characters: 16,777,216 chars decode to at most 12,582,912 bytes of
        // audio.
        if (base64.isEmpty() || base64.length() > 16_777_216) {
            call.reject("录音为空或过大", null, null);
            return;
        }
        // Only WAV from the built-in recorder is accepted. An omitted mimeType defaults to
        // "audio/wav" and passes.
        if (!"audio/wav".equals(mimeType)) {
            call.reject("请使用内置录音的 WAV 格式", null, null);
            return;
        }

        networkExecutor.execute(() -> transcribeSiliconFlowAudioNow(base64, call));
    }
}
