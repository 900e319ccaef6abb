package com.alteria.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class SkinVoicePlugin extends Plugin {

    // 3,145,728 bytes is 3 × 1024 × 1024, a 3 MiB cap shared by both remote voice services.
    private static final int MAX_REMOTE_AUDIO_BYTES = 3_145_728;

    private final ArrayList<CallSnapshot> pendingSpeech = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void runElevenLabsVoiceRequest(String voiceId, String apiKey, String text, String modelId, float normalizedRate, com.getcapacitor.a0_2 call) {
        String error = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://api.elevenlabs.io/v1/text-to-speech/" + voiceId + "?output_format=mp3_22050_32");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            connection.setRequestProperty("xi-api-key", apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "audio/mpeg");

            JSONObject body = new JSONObject();
            body.put("text", text);
            // An empty model id falls back to the flash model.
            body.put("model_id", modelId.isEmpty() ? "eleven_flash_v2_5" : modelId);
            JSONObject voiceSettings = new JSONObject();
            voiceSettings.put("stability", 0.45);
            voiceSettings.put("similarity_boost", 0.82);
            voiceSettings.put("style", 0.18);
            voiceSettings.put("use_speaker_boost", true);
            // Speed is clamped to 0.7–1.2. A rate of 1.5 is sent as 1.2, and 0.5 is sent as 0.7.
            voiceSettings.put("speed", Math.max(0.7f, Math.min(normalizedRate, 1.2f)));
            body.put("voice_settings", voiceSettings);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, because non-ASCII text
            // takes several bytes per character. Fixed-length mode must be set before
            // getOutputStream is opened.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                String errorBody = readText(connection.getErrorStream());
                throw new Exception("ElevenLabs 返回 " + statusCode + (errorBody.isEmpty() ? "" : "：" + errorBody));
            }

            byte[] audioBytes;
            try (InputStream input = new BufferedInputStream(connection.getInputStream()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // The size is checked after every chunk, so an oversized stream is dropped
                    // once it passes the 3 MiB cap and is never held in full.
                    if (output.size() > MAX_REMOTE_AUDIO_BYTES) {
                        throw new Exception("生成的语音条过长，请缩短内容");
                    }
                }
                audioBytes = output.toByteArray();
            }
            // A successful status with an empty body still counts as a failure.
            if (audioBytes.length == 0) {
                throw new Exception("ElevenLabs 没有返回音频");
            }
            com.getcapacitor.v_2 result = new com.getcapacitor.v_2();
            result.j("audioDataUrl", "data:audio/mpeg;base64," + Base64.encodeToString(audioBytes, Base64.NO_WRAP));
            result.j("transcript", text);
            // The estimate is one second per 4.2 characters, with a minimum of 1. For example, 21
            // characters gives 5, and 2 characters rounds to 0, which is raised to 1.
            result.g(Math.max(1, Math.round(text.length() / 4.2f)), "estimatedDuration");
            call.l(result);
        } catch (Exception exception) {
            error = friendlyElevenError(exception);
            call.j(error, null, null);
        } finally {
            // The connection is disconnected on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    private void runMinimaxVoiceRequest(String baseUrl, String apiKey, String model, String text, String voiceId, float rate, com.getcapacitor.a0_2 call) {
        String error = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(minimaxApiBase(baseUrl) + "/v1/t2a_v2");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            JSONObject body = new JSONObject();
            body.put("model", model.isEmpty() ? "speech-02-turbo" : model);
            body.put("text", text);
            body.put("stream", false);
            body.put("output_format", "hex");
            JSONObject voiceSetting = new JSONObject();
            voiceSetting.put("voice_id", voiceId);
            // Speed is clamped to 0.5–2.0. A rate of 3.0 is sent as 2.0.
            voiceSetting.put("speed", Math.max(0.5f, Math.min(rate, 2.0f)));
            voiceSetting.put("vol", 1.0);
            voiceSetting.put("pitch", 0);
            body.put("voice_setting", voiceSetting);
            JSONObject audioSetting = new JSONObject();
            audioSetting.put("sample_rate", 32000);
            audioSetting.put("bitrate", 64000);
            audioSetting.put("format", "mp3");
            audioSetting.put("channel", 1);
            body.put("audio_setting", audioSetting);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int statusCode = connection.getResponseCode();
            // On a non-2xx status the error stream is read instead, so the server's message can be
            // included in the exception.
            InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            // The 8 MiB read cap leaves room for hex-encoded audio at the full audio cap. Hex uses
            // two characters per byte, so 3 MiB of audio is 6 MiB of text plus the JSON around it.
            String responseText = readAllText(stream, 8 * 1024 * 1024);
            if (statusCode < 200 || statusCode >= 300) {
                throw new Exception("MiniMax 返回 " + statusCode + (responseText.isEmpty() ? "" : "：" + responseText));
            }

            JSONObject response = new JSONObject(responseText);
            ensureMinimaxSuccess(response);
            JSONObject data = response.optJSONObject("data");
            String hexAudio = data == null ? "" : data.optString("audio", "");
            if (hexAudio.isEmpty()) throw new Exception("MiniMax 没有返回音频");
            byte[] audioBytes = hexToBytes(hexAudio);
            if (audioBytes.length == 0) throw new Exception("MiniMax 没有返回音频");
            // Unlike the streamed ElevenLabs read, this size check runs only after the whole
            // response has been read and decoded.
            if (audioBytes.length > MAX_REMOTE_AUDIO_BYTES) throw new Exception("生成的语音条过长，请缩短内容");

            com.getcapacitor.v_2 result = new com.getcapacitor.v_2();
            result.j("audioDataUrl", "data:audio/mpeg;base64," + Base64.encodeToString(audioBytes, Base64.NO_WRAP));
            result.j("transcript", text);
            result.g(Math.max(1, Math.round(text.length() / 4.2f)), "estimatedDuration");
            call.l(result);
        } catch (Exception exception) {
            error = friendlyMinimaxError(exception);
            call.j(error, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private TextToSpeech tts;
    private SpeechRecognizer recognizer;
    private RecognitionSession activeAsrDiagnostic;
    private volatile boolean usingElevenLabsFallbackAsr;
    private volatile boolean ttsReady = false;
    private boolean communicationAudioMode;
    private boolean callSpeakerEnabled;
    private volatile com.getcapacitor.a0_2 activeElevenCall;
    private volatile com.getcapacitor.a0_2 activeMinimaxCall;

    // Streaming recognition is stopped before the recognizer is destroyed. Every pending,
    // ElevenLabs and MiniMax request is rejected with the same closing message.
    private void releaseSpeechResources() {
        stopStreamingRecognitionInternal(false);
        destroyRecognizer();
        cleanupFallbackAsrAudio();
        usingElevenLabsFallbackAsr = false;
        // This clears every pending post on the main handler, including queued-speech timeouts.
        // Those timeouts can no longer fire after the pending requests are rejected below.
        mainHandler.removeCallbacksAndMessages(null);
        rejectPendingSpeech("语音服务已关闭");
        cancelElevenSpeech("语音服务已关闭");
        cancelMinimaxSpeech("语音服务已关闭");
        // stop comes before shutdown so any current utterance ends first. Nulling tts makes later
        // speakWhenReady calls fail at once instead of queuing.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    private void runMinimaxVoiceList(String baseUrl, String apiKey, com.getcapacitor.a0_2 call) {
        String error = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(minimaxApiBase(baseUrl) + "/v1/get_voice");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] payload = new JSONObject().put("voice_type", "all").toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int statusCode = connection.getResponseCode();
            InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            String responseText = readAllText(stream, 4 * 1024 * 1024);
            if (statusCode < 200 || statusCode >= 300) {
                throw new Exception("MiniMax 返回 " + statusCode + (responseText.isEmpty() ? "" : "：" + responseText));
            }
            JSONObject response = new JSONObject(responseText);
            JSONObject baseResponse = response.optJSONObject("base_resp");
            // An HTTP 2xx can still carry a failure in base_resp. A missing base_resp, or a
            // status_code of 0, counts as success.
            if (baseResponse != null && baseResponse.optInt("status_code", 0) != 0) {
                throw new Exception(baseResponse.optString("status_msg", "MiniMax 返回异常"));
            }

            com.getcapacitor.v_2 result = new com.getcapacitor.v_2();
            // Missing arrays become empty arrays, so the result always has all three keys.
            result.i("systemVoices", response.optJSONArray("system_voice") == null ? new JSONArray() : response.optJSONArray("system_voice"));
            result.i("clonedVoices", response.optJSONArray("voice_cloning") == null ? new JSONArray() : response.optJSONArray("voice_cloning"));
            result.i("designedVoices", response.optJSONArray("voice_generation") == null ? new JSONArray() : response.optJSONArray("voice_generation"));
            call.l(result);
        } catch (Exception exception) {
            error = friendlyMinimaxError(exception);
            call.j(error, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void onTtsInit(int status) {
        ttsReady = status == TextToSpeech.SUCCESS;
        // The engine is configured before the queue is drained so queued requests use those
        // settings. If initialization fails, every queued request is rejected.
        if (ttsReady) {
            configureTts();
            drainPendingSpeech();
            return;
        }
        rejectPendingSpeech("手机系统朗读初始化失败");
    }

    private void initTextToSpeech() {
        tts = new TextToSpeech(getContext(), status -> onTtsInit(status));
        tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
    }

    private void playMinimaxTempFile(com.getcapacitor.a0_2 call, int requestId, File audioFile) {
        playMinimaxFile(call, requestId, audioFile);
    }

    private void onElevenPlaybackComplete(com.getcapacitor.a0_2 call, MediaPlayer player) {
        releaseElevenPlayer();
        // Only the call that is still active gets settled. A call that was cancelled or replaced
        // is not settled a second time. The player is released in either case.
        if (activeElevenCall == call) {
            activeElevenCall = null;
            call.k();
        }
    }

    private boolean onElevenPlaybackError(com.getcapacitor.a0_2 call, MediaPlayer player, int what, int extra) {
        releaseElevenPlayer();
        if (activeElevenCall == call) {
            activeElevenCall = null;
            call.j("ElevenLabs 音频播放失败", null, null);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener for this failure.
        return true;
    }

    private void onMinimaxPlaybackComplete(com.getcapacitor.a0_2 call, MediaPlayer player) {
        releaseMinimaxPlayer();
        if (activeMinimaxCall == call) {
            activeMinimaxCall = null;
            call.k();
        }
    }

    private boolean onMinimaxPlaybackError(com.getcapacitor.a0_2 call, MediaPlayer player, int what, int extra) {
        releaseMinimaxPlayer();
        if (activeMinimaxCall == call) {
            activeMinimaxCall = null;
            call.j("MiniMax 音频播放失败", null, null);
        }
        return true;
    }

    private void previewCachedMinimaxVoice(com.getcapacitor.a0_2 call, int requestId, byte[] audioBytes) {
        playCachedMinimaxPreview(call, requestId, audioBytes);
    }

    private void downloadAndPreviewMinimaxVoice(com.getcapacitor.a0_2 call, int requestId, String previewUrl, String apiKey, String text, String model, String voiceId, float rate, String voiceName) {
        // Previews default to the hd model, while normal speech defaults to turbo.
        downloadAndPlayMinimax(call, requestId, previewUrl, apiKey, text, model.isEmpty() ? "speech-02-hd" : model, voiceId, rate, voiceName);
    }

    private void applyCallAudioRouteNow(com.getcapacitor.a0_2 call, boolean enabled) {
        try {
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager, the route and flag are left unchanged.
            if (audio == null) {
                call.k();
                return;
            }
            // The flag is stored before the mode changes, so it stays updated even if a later
            // AudioManager call throws.
            callSpeakerEnabled = enabled;
            // When enabled, communication mode turns the speakerphone on, and normal mode leaves
            // it off. When disabled, audio goes to the earpiece in communication mode.
            if (enabled) {
                audio.setMode(communicationAudioMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                audio.setSpeakerphoneOn(communicationAudioMode);
            } else {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audio.setSpeakerphoneOn(false);
            }
            call.k();
        } catch (Exception exception) {
            call.j("切换通话音频路由失败", null, null);
        }
    }

    private void timeOutPendingSpeech(CallSnapshot snapshot, com.getcapacitor.a0_2 call) {
        // remove returns false if the request has already left the queue, so a timeout that fires
        // late leaves the call alone and it is settled only once.
        if (pendingSpeech.remove(snapshot)) {
            call.j("系统语音准备超时，请先在朗读设置中试听", null, null);
        }
    }

    private void speakWhenReady(com.getcapacitor.a0_2 call, String text, float speechRate) {
        if (ttsReady && tts != null) {
            speakNow(call, text, speechRate);
            return;
        }
        if (tts == null) {
            call.j("手机系统没有可用的朗读引擎", null, null);
            return;
        }
        // Queue until the engine finishes initializing; give up after six seconds.
        CallSnapshot snapshot = new CallSnapshot(call, text, speechRate);
        pendingSpeech.add(snapshot);
        // If the engine is still not ready after 6000 ms, the queued request is dropped.
        mainHandler.postDelayed(() -> timeOutPendingSpeech(snapshot, call), 6000L);
    }

    private void runElevenLabsSpeech(com.getcapacitor.a0_2 call, int generation, String apiKey, String voiceId, String text, String modelId, float rate) {
        downloadAndPlayElevenLabs(call, generation, apiKey, voiceId, text, modelId, rate);
    }

    private void runMinimaxSpeech(com.getcapacitor.a0_2 call, int generation, String baseUrl, String apiKey, String text, String model, String voiceId, float rate) {
        downloadAndPlayMinimax(call, generation, baseUrl, apiKey, text, model.isEmpty() ? "speech-02-turbo" : model, voiceId, rate, null);
    }

    private void startFallbackRecognitionNow(boolean autoStop, com.getcapacitor.a0_2 call) {
        // Any system recognizer is torn down before fallback recording starts.
        destroyRecognizer();
        if (beginFallbackAsrRecording(autoStop)) {
            emitState("listening");
            call.k();
        } else {
            call.j("麦克风初始化失败", null, null);
        }
    }

    private void startSystemRecognition(boolean continuous, String language, com.getcapacitor.a0_2 call) {
        destroyRecognizer();
        RecognitionSession diagnostic = new RecognitionSession();
        // The diagnostic is made active before the recognizer is created, so failures during setup
        // can still be reported against it.
        activeAsrDiagnostic = diagnostic;
        try {
            // Reading this setting may throw or return nothing. In either case the diagnostic
            // keeps its default service.
            String service = Settings.Secure.getString(getContext().getContentResolver(), "voice_recognition_service");
            if (service != null && !service.isEmpty()) diagnostic.service = service;
        } catch (Exception ignored) {
        }

        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionCallback(this, diagnostic, continuous));

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // Partial results are requested, and at most three candidates are returned per result.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            // The stage is recorded before startListening, so an exception report shows how far
            // startup got.
            diagnostic.stage = "启动请求";
            recognizer.startListening(intent);
            call.k();
        } catch (Exception exception) {
            // The report is taken before destroyRecognizer clears the session.
            String details = diagnostic.diagnosticReport();
            destroyRecognizer();
            call.j("系统识别启动异常（" + exception.getClass().getSimpleName() + "）" + details, null, null);
        }
    }
}
