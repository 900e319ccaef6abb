package com.alteria.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(strings = { android.Manifest.permission.RECORD_AUDIO }, alias = "microphone")
    }
)
public class SkinVoicePlugin extends Plugin {
    private TextToSpeech tts;
    private volatile boolean ttsReady = false;
    private final ArrayList<CallSnapshot> pendingSpeech = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // A single thread means network requests run one at a time, in submission order.
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final AtomicInteger elevenGeneration = new AtomicInteger();
    private final AtomicInteger minimaxGeneration = new AtomicInteger();
    // Synchronized because the network thread writes to it while other threads may read it.
    private final Map<String, byte[]> minimaxPreviewCache = Collections.synchronizedMap(
        new PreviewCacheMap(16, 0.75f, true)
    );
    private volatile PluginCall activeElevenCall;
    private volatile HttpURLConnection activeElevenConnection;
    private volatile PluginCall activeMinimaxCall;
    private volatile HttpURLConnection activeMinimaxConnection;
    private final AtomicInteger fallbackAsrGeneration;
    private volatile boolean usingElevenLabsFallbackAsr;
    private volatile boolean fallbackAsrAutoStop;
    private volatile boolean fallbackAsrAutoSpeech;
    private final AtomicBoolean fallbackAsrAutoFinished;
    private AudioManager streamingAudioManager;
    private int previousAudioMode;
    private boolean communicationAudioMode;
    private boolean callSpeakerEnabled;
    private AcousticEchoCanceler streamingEchoCanceler;
    private NoiseSuppressor streamingNoiseSuppressor;
    private AutomaticGainControl streamingGainControl;

    private SharedPreferences elevenPrefs() {
        return getContext().getSharedPreferences("skin_elevenlabs", Context.MODE_PRIVATE);
    }

    private void downloadAndPlayElevenLabs(
        PluginCall call,
        int generation,
        String apiKey,
        String voiceId,
        String modelId,
        String text,
        float rate
    ) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            URL url = new URL(
                "https://api.elevenlabs.io/v1/text-to-speech/" + voiceId + "/stream?output_format=mp3_22050_32"
            );
            connection = (HttpURLConnection) url.openConnection();
            activeElevenConnection = connection;
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("xi-api-key", apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "audio/mpeg");

            JSONObject body = new JSONObject();
            body.put("text", text);
            body.put("model_id", modelId);
            // language_code is sent for every model except eleven_multilingual_v2.
            if (!"eleven_multilingual_v2".equals(modelId)) body.put("language_code", "en");
            JSONObject settings = new JSONObject();
            settings.put("stability", 0.45);
            settings.put("similarity_boost", 0.82);
            settings.put("style", 0.18);
            settings.put("use_speaker_boost", true);
            // Speed is clamped to 0.7–1.2. For example, rate 1.5 sends 1.2 and rate 0.5 sends 0.7.
            settings.put("speed", Math.max(0.7f, Math.min(rate, 1.2f)));
            body.put("voice_settings", settings);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII text still
            // matches the declared length.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            // The status code is put into the exception message, which friendlyElevenError matches
            // on.
            if (status < 200 || status >= 300) {
                String errorText = readText(connection.getErrorStream());
                throw new Exception("ElevenLabs 返回 " + status + (errorText.isEmpty() ? "" : "：" + errorText));
            }

