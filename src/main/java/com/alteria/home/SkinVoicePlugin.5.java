package com.alteria.home;
import android.Manifest;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import streaming.StreamingSocket;
import transport.StreamingSocketConnection;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {@Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})}
)
public class SkinVoicePlugin extends Plugin {
    private final Map<String, PluginCall> speechCalls = new ConcurrentHashMap<>();
    private SpeechRecognizer recognizer;
    private TextToSpeech tts;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger elevenGeneration = new AtomicInteger();
    private final AtomicInteger minimaxGeneration = new AtomicInteger();
    private volatile PluginCall activeElevenCall;
    private MediaPlayer elevenPlayer;
    private File elevenTempFile;
    private volatile PluginCall activeMinimaxCall;
    private MediaPlayer minimaxPlayer;
    private File minimaxTempFile;
    private boolean callSpeakerEnabled;

    private final AtomicInteger streamingRecognitionGeneration = new AtomicInteger();
    private volatile AudioRecord streamingAudioRecord;
    private volatile AudioRecord fallbackAsrAudioRecord;
    private volatile AudioRecord voiceNoteRecorder;
    private ByteArrayOutputStream voiceNotePcm;
    private Thread voiceNoteThread;
    private volatile boolean voiceNoteFailed;
    private RecognitionSession activeAsrDiagnostic;
    private volatile String offlineAsrModelPath;
    private volatile boolean voskNativeBroken;

    private AudioManager streamingAudioManager;
    private int previousAudioMode;
    private boolean communicationAudioMode;

