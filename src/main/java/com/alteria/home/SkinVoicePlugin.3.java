package com.alteria.home;
import android.Manifest;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import streaming.StreamingConnection;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class SkinVoicePlugin extends Plugin {
    private static final String ALIAS = "skin_elevenlabs_api_key";
    private static final String ENCRYPTED_KEY = "encrypted_api_key";
    private static final String ENCRYPTED_SILICONFLOW_KEY = "encrypted_api_key";
    private static final long AUTO_STOP_MIN_SPEECH_MS = 300L;
    private static final long AUTO_STOP_SILENCE_MS = 1400L;
    private static final int DEFAULT_SILENCE_PEAK_LIMIT = 666;
    private static final long NO_SPEECH_TIMEOUT_MS = 8000L;
    private static final long RECORDING_LIMIT_MS = 30000L;
    private final AtomicInteger fallbackAsrGeneration;
    private final Object fallbackAsrLock;
    private volatile AudioRecord fallbackAsrAudioRecord;
    private ByteArrayOutputStream fallbackAsrBuffer;
    private SpeechRecognizer recognizer;
    private volatile boolean fallbackAsrAutoSpeech;
    private volatile boolean fallbackAsrAutoStop;
    private RecognitionSession activeAsrDiagnostic;

    // Checks run in order and the first match wins. The numbered status codes must stay ahead of
    // the broad substring tests below. Codes are matched both as JSON "status_code" fields and
    // inside full-width parentheses. A null message becomes "", which ends at the default text.
    private String friendlyMinimaxError(Exception error) {
        String message = error.getMessage() == null ? "" : error.getMessage();
        String lower = message.toLowerCase(Locale.ROOT);
        if (
            lower.contains("token not match group") ||
            message.contains("\"status_code\":1004") ||
            message.contains("（1004）")
        ) {
            return "MiniMax API Key 与服务区域不匹配；国内 Key 请选择国内版，海外 Key 请选择国际版";
        }
        if (
            message.contains("（2037）") ||
            message.contains("\"status_code\":2037")
        ) {
            return "复刻音频时长需在 10 秒到 5 分钟之间";
        }
        if (
            message.contains("（2038）") ||
            message.contains("\"status_code\":2038")
        ) {
            return "国区声音复刻需要先在 MiniMax 完成个人或企业实名认证";
        }
        if (
            message.contains("（2039）") ||
            message.contains("\"status_code\":2039")
        ) {
            return "这个 Voice ID 已经被使用，请换一个新的 ID";
        }
        if (
            message.contains("（20132）") ||
            message.contains("\"status_code\":20132")
        ) {
            return "复刻音频或 Voice ID 不符合 MiniMax 要求";
        }
        if (
            message.contains("（1008）") ||
            message.contains("\"status_code\":1008")
        ) {
            return "MiniMax 余额不足";
        }
        // This is a plain substring test, so any message containing "401" or "unauthorized" lands
        // here.
        if (message.contains("401") || lower.contains("unauthorized")) {
            return "MiniMax API Key 无效，或服务区域选择不对";
        }
        // Any message mentioning "voice" in any case matches, so this must stay below the coded
        // checks.
        if (message.contains("404") || lower.contains("voice")) {
            return "找不到这个 MiniMax Voice ID，或该音色不属于当前 API Key";
        }
        if (
            message.contains("quota") ||
            message.contains("余额") ||
            message.contains("额度")
        ) {
            return "MiniMax 额度不足";
        }
        return message.isEmpty() ? "MiniMax 语音生成失败" : message;
    }

    public static void relayStreamingText(SkinVoicePlugin plugin, String eventName, String text) {
        plugin.emitStreamingText(eventName, text);
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before any entry can
        // be read.
        keyStore.load(null);

        // An existing key is reused. Generating again under the same alias would replace it, and
        // values encrypted with the old key could no longer be decrypted.
        if (keyStore.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
            return entry.getSecretKey();
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        // The key is AES in GCM mode with no padding, usable for both encryption and decryption.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build();

        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    public static void relayText(SkinVoicePlugin plugin, String eventName, Bundle results) {
        plugin.emitText(eventName, results);
    }

    // This only checks that a non-empty stored value exists and never decrypts it. Any failure
    // reading preferences counts as no key.
    private boolean hasElevenLabsKey() {
        try {
            SharedPreferences prefs = elevenPrefs();
            return !prefs.getString(ENCRYPTED_KEY, "").isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    private boolean hasSiliconFlowKey() {
        try {
            SharedPreferences prefs = siliconflowPrefs();
            return !prefs.getString(ENCRYPTED_SILICONFLOW_KEY, "").isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    // Fallback recognition is usable with either cloud key or with offline recognition.
    private boolean hasFallbackAsrKey() {
        return hasElevenLabsKey() || hasSiliconFlowKey() || offlineAsrAvailable();
    }

    // A null or blank input gives an empty array. Surrounding whitespace is trimmed, and upper- or
    // lower-case digits are accepted. An odd length or a non-hex character throws. For example,
    // "1aF0" becomes {0x1A, (byte) 0xF0}.
    private byte[] hexToBytes(String hex) throws Exception {
        String normalized = hex == null ? "" : hex.trim();
        if ((normalized.length() & 1) != 0) {
            throw new Exception("MiniMax 返回了无效音频");
        }
        byte[] bytes = new byte[normalized.length() / 2];
        for (int index = 0; index < normalized.length(); index += 2) {
            int high = Character.digit(normalized.charAt(index), 16);
            int low = Character.digit(normalized.charAt(index + 1), 16);
            if (high < 0 || low < 0) {
                throw new Exception("MiniMax 返回了无效音频");
            }
            bytes[index / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    public static void recordFallbackAsr(SkinVoicePlugin plugin, AudioRecord audioRecord) {
        plugin.runFallbackAsrRecording(audioRecord);
    }

    public static boolean canUseFallbackAsr(SkinVoicePlugin plugin) {
        return plugin.hasFallbackAsrKey();
    }

    // Walks the cause chain until it reaches null. Any native-library link or class-initialisation
    // failure at any depth counts as a load failure.
    private static boolean isNativeVoiceLoadFailure(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (
                current instanceof UnsatisfiedLinkError ||
                current instanceof ExceptionInInitializerError ||
                current instanceof NoClassDefFoundError
            ) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    public static String describeRecognitionError(SkinVoicePlugin plugin, int errorCode) {
        return plugin.recognitionError(errorCode);
    }

    public static void captureStreamingAudio(SkinVoicePlugin plugin, StreamingConnection connection, int sampleRate) {
        try {
            plugin.startStreamingAudioCapture(connection, sampleRate);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public static void cancelFallbackRecognition(SkinVoicePlugin plugin, PluginCall call) {
        plugin.cancelFallbackRecognitionNow(call);
    }

    // Captures until the field no longer points at this AudioRecord or the thread is interrupted.
    // Replacing or clearing fallbackAsrAudioRecord therefore ends the loop after the current read.
    // A read that throws ends it silently. A zero count reads again, and a negative count (an
    // error code) breaks out. The 3200-byte buffer is 100 ms of audio at 32 bytes per millisecond.
    private void runFallbackAsrRecording(AudioRecord audioRecord) {
        byte[] buffer = new byte[3200];
        int noiseFloor = Integer.MAX_VALUE;
        long elapsedMs = 0L;
        long speechMs = 0L;
        long trailingSilenceMs = 0L;
        boolean speechDetected = false;

        while (fallbackAsrAudioRecord == audioRecord && !Thread.currentThread().isInterrupted()) {
            int count;
            try {
                count = audioRecord.read(buffer, 0, buffer.length);
            } catch (Exception error) {
                return;
            }
            if (count > 0) {
                // Buffer writes share fallbackAsrLock with whoever swaps the buffer. With a null
                // buffer the chunk is read and dropped, but peak tracking still runs.
                synchronized (fallbackAsrLock) {
                    if (fallbackAsrBuffer != null) {
                        fallbackAsrBuffer.write(buffer, 0, count);
                    }
                }
                int peak = chunkPeak(buffer, count);
                // The noise floor is the quietest chunk peak seen so far and can only fall. The
                // threshold is max(666, min(4 * floor, 6000)). For example, a floor of 200 gives
                // 800, a floor of 100 gives 400 raised to 666, and a floor of 2000 is capped at
                // 6000.
                noiseFloor = Math.min(noiseFloor, peak);
                int speechThreshold = Math.max(
                    DEFAULT_SILENCE_PEAK_LIMIT,
                    Math.min(noiseFloor * 4, 6000)
                );
                // Timing and auto stop apply only in auto-stop mode. Otherwise chunks keep
                // buffering and this loop sets no time limit.
                if (fallbackAsrAutoStop) {
                    // 16 kHz mono 16-bit PCM: 32 bytes per millisecond
                    long frameMs = count / 32L;
                    elapsedMs += frameMs;
                    // A loud chunk resets trailing silence. Stopping needs at least 300 ms of loud
                    // audio in total, then 1400 ms of unbroken quiet. With 100 ms chunks that
                    // means 3 loud chunks, then 14 quiet ones.
                    if (peak >= speechThreshold) {
                        speechDetected = true;
                        fallbackAsrAutoSpeech = true;
                        speechMs += frameMs;
                        trailingSilenceMs = 0L;
                    } else if (speechDetected) {
                        trailingSilenceMs += frameMs;
                        if (
                            speechMs >= AUTO_STOP_MIN_SPEECH_MS &&
                            trailingSilenceMs >= AUTO_STOP_SILENCE_MS
                        ) {
                            finishFallbackAsrAutomatically();
                            return;
                        }
                    }
                    // This runs after the silence check. 30 s of counted audio always ends the
                    // session, and 8 s without any chunk over the threshold also ends it.
                    if (elapsedMs >= RECORDING_LIMIT_MS || (!speechDetected && elapsedMs >= NO_SPEECH_TIMEOUT_MS)) {
                        finishFallbackAsrAutomatically();
                        return;
                    }
                }
                continue;
            }
            if (count < 0) {
                break;
            }
        }
    }

    // Manual cancel passes the pending call with false. Auto stop passes null with true, because
    // no request is waiting then.
    private void cancelFallbackRecognitionNow(PluginCall call) {
        finishElevenLabsFallbackRecognition(call, false);
    }

    // The stage label is set before cancel so the diagnostic shows the cancellation. Destroy, the
    // idle state and resolve run even with no recognizer, so a repeated cancel still resolves.
    private void cancelRecognitionNow(PluginCall call) {
        SpeechRecognizer recognizer = this.recognizer;
        if (recognizer != null) {
            RecognitionSession activeAsrDiagnostic = this.activeAsrDiagnostic;
            if (activeAsrDiagnostic != null) {
                activeAsrDiagnostic.stage = "取消请求";
            }
            recognizer.cancel();
        }
        destroyRecognizer();
        emitState("idle");
        call.resolve();
    }

    // Provider order is SiliconFlow, then ElevenLabs, then Vosk. All three get 16000 Hz, which
    // matches the 32-bytes-per-millisecond timing in the capture loop.
    private void completeFallbackRecognition(byte[] pcm, int attempt) {
        try {
            String result;
            if (hasSiliconFlowKey()) {
                result = transcribeWithSiliconFlow(pcm, 16000);
            } else if (hasElevenLabsKey()) {
                result = transcribeWithElevenLabs(pcm, 16000);
            } else {
                result = transcribeWithVosk(pcm, 16000);
            }
            // The generation is compared only after the slow transcription returns. A result from
            // a superseded or cancelled session is dropped without any event.
            if (attempt != fallbackAsrGeneration.get()) {
                return;
            }
            emitState("idle");
            JSObject event = new JSObject();
            event.put("text", result);
            notifyListeners("recognitionFinal", event);
        } catch (Throwable error) {
            if (attempt != fallbackAsrGeneration.get()) return;
            emitState("idle");
            JSObject event = new JSObject();
            event.put(
                "message",
                error instanceof Exception
                    ? friendlyElevenError((Exception) error)
                    : "离线语音在这台手机上不可用，聊天不受影响"
            );
            notifyListeners("recognitionError", event);
        }
    }

    private void autoStopFallbackRecognition() {
        finishElevenLabsFallbackRecognition(null, true);
    }

    // The audio is uploaded first to get the file_id. Preview fields are sent only with non-empty
    // preview text, and the model defaults when none is given. A null previewText or previewModel
    // throws inside the try and becomes a rejection.
    private void cloneMinimaxVoiceNow(
        String apiKey,
        String region,
        String fileName,
        byte[] audioBytes,
        String voiceId,
        boolean needNoiseReduction,
        boolean needVolumeNormalization,
        String previewText,
        String previewModel,
        PluginCall call
    ) {
        try {
            long fileId = uploadMinimaxCloneAudio(apiKey, region, fileName, audioBytes);
            JSONObject body = new JSONObject()
                .put("file_id", fileId)
                .put("voice_id", voiceId)
                .put("need_noise_reduction", needNoiseReduction)
                .put("need_volume_normalization", needVolumeNormalization);
            if (!previewText.isEmpty()) {
                body
                    .put("text", previewText)
                    .put("model", previewModel.isEmpty() ? "speech-2.8-hd" : previewModel)
                    .put("language_boost", "auto");
            }

            JSONObject response = postMinimaxJson(
                minimaxApiBase(region) + "/v1/voice_clone",
                apiKey,
                body,
                90000
            );
            ensureMinimaxSuccess(response);

            JSObject event = new JSObject();
            event.put("voiceId", voiceId);
            // Empty when the response has no demo_audio.
            event.put("previewUrl", response.optString("demo_audio", ""));
            call.resolve(event);
        } catch (Exception error) {
            call.reject(friendlyMinimaxError(error), null, (Exception) null);
        }
    }

    private void createElevenLabsAsrTokenNow(String apiKey, PluginCall call) {
        int timeout = 12000;
        int readTimeout = 15000;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://api.elevenlabs.io/v1/single-use-token/realtime_scribe").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            // A zero fixed length sends the POST with an empty body. Closing the output stream
            // commits the request.
            connection.setFixedLengthStreamingMode(0);
            connection.setRequestProperty("xi-api-key", apiKey);
            connection.setRequestProperty("Accept", "application/json");
            connection.getOutputStream().close();

            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, and their body is appended to the
            // status in the thrown message.
            String response = readText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                String suffix = response.isEmpty() ? "" : "：" + response;
                throw new Exception("ElevenLabs 返回 " + status + suffix);
            }

            String token = new JSONObject(response).optString("token", "");
            if (token.isEmpty()) {
                throw new Exception("ElevenLabs 没有返回临时识别凭证");
            }
            JSObject event = new JSObject();
            event.put("token", token);
            call.resolve(event);
        } catch (Exception error) {
            call.reject(friendlyElevenError(error), null, (Exception) null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Same token flow as recognition. voiceId and modelId are echoed back unchanged with the
    // token.
    private void createElevenLabsTtsTokenNow(
        String apiKey,
        String voiceId,
        String modelId,
        PluginCall call
    ) {
        int timeout = 12000;
        int readTimeout = 15000;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://api.elevenlabs.io/v1/single-use-token/tts_websocket").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(0);
            connection.setRequestProperty("xi-api-key", apiKey);
            connection.setRequestProperty("Accept", "application/json");
            connection.getOutputStream().close();

            int status = connection.getResponseCode();
            String response = readText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                String suffix = response.isEmpty() ? "" : "：" + response;
                throw new Exception("ElevenLabs 返回 " + status + suffix);
            }

            String token = new JSONObject(response).optString("token", "");
            if (token.isEmpty()) {
                throw new Exception("ElevenLabs 没有返回临时语音凭证");
            }
            JSObject event = new JSObject();
            event.put("token", token);
            event.put("voiceId", voiceId);
            event.put("modelId", modelId);
            call.resolve(event);
        } catch (Exception error) {
            call.reject(friendlyElevenError(error), null, (Exception) null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void cancelVoiceNoteNow(PluginCall call) {
        discardVoiceNote();
        call.resolve();
    }

    private void designMinimaxVoiceNow(
        String region,
        String apiKey,
        String prompt,
        String previewText,
        String voiceId,
        PluginCall call
    ) {
        int timeout = 12000;
        int readTimeout = 60000;
        // 12582912 bytes is 12 MiB, the cap passed for reading the response. The audio arrives as
        // hex at two characters per byte, so a body of that size holds at most about 6 MiB of
        // audio.
        int maxDesignBytes = 12582912;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(minimaxApiBase(region) + "/v1/voice_design").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject payload = new JSONObject()
                .put("prompt", prompt)
                .put("preview_text", previewText);
            // An empty voiceId leaves the field out entirely.
            if (!voiceId.isEmpty()) {
                payload.put("voice_id", voiceId);
            }

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count. Chinese characters take
            // 3 bytes each, so using String.length would truncate the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            String response = readAllText(
                status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
                maxDesignBytes
            );
            if (status < 200 || status >= 300) {
                String suffix = response.isEmpty() ? "" : "：" + response;
                throw new Exception("MiniMax 返回 " + status + suffix);
            }

            JSONObject result = new JSONObject(response);
            // A 2xx body still goes through ensureMinimaxSuccess before its fields are read.
            ensureMinimaxSuccess(result);
            String createdVoiceId = result.optString("voice_id", "").trim();
            String hexAudio = result.optString("trial_audio", "").trim();
            if (createdVoiceId.isEmpty()) {
                throw new Exception("MiniMax 没有返回新音色 ID");
            }
            if (hexAudio.isEmpty()) {
                throw new Exception("MiniMax 没有返回试听音频");
            }

            byte[] audioBytes = hexToBytes(hexAudio);
            // 4194304 bytes is 4 MiB, checked on the decoded audio. Base64 then grows it by 4/3,
            // so 4 MiB becomes about 5.6 million characters in the data URL.
            if (audioBytes.length > 4194304) {
                throw new Exception("MiniMax 试听音频超过 4MB");
            }
            JSObject event = new JSObject();
            event.put("voiceId", createdVoiceId);
            event.put(
                "audioDataUrl",
                "data:audio/mpeg;base64," +
                Base64.encodeToString(audioBytes, Base64.NO_WRAP)
            );
            call.resolve(event);
        } catch (Exception error) {
            call.reject(friendlyMinimaxError(error), null, (Exception) null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void downloadAndPlayElevenLabsNow(
        PluginCall call,
        int token,
        File temporaryFile
    ) {
        playElevenFile(call, token, temporaryFile);
    }

    private void downloadAndPlayMinimaxNow(
        PluginCall call,
        int token,
        File temporaryFile
    ) {
        playMinimaxFile(call, token, temporaryFile);
    }

    private void notifyStreamingEnded() {
        notifyListeners("streamingRecognitionEnded", new JSObject());
    }

    private void notifyStreamingError(JSObject data) {
        notifyListeners("streamingRecognitionError", data);
    }

    private void notifyStreamingState(JSObject data) {
        notifyListeners("streamingRecognitionState", data);
    }

    private void notifyStreamingText(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }
}
