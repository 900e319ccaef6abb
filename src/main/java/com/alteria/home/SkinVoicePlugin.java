package com.alteria.home;
import android.Manifest;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import l5.y_2;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class SkinVoicePlugin extends Plugin {
    // These are the auto-stop thresholds for fallback recording. A chunk counts as loud when its
    // peak sample magnitude is at least ASR_VAD_SPEECH_PEAK. The time values are in milliseconds.
    private static final int ASR_VAD_MIN_SPEECH_MS = 300;
    private static final int ASR_VAD_SPEECH_PEAK = 2000;
    private static final long ASR_VAD_SILENCE_MS = 1400L;
    private static final long ASR_VAD_IDLE_CAP_MS = 8000L;
    private static final long ASR_VAD_MAX_TOTAL_MS = 30000L;
    private static final String ELEVEN_KEY_ALIAS = "skin_elevenlabs_api_key";
    private static final String ELEVEN_MODEL = "model_id";
    private static final String ELEVEN_PREFS = "skin_elevenlabs";
    private static final String ELEVEN_SECRET = "encrypted_api_key";
    private static final String ELEVEN_VOICE = "voice_id";
    private static final String MINIMAX_MODEL = "model_id";
    private static final String MINIMAX_PREFS = "skin_minimax";
    private static final String MINIMAX_REGION = "region";
    private static final String MINIMAX_SECRET = "encrypted_api_key";
    private static final String MINIMAX_VOICE = "voice_id";
    private static final String OFFLINE_ASR_ASSET_DIR = "model";
    private static final String SILICONFLOW_API_BASE = "https://api.siliconflow.cn";
    private static final String SILICONFLOW_DEFAULT_MODEL = "FunAudioLLM/SenseVoiceSmall";
    private static final String SILICONFLOW_MODEL = "stt_model";
    private static final String SILICONFLOW_PREFS = "skin_siliconflow";
    private static final String SILICONFLOW_SECRET = "encrypted_api_key";

	private TextToSpeech tts;
	private SpeechRecognizer recognizer;
	private RecognitionSession activeAsrDiagnostic;
    private volatile boolean ttsReady = false;
    private final Map<String, PluginCall> speechCalls = new ConcurrentHashMap<>();
    private final ArrayList<CallSnapshot> pendingSpeech = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final AtomicInteger elevenGeneration = new AtomicInteger();
    private volatile HttpURLConnection activeElevenConnection;
    private volatile PluginCall activeElevenCall;
    private MediaPlayer elevenPlayer;
    private File elevenTempFile;

    private final AtomicInteger minimaxGeneration = new AtomicInteger();
    private volatile HttpURLConnection activeMinimaxConnection;
    private volatile PluginCall activeMinimaxCall;
    private MediaPlayer minimaxPlayer;
    private File minimaxTempFile;
    private final Map<String, byte[]> minimaxPreviewCache =
        Collections.synchronizedMap(new RecentEntriesMap(16, 0.75F, true));

	// 流式识别状态
    private final AtomicInteger streamingRecognitionGeneration = new AtomicInteger();
    private volatile PluginCall streamingRecognitionStartCall;
    private volatile AudioRecord streamingAudioRecord;
    private volatile Thread streamingAudioThread;
    private volatile y_2 streamingRecognitionSocket;
    private final l5.q_2 streamingClient;
    private AudioManager streamingAudioManager;
    private AcousticEchoCanceler streamingEchoCanceler;
    private NoiseSuppressor streamingNoiseSuppressor;
    private AutomaticGainControl streamingGainControl;
    private ByteArrayOutputStream voiceNotePcm;
    private volatile AudioRecord voiceNoteRecorder;
    private Thread voiceNoteThread;
    private volatile boolean voiceNoteFailed;
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean callSpeakerEnabled = true;
    private boolean communicationAudioMode;

    private final AtomicInteger fallbackAsrGeneration = new AtomicInteger();
    private final Object fallbackAsrLock = new Object();
    private volatile AudioRecord fallbackAsrAudioRecord;
    private volatile Thread fallbackAsrAudioThread;
    private ByteArrayOutputStream fallbackAsrBuffer;
    private volatile boolean usingElevenLabsFallbackAsr = false;
    private volatile boolean fallbackAsrAutoStop = false;
    private volatile boolean fallbackAsrAutoSpeech = false;
    private final AtomicBoolean fallbackAsrAutoFinished = new AtomicBoolean(false);
    private volatile String offlineAsrModelPath;
    private volatile boolean voskNativeBroken = false;

    public SkinVoicePlugin() {
        // 流式识别使用的长连接客户端
        l5.p_2 builder = new l5.p_2();
        builder.x = m5.b_2.b("timeout", 0L, TimeUnit.MILLISECONDS);
        builder.z = m5.b_2.b("interval", 20L, TimeUnit.SECONDS);
        streamingClient = new l5.q_2(builder);
    }

    private boolean beginFallbackAsrRecording(boolean autoStop) {
        // Each start increments the generation and tears down any earlier recorder and thread.
        // Only one fallback recording exists at a time.
        fallbackAsrGeneration.incrementAndGet();
        cleanupFallbackAsrAudio();
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least 6400 bytes, which is two 3200-byte read chunks, or about
            // 200 ms of 16 kHz mono 16-bit audio.
            int bufferSize = Math.max(minBufferSize, 3200 * 2);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // If the recorder fails to initialize, it is released and false is returned before any
            // fallback state changes.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return false;
            }
            // The reader thread writes under the same lock, so the buffer is swapped only while
            // holding it.
            synchronized (fallbackAsrLock) {
                fallbackAsrBuffer = new ByteArrayOutputStream();
            }
            usingElevenLabsFallbackAsr = true;
            fallbackAsrAutoStop = autoStop;
            fallbackAsrAutoSpeech = false;
            fallbackAsrAutoFinished.set(false);
            // The field is set before recording starts and before the thread starts, so the loop's
            // first identity check matches.
            fallbackAsrAudioRecord = recorder;
            recorder.startRecording();
            fallbackAsrAudioThread = new Thread(() -> {
                int streak = 0;
                byte[] buffer = new byte[3200];
                long tStart = System.currentTimeMillis();
                long tLastSound = tStart;
                boolean sawSpeech = false;
                // The loop runs only while this recorder is still the current one.
                // cleanupFallbackAsrAudio nulls the field, which ends the loop even if the
                // interrupt arrives while read is blocked.
                while (recorder == fallbackAsrAudioRecord && !Thread.currentThread().isInterrupted()) {
                    try {
                        int read = recorder.read(buffer, 0, buffer.length);
                        // Empty or negative reads are skipped and the read is retried.
                        if (read <= 0) {
                            continue;
                        }
                        synchronized (fallbackAsrLock) {
                            if (fallbackAsrBuffer != null) {
                                fallbackAsrBuffer.write(buffer, 0, read);
                            }
                        }
                        // Without auto-stop, chunks are only buffered, and recording lasts until
                        // it is stopped from outside.
                        if (!fallbackAsrAutoStop) {
                            continue;
                        }
                        int peak = chunkPeak(buffer, read);
                        long now = System.currentTimeMillis();
                        if (peak >= ASR_VAD_SPEECH_PEAK) {
                            streak++;
                            tLastSound = now;
                            // 每块 3200 字节约为 100 毫秒
                            if (!sawSpeech && (long) streak * 100L >= ASR_VAD_MIN_SPEECH_MS) {
                                sawSpeech = true;
                                fallbackAsrAutoSpeech = true;
                            }
                        } else {
                            streak = 0;
                        }
                        // There are three stop rules. With no speech, stop after 8 s. After
                        // speech, stop at 1.4 s of quiet. In every case, stop at 30 s total.
                        boolean timeout = (!sawSpeech && now - tStart >= ASR_VAD_IDLE_CAP_MS)
                            || (sawSpeech && now - tLastSound >= ASR_VAD_SILENCE_MS)
                            || now - tStart >= ASR_VAD_MAX_TOTAL_MS;
                        // The compare-and-set lets only one finish run per recording, because the
                        // flag is reset at start.
                        if (timeout && fallbackAsrAutoFinished.compareAndSet(false, true)) {
                            finishFallbackAsrAutomatically();
                            break;
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                }
            }, "skin-fallback-asr-audio");
            fallbackAsrAudioThread.start();
            return true;
        } catch (Exception ignored) {
            usingElevenLabsFallbackAsr = false;
            return false;
        }
    }

    private void cancelElevenSpeech(String reason) {
        // Each field is copied to a local and cleared before it is acted on, so a repeated cancel
        // finds nothing left to disconnect or hand the reason to.
        elevenGeneration.incrementAndGet();
        HttpURLConnection connection = activeElevenConnection;
        activeElevenConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
        releaseElevenPlayer();
        PluginCall pending = activeElevenCall;
        activeElevenCall = null;
        if (pending != null) {
            pending.j(reason, null, null);
        }
    }

    private void cancelMinimaxSpeech(String reason) {
        // This follows the same order as cancelElevenSpeech: bump the generation, drop the
        // connection, release the player, then clear the pending call.
        minimaxGeneration.incrementAndGet();
        HttpURLConnection connection = activeMinimaxConnection;
        activeMinimaxConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
        releaseMinimaxPlayer();
        PluginCall pending = activeMinimaxCall;
        activeMinimaxCall = null;
        if (pending != null) {
            pending.j(reason, null, null);
        }
    }

    // 统计录音波峰
    private static int chunkPeak(byte[] buf, int len) {
        int peak = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            // Samples are 16-bit little-endian. For example, the bytes 0x30, 0xF8 give -2000,
            // whose magnitude just reaches ASR_VAD_SPEECH_PEAK. A trailing odd byte is ignored.
            int s = (buf[i] & 0xff) | (buf[i + 1] << 8);
            if (s < 0) {
                s = -s;
            }
            if (s > peak) {
                peak = s;
            }
        }
        return peak;
    }

    private void cleanupFallbackAsrAudio() {
        AudioRecord recorder = fallbackAsrAudioRecord;
        // The field is cleared before stop so the capture loop's identity check fails and the
        // thread exits. The interrupt that follows also wakes it.
        fallbackAsrAudioRecord = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            recorder.release();
        }
        Thread thread = fallbackAsrAudioThread;
        fallbackAsrAudioThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void cleanupStreamingAudio() {
        AudioRecord recorder = streamingAudioRecord;
        // The recorder is detached the same way as in the fallback path. The audio effects are
        // released next, and communication audio mode is left last.
        streamingAudioRecord = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            recorder.release();
        }
        Thread thread = streamingAudioThread;
        streamingAudioThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        if (streamingEchoCanceler != null) {
            streamingEchoCanceler.release();
            streamingEchoCanceler = null;
        }
        if (streamingNoiseSuppressor != null) {
            streamingNoiseSuppressor.release();
            streamingNoiseSuppressor = null;
        }
        if (streamingGainControl != null) {
            streamingGainControl.release();
            streamingGainControl = null;
        }
        leaveCommunicationAudioMode();
    }

    private void configureTts() {
        if (tts == null) {
            return;
        }
        tts.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(callSpeakerEnabled && !communicationAudioMode
                    ? AudioAttributes.USAGE_MEDIA
                    : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        );
        // The language falls back from Simplified Chinese to generic Chinese, then to the device
        // default. The final result is not checked.
        int result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            result = tts.setLanguage(Locale.CHINESE);
        }
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault());
        }
    }

    // 递归复制资产目录
    private void copyAssetDir(String assetPath, File targetDir) throws Exception {
        AssetManager assets = getContext().getAssets();
        String[] children = assets.list(assetPath);
        // A non-empty listing marks a directory. Anything else is opened as a file and written to
        // targetDir itself.
        if (children != null && children.length > 0) {
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new Exception("离线识别模型子目录创建失败：" + targetDir);
            }
            for (String child : children) {
                copyAssetDir(assetPath + "/" + child, new File(targetDir, child));
            }
            return;
        }
        try (InputStream input = assets.open(assetPath); OutputStream output = new FileOutputStream(targetDir)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    // 存储格式：base64(IV) + "." + base64(密文)
    private String decryptSecret(String stored) throws Exception {
        // A missing value, or one without a dot, yields an empty string instead of an exception. A
        // bad IV, key or tag still throws from the cipher.
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        // The limit of 2 splits on the first dot only.
        String[] parts = stored.split("\\.", 2);
        if (parts.length != 2) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first part is the IV, and GCM uses a 128-bit authentication tag.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file. Children are removed first, since a directory
        // must be empty before it can be deleted. Delete results are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void discardVoiceNote() {
        // Capture is stopped before the PCM buffer is dropped.
        stopVoiceNoteCapture();
        voiceNotePcm = null;
    }

}