    private void streamAudioChunks(int generation, AudioRecord record, StreamingSocket socket) {
        byte[] buffer = new byte[3200];
        // Streaming stops when the generation is bumped, when streamingAudioRecord is replaced or
        // cleared, or when the thread is interrupted. At the 16000 Hz rate declared in each frame,
        // and assuming 16-bit mono, 3200 bytes is 100 ms of audio.
        while (generation == streamingRecognitionGeneration.get() && streamingAudioRecord == record && !Thread.currentThread().isInterrupted()) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                try {
                    JSONObject frame = new JSONObject();
                    frame.put("message_type", "input_audio_chunk");
                    // Only the bytes actually read are encoded, so a short read does not resend
                    // the tail of an earlier, longer one.
                    frame.put("audio_base_64", Base64.encodeToString(Arrays.copyOf(buffer, read), Base64.NO_WRAP));
                    frame.put("sample_rate", 16000);
                    frame.put("commit", false);
                    // A refused send ends streaming without an error event. Only an exception
                    // emits one.
                    if (!((StreamingSocketConnection) socket).sendText(frame.toString())) break;
                } catch (Exception error) {
                    emitStreamingError("\u9ea6\u514b\u98ce\u97f3\u9891\u53d1\u9001\u5931\u8d25");
                    return;
                }
            } else if (read < 0) {
                emitStreamingError("\u9ea6\u514b\u98ce\u8bfb\u53d6\u5931\u8d25");
                return;
            }
        }
    }

    private void recordVoiceNote(AudioRecord record, ByteArrayOutputStream output) {
        byte[] buffer = new byte[4096];
        try {
            // The cap of 1,920,000 bytes is 60 seconds of 16000 Hz, 16-bit mono audio (16000 × 2 ×
            // 60). The loop also ends as soon as voiceNoteRecorder no longer refers to this
            // record.
            while (voiceNoteRecorder == record && output.size() < 1920000) {
                // Reads are clipped to the room left under the cap, so the buffer never grows past
                // 1,920,000 bytes.
                int read = record.read(buffer, 0, Math.min(buffer.length, 1920000 - output.size()));
                if (read < 0) {
                    // The failure flag is set only while this record is still the current
                    // recorder, so a stale capture thread cannot mark a newer note as failed.
                    if (voiceNoteRecorder == record) voiceNoteFailed = true;
                    break;
                }
                if (read > 0) output.write(buffer, 0, read);
            }
        } catch (Exception error) {
            if (voiceNoteRecorder == record) voiceNoteFailed = true;
        } finally {
            try { record.stop(); } catch (Exception ignored) {}
        }
    }

    private void beginVoiceNote(PluginCall call) {
        // A pending voiceNotePcm also counts as busy. It is still set after capture stops and
        // until finishVoiceNoteCapture takes it.
        if (voiceNoteRecorder != null || voiceNotePcm != null || streamingAudioRecord != null || fallbackAsrAudioRecord != null) {
            call.j("\u9ea6\u514b\u98ce\u6b63\u5728\u4f7f\u7528\uff0c\u8bf7\u5148\u7ed3\u675f\u901a\u8bdd\u6216\u5f55\u97f3", null, null);
            return;
        }
        try {
            // Any speech recognizer is destroyed before the microphone is opened for the note.
            destroyRecognizer();
            int minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4096));
            // The field is assigned before the state check, so it already refers to the record
            // when the catch calls discardVoiceNote.
            voiceNoteRecorder = record;
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new Exception("\u9ea6\u514b\u98ce\u521d\u59cb\u5316\u5931\u8d25");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            voiceNotePcm = output;
            voiceNoteFailed = false;
            record.startRecording();
            voiceNoteThread = new Thread(() -> recordVoiceNote(record, output), "skin-voice-note");
            voiceNoteThread.start();
            call.k();
        } catch (Exception error) {
            discardVoiceNote();
            call.j("\u5f55\u97f3\u6ca1\u80fd\u5f00\u59cb\uff1a" + error.getMessage(), null, null);
        }
    }

    private void finishRecognitionFallback(PluginCall call) {
        finishElevenLabsFallbackRecognition(call, true);
    }

    private void stopRecognizerListening(PluginCall call) {
        SpeechRecognizer recognizer = this.recognizer;
        if (recognizer != null) {
            RecognitionSession session = activeAsrDiagnostic;
            // The session stage is marked before stopListening. The call resolves even when no
            // recognizer exists.
            if (session != null) session.stage = "\u624b\u52a8\u505c\u6b62\u8bf7\u6c42";
            recognizer.stopListening();
        }
        call.k();
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startRecognitionNow(call);
        } else {
            call.j("\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u8fdb\u884c\u8bed\u97f3\u901a\u8bdd", null, null);
        }
    }

    private void stopSpeakingNow(PluginCall call) {
        cancelElevenSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        cancelMinimaxSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        if (tts != null) tts.stop();
        // Every queued speech call is rejected before the map is cleared.
        for (PluginCall pending : speechCalls.values()) pending.j("\u8bed\u97f3\u5df2\u505c\u6b62", null, null);
        speechCalls.clear();
        rejectPendingSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        call.k();
    }

    private synchronized void leaveCommunicationAudioMode() {
        // Calling this twice is harmless. Plugin state is reset even when restoring the previous
        // mode throws.
        if (!communicationAudioMode) return;
        try {
            if (streamingAudioManager != null) streamingAudioManager.setMode(previousAudioMode);
        } catch (Exception ignored) {}
        streamingAudioManager = null;
        previousAudioMode = AudioManager.MODE_NORMAL;
        communicationAudioMode = false;
    }

    private void finishVoiceNoteCapture(PluginCall call) {
        stopVoiceNoteCapture();
        ByteArrayOutputStream output = voiceNotePcm;
        // The buffer is cleared here, so a second finish call is rejected instead of returning the
        // same note again.
        voiceNotePcm = null;
        // A note is rejected if nothing was buffered, it is empty, or the capture thread flagged a
        // read failure.
        if (output == null || output.size() == 0 || voiceNoteFailed) {
            call.j("\u5f55\u97f3\u5df2\u53d6\u6d88\u6216\u6ca1\u6709\u5f55\u5230\u58f0\u97f3", null, null);
            return;
        }
        try {
            byte[] wav = pcmToWav(output.toByteArray(), 16000);
            com.getcapacitor.v_2 settings = new com.getcapacitor.v_2();
            settings.j("base64", Base64.encodeToString(wav, Base64.NO_WRAP));
            settings.j("mimeType", "audio/wav");
            // The duration is bytes / 32000, since 16000 Hz × 2 bytes makes 32000 bytes per
            // second. For example, 96000 bytes gives 3.0.
            settings.f(output.size() / 32000.0);
            call.l(settings);
        } catch (Exception error) {
            call.j("\u5f55\u97f3\u8bfb\u53d6\u5931\u8d25", null, null);
        }
    }

    private void transcribeSiliconFlow(String audioBase64, PluginCall call) {
        try {
            byte[] wav = Base64.decode(audioBase64, Base64.DEFAULT);
            String transcript = uploadSiliconFlowWav(wav).trim();
            if (transcript.isEmpty()) {
                call.j("\u7845\u57fa\u6d41\u52a8\u672a\u8bc6\u522b\u5230\u6587\u5b57\uff0c\u8bf7\u9760\u8fd1\u9ea6\u514b\u98ce\u91cd\u8bd5", null, null);
                return;
            }
            com.getcapacitor.v_2 settings = new com.getcapacitor.v_2();
            settings.j("transcript", transcript);
            settings.j("tone", "");
            settings.j("engine", "siliconflow");
            call.l(settings);
        } catch (Exception error) {
            call.j("\u7845\u57fa\u6d41\u52a8\u8f6c\u5199\u5931\u8d25\uff1a" + error.getMessage(), null, null);
        }
    }

    // Writes the low `length` bytes of value in little-endian order; higher bytes are dropped. For
    // example, leBytes(16000, 4) gives 0x80 0x3E 0x00 0x00.
    private static byte[] leBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) bytes[index] = (byte) ((value >> (index * 8)) & 0xff);
        return bytes;
    }

    // Entry points used by the runnable and media player listener classes.
    public static void runFinishVoiceNote(SkinVoicePlugin plugin, PluginCall call) {
        plugin.finishVoiceNoteCapture(call);
    }

    public static void runStopRecognizerListening(SkinVoicePlugin plugin, PluginCall call) {
        plugin.stopRecognizerListening(call);
    }

    public static void runElevenPlaybackComplete(SkinVoicePlugin plugin, PluginCall call, MediaPlayer player) {
        plugin.onElevenPlaybackComplete(call, player);
    }

    public static boolean runMinimaxPlaybackError(SkinVoicePlugin plugin, PluginCall call, MediaPlayer player, int what, int extra) {
        return plugin.onMinimaxPlaybackError(call, player, what, extra);
    }

    private String minimaxApiBase(String region) {
        return "global".equals(normalizeMinimaxRegion(region)) ? "https://api.minimax.io" : "https://api.minimaxi.com";
    }

    private String minimaxApiKeyForCall(PluginCall call) throws Exception {
        String submitted = call.getString("apiKey", "").trim();
        // A non-blank key sent with the call wins over the stored encrypted key.
        return !submitted.isEmpty() ? submitted : decryptSecret(minimaxPrefs().getString("encrypted_api_key", ""));
    }

    private SharedPreferences minimaxPrefs() {
        return getContext().getSharedPreferences("skin_minimax", android.content.Context.MODE_PRIVATE);
    }

    private String minimaxRegionForCall(PluginCall call) {
        String submitted = call.getString("region", "").trim();
        if (!submitted.isEmpty()) return normalizeMinimaxRegion(submitted);
        return normalizeMinimaxRegion(minimaxPrefs().getString("region", "cn"));
    }

    private String normalizeMinimaxRegion(String region) {
        // Only "global", case-insensitive and trimmed, stays global. Null, blank or any other
        // value maps to "cn".
        return "global".equalsIgnoreCase(region == null ? "" : region.trim()) ? "global" : "cn";
    }

    private boolean offlineAsrAvailable() {
        // A broken native library overrides everything. Otherwise a known model path, or a
        // non-empty "model" asset folder, counts as available.
        if (voskNativeBroken) return false;
        if (offlineAsrModelPath != null) return true;
        // If the asset listing fails, offline recognition is treated as unavailable.
        try { return getContext().getAssets().list("model").length > 0; } catch (Exception error) { return false; }
    }

    // Builds the standard 44-byte header for a mono, 16-bit PCM WAV file, followed by the raw
    // samples.
    private static byte[] pcmToWav(byte[] pcm, int sampleRate) throws Exception {
        int channels = 1;
        int bits = 16;
        int byteRate = sampleRate * channels * bits / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8: 36 header bytes after this field plus the
        // data.
        out.write(leBytes(36 + pcm.length, 4));
        out.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        out.write(leBytes(16, 4));
        out.write(leBytes(1, 2));
        out.write(leBytes(channels, 2));
        out.write(leBytes(sampleRate, 4));
        // The byte rate for 16000 Hz mono 16-bit is 16000 × 1 × 16 / 8 = 32000.
        out.write(leBytes(byteRate, 4));
        // The block align is 2 bytes per sample frame.
        out.write(leBytes(channels * bits / 8, 2));
        out.write(leBytes(bits, 2));
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        out.write(leBytes(pcm.length, 4));
        out.write(pcm);
        return out.toByteArray();
    }

    private void playCachedMinimaxPreview(PluginCall call, int generation, byte[] mp3) {
        File output = null;
        try {
            output = File.createTempFile("skin-minimax-preview-", ".mp3", getContext().getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(mp3); }
            // The file is written off the main thread and handed to the main looper only if this
            // call is still the current MiniMax request. Otherwise it is deleted here.
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, output, 1));
            else output.delete();
        } catch (Exception error) {
            if (output != null) output.delete();
            // A call that has been superseded is not rejected here; only the still-current call
            // is.
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) {
                activeMinimaxCall = null;
                call.j("MiniMax \u672c\u5730\u8bd5\u542c\u7f13\u5b58\u6682\u65f6\u65e0\u6cd5\u64ad\u653e", null, null);
            }
        }
    }

    private void playElevenFile(PluginCall call, int generation, File output) {
        // A stale generation deletes the file and returns without settling the call.
        if (generation != elevenGeneration.get() || activeElevenCall != call) { output.delete(); return; }
        try {
            releaseElevenPlayer();
            elevenTempFile = output;
            elevenPlayer = new MediaPlayer();
            // Media usage applies only when the speaker is enabled and communication mode is off.
            // Every other case plays as voice communication.
            elevenPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(callSpeakerEnabled && !communicationAudioMode ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            elevenPlayer.setDataSource(output.getAbsolutePath());
            elevenPlayer.setOnCompletionListener(new SpeechCompletionListener(0, call, this));
            elevenPlayer.setOnErrorListener(new SpeechErrorListener(0, call, this));
            elevenPlayer.prepare();
            elevenPlayer.start();
        } catch (Exception error) {
            releaseElevenPlayer();
            // The call is rejected only if it is still active, so a newer request is left
            // untouched.
            if (activeElevenCall == call) {
                activeElevenCall = null;
                call.j("ElevenLabs \u97f3\u9891\u64ad\u653e\u5931\u8d25", null, null);
            }
        }
    }

    private void playMinimaxFile(PluginCall call, int generation, File output) {
        if (generation != minimaxGeneration.get() || activeMinimaxCall != call) { output.delete(); return; }
        try {
            releaseMinimaxPlayer();
            minimaxTempFile = output;
            minimaxPlayer = new MediaPlayer();
            minimaxPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(callSpeakerEnabled && !communicationAudioMode ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            minimaxPlayer.setDataSource(output.getAbsolutePath());
            minimaxPlayer.setOnCompletionListener(new SpeechCompletionListener(1, call, this));
            minimaxPlayer.setOnErrorListener(new SpeechErrorListener(1, call, this));
            minimaxPlayer.prepare();
            minimaxPlayer.start();
        } catch (Exception error) {
            releaseMinimaxPlayer();
            if (activeMinimaxCall == call) {
                activeMinimaxCall = null;
                call.j("MiniMax \u97f3\u9891\u64ad\u653e\u5931\u8d25", null, null);
            }
        }
    }

    private JSONObject postMinimaxJson(String urlText, String apiKey, JSONObject body, int readTimeoutMs) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode needs the exact UTF-8 byte count, not the character count.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // Non-2xx responses read the error stream instead. Both are capped at 8 MiB, and a
            // null stream yields "".
            String response = readAllText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(), 8 * 1024 * 1024);
            if (status < 200 || status >= 300) throw new Exception("MiniMax \u8fd4\u56de " + status + (response.isEmpty() ? "" : "\uff1a" + response));
            return new JSONObject(response);
        } finally {
            // The connection is disconnected on every path, including error responses.
            if (connection != null) connection.disconnect();
        }
    }

    private String readAllText(InputStream input, int maxBytes) throws Exception {
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before writing, so an oversized body throws instead of being
                // truncated.
                if (output.size() + read > maxBytes) throw new Exception("MiniMax \u8fd4\u56de\u7684\u97f3\u9891\u8fc7\u5927");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            // The input is closed on every path, including when the size check throws.
            input.close();
        }
    }

    private String readText(InputStream input) {
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while (output.size() < 2048 && (read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            String text = output.toString(StandardCharsets.UTF_8.name()).replaceAll("\\s+", " ").trim();
            input.close();
            // Whitespace runs are collapsed to one space, and the text is cut to 220 characters.
            // Any read error gives "".
            return text.length() > 220 ? text.substring(0, 220) : text;
        } catch (Exception error) {
            try { input.close(); } catch (Exception ignored) {}
            return "";
        }
    }

}