            file = File.createTempFile("skin-eleven-", ".mp3", getContext().getCacheDir());
            try (
                InputStream input = new BufferedInputStream(connection.getInputStream());
                FileOutputStream output = new FileOutputStream(file)
            ) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // A download that finishes after a newer request, or after the call was replaced or
            // cleared, is discarded. Checking both the generation counter and the call identity
            // catches either kind of supersession.
            if (generation != elevenGeneration.get() || activeElevenCall != call) {
                file.delete();
                return;
            }
            mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, file, 0));
        } catch (Exception error) {
            if (file != null) file.delete();
            // Only the still-current request rejects its call. A stale failure stays silent, so it
            // cannot reject or clear a newer call.
            if (generation == elevenGeneration.get() && activeElevenCall == call) {
                activeElevenCall = null;
                call.j(friendlyElevenError(error), null, null);
            }
        } finally {
            if (connection != null) connection.disconnect();
            // Clear the shared field only if it still points at this connection, so a newer
            // request's connection is never nulled.
            if (activeElevenConnection == connection) activeElevenConnection = null;
        }
    }

    private void downloadAndPlayMinimax(
        PluginCall call,
        int generation,
        String apiKey,
        String region,
        String voiceId,
        String modelId,
        String text,
        float rate,
        String cacheKey
    ) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            URL url = new URL(minimaxApiBase(region) + "/v1/t2a_v2");
            connection = (HttpURLConnection) url.openConnection();
            activeMinimaxConnection = connection;
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject body = new JSONObject();
            body.put("model", modelId);
            body.put("text", text);
            body.put("stream", false);
            body.put("output_format", "hex");
            JSONObject voiceSetting = new JSONObject();
            voiceSetting.put("voice_id", voiceId);
            // MiniMax speed is clamped to 0.5–2.0. For example, rate 3.0 sends 2.0.
            voiceSetting.put("speed", Math.max(0.5f, Math.min(rate, 2.0f)));
            voiceSetting.put("vol", 1.0);
            voiceSetting.put("pitch", 0);
            body.put("voice_setting", voiceSetting);
            JSONObject audioSetting = new JSONObject();
            audioSetting.put("sample_rate", 32000);
            audioSetting.put("bitrate", 128000);
            audioSetting.put("format", "mp3");
            audioSetting.put("channel", 1);
            body.put("audio_setting", audioSetting);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // Response text is read up to 20971520 bytes (20 MiB), covering hex-encoded audio that
            // is twice the size of the clip.
            String responseText = readAllText(
                success ? connection.getInputStream() : connection.getErrorStream(), 20971520
            );
            if (!success) {
                throw new Exception("MiniMax 返回 " + status + (responseText.isEmpty() ? "" : "：" + responseText));
            }

            JSONObject response = new JSONObject(responseText);
            JSONObject base = response.optJSONObject("base_resp");
            // An HTTP 2xx can still carry a failure in base_resp. A missing base_resp or
            // status_code 0 counts as success.
            if (base != null && base.optInt("status_code", 0) != 0) {
                throw new Exception(base.optString("status_msg", "MiniMax 返回异常"));
            }
            JSONObject data = response.optJSONObject("data");
            String audioHex = data == null ? "" : data.optString("audio", "");
            // A success response without audio is treated as an error, so an empty file is never
            // played.
            if (audioHex.isEmpty()) throw new Exception("MiniMax 没有返回音频");
            byte[] audio = hexToBytes(audioHex);
            // Only clips of at most 2 MiB are kept for preview replay.
            if (cacheKey != null && audio.length <= 2097152) minimaxPreviewCache.put(cacheKey, audio);

            file = File.createTempFile("skin-minimax-", ".mp3", getContext().getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(audio);
            }
            // Same stale-result check as the ElevenLabs path: the temp file is removed and nothing
            // is posted.
            if (generation != minimaxGeneration.get() || activeMinimaxCall != call) {
                file.delete();
                return;
            }
            mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, file, 2));
        } catch (Exception error) {
            if (file != null) file.delete();
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) {
                activeMinimaxCall = null;
                call.j(friendlyMinimaxError(error), null, null);
            }
        } finally {
            if (connection != null) connection.disconnect();
            if (activeMinimaxConnection == connection) activeMinimaxConnection = null;
        }
    }

    private void drainPendingSpeech() {
        // Does nothing until the engine reports ready. Queued requests wait in pendingSpeech until
        // then.
        if (!ttsReady || tts == null || pendingSpeech.isEmpty()) return;
        // Copying and clearing before speaking means any snapshot queued while speakNow runs stays
        // in pendingSpeech for a later drain instead of being wiped.
        ArrayList<CallSnapshot> queued = new ArrayList<>(pendingSpeech);
        pendingSpeech.clear();
        for (CallSnapshot snapshot : queued) speakNow(snapshot.call, snapshot.text, snapshot.confidence);
    }

    private void finishElevenLabsFallbackRecognition(PluginCall call, boolean transcribe) {
        if (!usingElevenLabsFallbackAsr) {
            if (call != null) call.k();
            return;
        }
        // The buffer is taken after the flag is cleared and the capture is cleaned up, so no
        // further audio is appended to what gets sent.
        cleanupFallbackAsrAudio();
        usingElevenLabsFallbackAsr = false;
        byte[] audio = takeFallbackAsrBuffer();
        if (call != null) call.k();
        if (!transcribe) {
            emitState("idle");
            return;
        }
        // Nothing worth sending: auto-stop without detected speech, or too little audio.
        if ((fallbackAsrAutoStop && !fallbackAsrAutoSpeech) || audio.length < 9600) {
            emitState("idle");
            JSObject data = new JSObject();
            data.put("text", "");
            notifyListeners("recognitionFinal", data);
            return;
        }
        // The generation is read at dispatch time and handed to the worker along with the audio.
        int generation = fallbackAsrGeneration.get();
        emitState("processing");
        networkExecutor.execute(new androidx.activity.p_2(this, audio, generation));
    }

    private void finishFallbackAsrAutomatically() {
        // Only the first caller after the flag is reset schedules the finish. Later triggers
        // return here.
        if (!fallbackAsrAutoFinished.compareAndSet(false, true)) return;
        getActivity().runOnUiThread(new VoicePluginTask(this, 3));
    }

    private String friendlyElevenError(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        // Matching is by substring, in this order. For example, "ElevenLabs 返回 404：…" maps to the
        // Voice ID message, but any text containing "401" wins first.
        if (message.contains("401")) return "ElevenLabs API Key 无效，或没有 Scribe/临时令牌权限";
        if (message.contains("402") || message.contains("quota")) return "ElevenLabs 额度不足";
        if (message.contains("404")) return "找不到这个 ElevenLabs Voice ID";
        return message.isEmpty() ? "ElevenLabs 语音生成失败" : message;
    }

    private void emitState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("recognitionState", data);
    }

    private void emitStreamingState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        // Streaming events are posted to the main looper so listeners are notified from the main
        // thread regardless of the calling thread.
        mainHandler.post(new VoiceResultRunnable(this, data, 0));
    }

    private void emitStreamingEnded() {
        mainHandler.post(new VoicePluginTask(this, 0));
    }

    private void emitStreamingError(String message) {
        JSObject data = new JSObject();
        data.put("message", message);
        mainHandler.post(new VoiceResultRunnable(this, data, 1));
    }

    private void emitStreamingText(String eventName, String text) {
        JSObject data = new JSObject();
        data.put("text", text);
        mainHandler.post(() -> deliverStreamingText(eventName, data));
    }

    private void emitText(String eventName, Bundle results) {
        ArrayList<String> matches = results.getStringArrayList("results_recognition");
        // No results, or an empty list, emits nothing. Only the top match is sent.
        if (matches == null || matches.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("text", matches.get(0));
        notifyListeners(eventName, data);
    }

    // Each effect has its own try, so one failing to create does not stop the others. create may
    // return null, which leaves that effect off.
    private void enableStreamingAudioEffects(int audioSessionId) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                streamingEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (streamingEchoCanceler != null) streamingEchoCanceler.setEnabled(true);
            }
        } catch (Exception ignored) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                streamingNoiseSuppressor = NoiseSuppressor.create(audioSessionId);
                if (streamingNoiseSuppressor != null) streamingNoiseSuppressor.setEnabled(true);
            }
        } catch (Exception ignored) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                streamingGainControl = AutomaticGainControl.create(audioSessionId);
                if (streamingGainControl != null) streamingGainControl.setEnabled(true);
            }
        } catch (Exception ignored) {}
    }

    // The output is "base64(IV).base64(ciphertext)". The IV chosen at init must be stored with the
    // ciphertext, because decryption needs it. GCM's authentication tag is part of doFinal's
    // output.
    private String encryptSecret(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    // Like the inline check in the download, but the numeric status_code is appended to the
    // message.
    private void ensureMinimaxSuccess(JSONObject payload) throws Exception {
        JSONObject base = payload.optJSONObject("base_resp");
        if (base != null && base.optInt("status_code", 0) != 0) {
            throw new Exception(base.optString("status_msg", "MiniMax 返回异常") + "（" + base.optInt("status_code") + "）");
        }
    }

    // The previous audio mode is saved only on the first entry. Repeated calls would otherwise
    // record MODE_IN_COMMUNICATION as the mode to restore.
    private synchronized void enterCommunicationAudioMode() {
        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            if (!communicationAudioMode) {
                streamingAudioManager = audioManager;
                previousAudioMode = audioManager.getMode();
                communicationAudioMode = true;
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(callSpeakerEnabled);
        } catch (Exception ignored) {}
    }

}
