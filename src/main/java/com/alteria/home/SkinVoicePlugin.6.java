package com.alteria.home;
import android.Manifest;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import l5.y_2;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = @Permission(
        alias = "microphone",
        strings = { Manifest.permission.RECORD_AUDIO }
    )
)
public class SkinVoicePlugin extends Plugin {
    private static final String FALLBACK_ASR_MODEL = "scribe_v2";
    private static final float TTS_EXTREME_RATE = 2.0f;

    private MediaPlayer elevenPlayer;
    private File elevenTempFile;
    private MediaPlayer minimaxPlayer;
    private File minimaxTempFile;
    private TextToSpeech tts;
    private final Map<String, com.getcapacitor.a0_2> speechCalls = new ConcurrentHashMap<>();
    private final ArrayList<CallSnapshot> pendingSpeech = new ArrayList<>();

    private void rejectPendingSpeech(String message) {
        for (CallSnapshot pending : pendingSpeech) {
            // Every queued speech request is rejected with the same message, then the queue is
            // emptied.
            pending.call.j(message, null, null);
        }
        pendingSpeech.clear();
    }

    private String recognitionError(int error) {
        String message;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "录音失败，请检查麦克风是否被其他应用占用";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "没有麦克风权限，请检查 Skin 的录音权限";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "系统语音识别网络不可用";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "系统语音识别服务返回错误";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                // Nothing was understood: no error code is shown to the user.
                return "没有听清";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "系统语音识别服务正在忙";
                break;
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                message = "系统语音识别请求过于频繁，请稍后重试";
                break;
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                message = "系统语音识别服务连接断开";
                break;
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                message = "系统语音识别不支持所选语言";
                break;
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                message = "系统语音识别的所选语言暂不可用";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "系统语音识别客户端启动或运行失败";
                break;
            default:
                message = "系统语音识别失败";
                break;
        }
        return message + "（错误码 " + error + "）";
    }

    private void releaseElevenPlayer() {
        MediaPlayer player = elevenPlayer;
        if (player != null) {
            try {
                // stop() can throw in some player states. release() and the temp-file delete still
                // run.
                player.stop();
            } catch (Exception ignored) {}
            elevenPlayer.release();
            elevenPlayer = null;
        }
        File tempFile = elevenTempFile;
        if (tempFile != null) {
            tempFile.delete();
            elevenTempFile = null;
        }
    }

    private void releaseMinimaxPlayer() {
        MediaPlayer player = minimaxPlayer;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {}
            minimaxPlayer.release();
            minimaxPlayer = null;
        }
        File tempFile = minimaxTempFile;
        if (tempFile != null) {
            tempFile.delete();
            minimaxTempFile = null;
        }
    }

    private String safeMinimaxAudioFileName(String fileName) {
        // Each character outside A–Z, a–z, 0–9, '.', '_' and '-' becomes '_'. For example, "我的
        // voice.mp3" becomes "___voice.mp3". A null or empty name becomes "clone.mp3".
        String safeName = fileName == null ? "clone.mp3" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return safeName.isEmpty() ? "clone.mp3" : safeName;
    }

    private void speakNow(com.getcapacitor.a0_2 call, String text, float rate) {
        String utteranceId = UUID.randomUUID().toString();
        // The call is registered before speak() so the utterance callbacks can find it by id.
        speechCalls.put(utteranceId, call);
        configureTts();
        // The rate is clamped to [0.5, 2.0]. For example, 3.0 becomes 2.0 and 0.2 becomes 0.5.
        tts.setSpeechRate(Math.max(0.5f, Math.min(rate, TTS_EXTREME_RATE)));
        // QUEUE_FLUSH drops whatever is still being spoken.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        if (result == TextToSpeech.ERROR) {
            // A failed speak() produces no utterance callbacks, so the entry is removed here and
            // the call rejected directly.
            speechCalls.remove(utteranceId);
            call.j("手机系统朗读失败，请检查系统文字转语音设置", null, null);
        }
    }

    private void startElevenLabsFallbackRecognition(com.getcapacitor.a0_2 call) {
        boolean autoStop = call.c("autoStop", Boolean.FALSE);
        getActivity().runOnUiThread(new VoiceActionRunnable(this, autoStop, call));
    }

    private void startRecognitionNow(com.getcapacitor.a0_2 call) {
        boolean autoStop = call.c("autoStop", Boolean.FALSE);
        // A saved SiliconFlow key takes precedence over the system recognizer, even when one is
        // available.
        if (hasSiliconFlowKey()) {
            startElevenLabsFallbackRecognition(call);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            if (hasFallbackAsrKey()) {
                startElevenLabsFallbackRecognition(call);
                return;
            }
            call.j("这台设备没有可用的系统语音识别服务，可在朗读设置中保存 SiliconFlow 或 ElevenLabs API Key 启用云端转写", null, null);
            return;
        }
        // Resets the flag so results from the system recognizer are not treated as cloud fallback
        // results.
        usingElevenLabsFallbackAsr = false;
        String language = call.i("language", "zh").trim().toLowerCase(Locale.ROOT);
        // Only "en" selects en-US; every other value falls back to zh-CN.
        String recognitionLocale = "en".equals(language) ? "en-US" : "zh-CN";
        SkinVoicePlugin plugin = this;
        // SpeechRecognizer must be created and driven on the main thread.
        getActivity().runOnUiThread(() -> plugin.startRecognitionNowOnUi(autoStop, recognitionLocale, call));
    }

    private final l5.q_2 streamingClient;
    private volatile AudioRecord streamingAudioRecord;
    private volatile Thread streamingAudioThread;
    private volatile y_2 streamingRecognitionSocket;
    private volatile com.getcapacitor.a0_2 streamingRecognitionStartCall;
    private final AtomicInteger streamingRecognitionGeneration = new AtomicInteger();
    private volatile AudioRecord voiceNoteRecorder;
    private Thread voiceNoteThread;
    private volatile boolean voiceNoteFailed;

    private void startElevenLabsStreamingRecognitionNow(com.getcapacitor.a0_2 call) {
        String token = call.i("token", "").trim();
        String language = call.i("language", "zh").trim().toLowerCase(Locale.ROOT);
        if (!"zh".equals(language) && !"en".equals(language) && !"auto".equals(language)) {
            language = "auto";
        }
        if (token.isEmpty()) {
            call.j("没有取得 ElevenLabs 实时识别凭证", null, null);
            return;
        }

        // Closing any earlier session first also bumps the generation, so callbacks from the old
        // socket or audio pump are ignored before the new session takes its own number.
        stopStreamingRecognitionInternal(false);
        // The listener and the audio pump keep this value. Any later stop or restart increments
        // it, and events carrying an older value no longer match.
        int generation = streamingRecognitionGeneration.incrementAndGet();
        streamingRecognitionStartCall = call;
        // "auto" leaves language_code out of the query. Unknown languages were already folded into
        // "auto" above.
        String languageQuery = "auto".equals(language) ? "" : "&language_code=" + language;
        // The pcm_16000 format here must match the 16 kHz, mono, 16-bit capture in
        // startStreamingAudioCapture.
        String url = "wss://api.elevenlabs.io/v1/speech-to-text/realtime?" +
            "model_id=scribe_v2_realtime" +
            "&audio_format=pcm_16000" +
            languageQuery +
            "&commit_strategy=vad" +
            "&vad_silence_threshold_secs=0.8" +
            "&vad_threshold=0.45" +
            "&min_speech_duration_ms=150" +
            "&min_silence_duration_ms=120" +
            "&filter_background_audio=true" +
            "&token=" + token;
        b2.c_2 requestBuilder = new b2.c_2(3);
        requestBuilder.l(url);
        com.getcapacitor.d_2 request = requestBuilder.g();
        l5.q_2 client = streamingClient;
        SkinVoiceStreamingWebSocketListener listener = new SkinVoiceStreamingWebSocketListener(generation, call, this);
        y5.f socket = new y5.f(o5.d_2.h, request, listener, new Random(), client.z, client.A);
        // A caller-set Sec-WebSocket-Extensions header fails the socket through its listener
        // instead of opening it, because the upgrade below sets that header itself.
        if (((l5.k_2) request.d).a("Sec-WebSocket-Extensions") != null) {
            socket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"));
        } else {
            // Copy the shared client for the upgrade, limited to the protocols a WebSocket may use.
            l5.p_2 builder = new l5.p_2();
            builder.a = client.a;
            builder.b = client.b;
            h4.m_2.N(builder.c, client.c);
            h4.m_2.N(builder.d, client.d);
            builder.f = client.f;
            builder.g = client.g;
            builder.h = client.h;
            builder.i_3 = client.i;
            builder.j = client.j;
            builder.k = client.k;
            builder.l = client.l;
            builder.m = client.m;
            builder.n = client.n;
            builder.o = client.o;
            builder.p = client.p;
            builder.q = client.q;
            builder.r = client.r;
            builder.s = client.s;
            builder.t = client.t;
            builder.u = client.u;
            builder.v = client.v;
            builder.w = client.w;
            builder.x = client.x;
            builder.y = client.y;
            builder.z = client.z;
            builder.A = client.A;
            builder.B = client.B;
            builder.e = new c3.i(16);
            // These checks follow the client builder's rules: h2_prior_knowledge must stand alone,
            // http/1.1 or h2_prior_knowledge must be present, and http/1.0 and null are refused.
            List protocols = y5.f.w;
            ArrayList protocolsCopy = h4.g_2.U(protocols);
            l5.r_2 priorKnowledge = l5.r_2.H2_PRIOR_KNOWLEDGE;
            if (!protocolsCopy.contains(priorKnowledge) && !protocolsCopy.contains(l5.r_2.HTTP_1_1)) {
                throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocolsCopy);
            }
            if (protocolsCopy.contains(priorKnowledge) && protocolsCopy.size() > 1) {
                throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocolsCopy);
            }
            if (protocolsCopy.contains(l5.r_2.HTTP_1_0)) {
                throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocolsCopy);
            }
            if (protocolsCopy.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            }
            protocolsCopy.remove(l5.r_2.SPDY_3);
            // builder.B is kept only when the protocol list is unchanged from the shared client's.
            if (!protocolsCopy.equals(builder.r)) {
                builder.B = null;
            }
            builder.r = Collections.unmodifiableList(protocolsCopy);
            l5.q_2 webSocketClient = new l5.q_2(builder);

            // Upgrade handshake request, queued on the client's dispatcher.
            b2.c_2 upgradeBuilder = request.h();
            upgradeBuilder.i("Upgrade", "websocket");
            upgradeBuilder.i("Connection", "Upgrade");
            upgradeBuilder.i("Sec-WebSocket-Key", socket.f);
            upgradeBuilder.i("Sec-WebSocket-Version", "13");
            upgradeBuilder.i("Sec-WebSocket-Extensions", "permessage-deflate");
            com.getcapacitor.d_2 upgradeRequest = upgradeBuilder.g();
            p5.i httpCall = new p5.i(webSocketClient, upgradeRequest, true);
            socket.g = httpCall;
            x1.d_2 callback = new x1.d_2(socket, upgradeRequest);
            // A call may be enqueued once; a second attempt throws.
            if (!httpCall.f.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            httpCall.g = t5.n_2.a.g();
            x3.s_2 dispatcher = webSocketClient.a;
            p5.f asyncCall = new p5.f(httpCall, callback);
            synchronized (dispatcher) {
                ((ArrayDeque) dispatcher.d).add(asyncCall);
            }
            dispatcher.t();
        }
        // The socket is stored even when it was failed above, so a later stop still closes it.
        streamingRecognitionSocket = socket;
    }

    private void startStreamingAudioCapture(y_2 socket, int generation) throws Exception {
        enterCommunicationAudioMode();
        int sampleRate = 16000;
        int minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // 6400 bytes is 3200 16-bit samples, which is 200 ms at 16 kHz. A device minimum larger
        // than that wins.
        int bufferSize = Math.max(minBuffer, 6400);
        AudioRecord recorder = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        );
        // An uninitialised recorder is released before the throw, so no native handle is left
        // behind.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new Exception("手机麦克风初始化失败");
        }
        enableStreamingAudioEffects(recorder.getAudioSessionId());
        recorder.startRecording();
        // The recorder is published before the pump starts, so cleanupStreamingAudio can reach it
        // as soon as audio flows.
        streamingAudioRecord = recorder;
        streamingAudioThread = new Thread(
            new capture.StreamingAudioPump(this, generation, recorder, socket),
            "skin-scribe-audio"
        );
        streamingAudioThread.start();
    }

    private void stopStreamingRecognitionInternal(boolean notifyEnded) {
        // The generation is bumped before anything is torn down, so late socket or pump events
        // from this session are dropped.
        streamingRecognitionGeneration.incrementAndGet();
        cleanupStreamingAudio();
        y_2 socket = streamingRecognitionSocket;
        streamingRecognitionSocket = null;
        if (socket != null) {
            ((y5.f) socket).b(1000, "user_stop");
        }
        com.getcapacitor.a0_2 call = streamingRecognitionStartCall;
        streamingRecognitionStartCall = null;
        // A start call still pending here never got a result, so it is rejected rather than left
        // hanging.
        if (call != null) {
            call.j("实时识别已停止", null, null);
        }
        emitStreamingState("idle");
        if (notifyEnded) {
            emitStreamingEnded();
        }
    }

    private void stopVoiceNoteCapture() {
        // The field is cleared before stop() so the writer thread sees the recording as ended.
        AudioRecord recorder = voiceNoteRecorder;
        voiceNoteRecorder = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {}
        }

        Thread thread = voiceNoteThread;
        voiceNoteThread = null;
        if (thread != null) {
            try {
                // The wait is at most 1.5 s. A thread still running afterwards marks the note as
                // failed instead of blocking longer.
                thread.join(1500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive()) {
                voiceNoteFailed = true;
            }
        }

        // The recorder is released only after the join, so the writer thread is not reading from a
        // released recorder.
        if (recorder != null) {
            recorder.release();
        }
    }

    @PermissionCallback
    private void streamingMicrophonePermissionCallback(com.getcapacitor.a0_2 call) {
        // Only reports the grant; recording is not started here.
        if (getPermissionState("microphone") == com.getcapacitor.y_2.GRANTED) {
            com.getcapacitor.v_2 result = new com.getcapacitor.v_2();
            result.k("granted", true);
            call.l(result);
            return;
        }
        call.j("需要麦克风权限才能进行流式语音通话", null, null);
    }

    @PermissionCallback
    private void streamingRecognitionPermissionCallback(com.getcapacitor.a0_2 call) {
        if (getPermissionState("microphone") == com.getcapacitor.y_2.GRANTED) {
            // Streaming starts only once the microphone permission is granted.
            startElevenLabsStreamingRecognitionNow(call);
            return;
        }
        call.j("需要麦克风权限才能进行流式语音通话", null, null);
    }

    // Static entry point that forwards to the private listing method.
    public static void runListMinimaxVoices(SkinVoicePlugin plugin, String apiKey, String groupId, com.getcapacitor.a0_2 call) { plugin.listMinimaxVoicesNow(apiKey, groupId, call); }

    private volatile boolean usingElevenLabsFallbackAsr;
    private ByteArrayOutputStream fallbackAsrBuffer;
    private final Object fallbackAsrLock;

    private byte[] takeFallbackAsrBuffer() {
        synchronized (fallbackAsrLock) {
            // With no buffer, an empty array is returned. The buffer is cleared under the lock so
            // the next recording starts empty.
            byte[] data = fallbackAsrBuffer != null ? fallbackAsrBuffer.toByteArray() : new byte[0];
            fallbackAsrBuffer = null;
            return data;
        }
    }

    private String transcribeWithElevenLabs(byte[] pcm, int sampleRate) throws Exception {
        SharedPreferences preferences = elevenPrefs();
        String apiKey = decryptSecret(preferences.getString("encrypted_api_key", ""));
        if (apiKey.isEmpty()) throw new Exception("请先在声音设置中保存 ElevenLabs API Key");
        // The raw PCM is wrapped as WAV before upload, since it is sent as audio.wav.
        byte[] audio = pcmToWav(pcm, sampleRate);
        // The boundary is time-based and must not appear inside the audio bytes.
        String boundary = "----skin-asr-" + System.currentTimeMillis();
        java.net.HttpURLConnection connection = null;
        String transcript;
        try {
            java.net.URL url = new java.net.URL("https://api.elevenlabs.io/v1/speech-to-text");
            connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("xi-api-key", apiKey);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Part order is model_id, then the file, then the closing boundary with its trailing
            // "--".
            try (OutputStream stream = connection.getOutputStream()) {
                writeMultipartField(stream, boundary, "model_id", FALLBACK_ASR_MODEL);
                writeMultipartFile(stream, boundary, "file", "audio.wav", "audio/wav", audio);
                stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A successful body is read up to 200000; an error body is read from the error stream
            // and added to the message.
            String response = status >= 200 && status < 300
                ? readAllText(connection.getInputStream(), 200000)
                : readText(connection.getErrorStream());
            if (status < 200 || status >= 300) {
                throw new Exception("ElevenLabs 返回 " + status + (response.isEmpty() ? "" : "：" + response));
            }
            // A response without "text" yields an empty transcript rather than an error.
            transcript = new JSONObject(response).optString("text", "");
        } finally {
            if (connection != null) connection.disconnect();
        }
        return transcript;
    }

    private SharedPreferences siliconflowPrefs() {
        // MODE_PRIVATE keeps these preferences readable only by this app.
        return getContext().getSharedPreferences("skin_siliconflow", android.content.Context.MODE_PRIVATE);
    }

    private String transcribeWithSiliconFlow(byte[] pcm, int sampleRate) throws Exception {
        return uploadSiliconFlowWav(pcmToWav(pcm, sampleRate));
    }

}
