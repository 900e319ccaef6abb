package com.alteria.home;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class SkinVoicePlugin extends Plugin {
    // Voice-activity thresholds for the recorder thread started by beginFallbackAsrRecording. A
    // 3200-byte chunk is about 100 ms, so 300 ms of speech means three consecutive chunks whose
    // peak reaches 2000, out of a 16-bit maximum of 32767.
    private static final int ASR_VAD_MIN_SPEECH_MS = 300;
    private static final int ASR_VAD_SPEECH_PEAK = 2000;
    // Once speech was seen, 1400 ms without a loud chunk ends the take. Without any speech the
    // take ends after 8000 ms, and every take ends at 30000 ms.
    private static final long ASR_VAD_SILENCE_MS = 1400L;
    private static final long ASR_VAD_IDLE_CAP_MS = 8000L;
    private static final long ASR_VAD_MAX_TOTAL_MS = 30000L;
    // Preference file and key names for the three providers. Several methods below read and write
    // the same names as string literals rather than through these constants, so the two must stay
    // equal.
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
    // Asset directory holding the offline recognition model. unpackOfflineAsrModel copies it under
    // the same name into the app's files directory.
    private static final String OFFLINE_ASR_ASSET_DIR = "model";
    private static final String SILICONFLOW_API_BASE = "https://api.siliconflow.cn";
    private static final String SILICONFLOW_DEFAULT_MODEL = "FunAudioLLM/SenseVoiceSmall";
    private static final String SILICONFLOW_MODEL = "stt_model";
    private static final String SILICONFLOW_PREFS = "skin_siliconflow";
    private static final String SILICONFLOW_SECRET = "encrypted_api_key";
    // Keystore alias of the one AES key that encrypts the stored API keys of ElevenLabs, MiniMax
    // and SiliconFlow alike. encryptSecret and decryptSecret both go through getOrCreateSecretKey
    // with this alias.
    private static final String ALIAS = "skin_elevenlabs_api_key";
    private static final String ENCRYPTED_KEY = "encrypted_api_key";
    private static final String ENCRYPTED_SILICONFLOW_KEY = "encrypted_api_key";
    // Thresholds for the adaptive detector in runFallbackAsrRecording. At least 300 ms of loud
    // audio in total, followed by 1400 ms of quiet, stops the take; 8000 ms with no speech, or
    // 30000 ms overall, stops it regardless.
    private static final long AUTO_STOP_MIN_SPEECH_MS = 300L;
    private static final long AUTO_STOP_SILENCE_MS = 1400L;
    // Lowest speech threshold that runFallbackAsrRecording will use, however quiet the measured
    // noise floor is.
    private static final int DEFAULT_SILENCE_PEAK_LIMIT = 666;
    private static final long NO_SPEECH_TIMEOUT_MS = 8000L;
    private static final long RECORDING_LIMIT_MS = 30000L;
    // 3 MiB (3 × 1024 × 1024 bytes) cap on the decoded MP3 of a generated voice message. It is
    // enforced while streaming ElevenLabs audio and after hex-decoding MiniMax audio.
    private static final int MAX_REMOTE_AUDIO_BYTES = 3_145_728;
    // Model id sent in the model_id form field of the ElevenLabs batch transcription in
    // transcribeWithElevenLabs.
    private static final String FALLBACK_ASR_MODEL = "scribe_v2";
    // Upper bound for the system engine's speech rate in speakNow; the lower bound there is 0.5.
    private static final float TTS_EXTREME_RATE = 2.0f;

	// Created on the UI thread by initTextToSpeech and shut down in releaseSpeechResources. It is
	// usable only after onTtsInit has set ttsReady.
	private TextToSpeech tts;
	private SpeechRecognizer recognizer;
	// Diagnostic record of the current platform recognition session. Its stage field is updated on
	// start, manual stop and cancel, so error reports can say where the session was.
	private RecognitionSession activeAsrDiagnostic;
    private volatile boolean ttsReady = false;
    // Maps each utterance id from speakNow to the call waiting for it. Entries leave through
    // takeSpeechCall, through speakNow when speak fails, or all at once in stopSpeakingNow.
    private final Map<String, PluginCall> speechCalls = new ConcurrentHashMap<>();
    // Speak requests that arrived before the engine finished initializing. The list is
    // unsynchronized; speakWhenReady, timeOutPendingSpeech, stopSpeakingNow and
    // releaseSpeechResources touch it from the main thread.
    private final ArrayList<CallSnapshot> pendingSpeech = new ArrayList<>();
    // Main-looper handler for playback, streaming events and pending-speech timeouts.
    // releaseSpeechResources removes every queued callback from it.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One worker thread runs all HTTP work in order. A long request, such as a voice clone with
    // its 90-second read timeout, therefore delays every later network call, including playback
    // downloads.
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    // Incremented by every ElevenLabs start and cancel. A download captures the value when it
    // begins; if the value has changed by the time the audio is ready, the download drops its
    // result instead of playing it.
    private final AtomicInteger elevenGeneration = new AtomicInteger();
    // Connection of the running ElevenLabs download. It is held so cancelElevenSpeech can
    // disconnect it from another thread and unblock the read.
    private volatile HttpURLConnection activeElevenConnection;
    // The single call awaiting ElevenLabs playback. Completion, error and cancel each check that
    // it is still set and clear it; whichever does so is what settles the call.
    private volatile PluginCall activeElevenCall;
    // Player and the temp MP3 it plays. releaseElevenPlayer stops and releases the player and
    // deletes the file.
    private MediaPlayer elevenPlayer;
    private File elevenTempFile;

    // MiniMax counterparts of the ElevenLabs generation, connection, call, player and temp-file
    // fields, with the same cancel and settle rules.
    private final AtomicInteger minimaxGeneration = new AtomicInteger();
    private volatile HttpURLConnection activeMinimaxConnection;
    private volatile PluginCall activeMinimaxCall;
    private MediaPlayer minimaxPlayer;
    private File minimaxTempFile;
    // Preview audio keyed by model, voice, text and rate. downloadAndPlayMinimax fills it and
    // previewMinimaxVoice reads it. synchronizedMap is used because the executor thread writes
    // while plugin-method threads read. clearMinimaxConfig empties it.
    private final Map<String, byte[]> minimaxPreviewCache =
        Collections.synchronizedMap(new RecentEntriesMap(16, 0.75F, true));

	// 流式识别状态
    private final AtomicInteger streamingRecognitionGeneration = new AtomicInteger();
    // Call that started the current streaming session. It stays pending here rather than being
    // resolved at start, and stopStreamingRecognitionInternal rejects it if it is still set.
    private volatile PluginCall streamingRecognitionStartCall;
    // Recorder and pump thread of the streaming session. streamAudioChunks keeps reading only
    // while this field still holds its own recorder.
    private volatile AudioRecord streamingAudioRecord;
    private volatile Thread streamingAudioThread;
    // Stored as soon as the socket is created, so a later stop can close it even before it opens.
    private volatile WebSocket streamingRecognitionSocket;
    // Built once in the constructor and reused for every streaming WebSocket.
    private final OkHttpClient streamingClient;
    // AudioManager whose mode was changed by enterCommunicationAudioMode.
    // leaveCommunicationAudioMode restores previousAudioMode on it.
    private AudioManager streamingAudioManager;
    // Audio effects attached to the streaming recorder's session; cleanupStreamingAudio releases
    // each one.
    private AcousticEchoCanceler streamingEchoCanceler;
    private NoiseSuppressor streamingNoiseSuppressor;
    private AutomaticGainControl streamingGainControl;
    // PCM buffer of the voice note in progress. It doubles as a busy marker: beginVoiceNote
    // refuses to start while it is non-null.
    private ByteArrayOutputStream voiceNotePcm;
    // Recorder of the voice note. recordVoiceNote loops only while this field still holds its own
    // recorder, so clearing the field ends the capture.
    private volatile AudioRecord voiceNoteRecorder;
    private Thread voiceNoteThread;
    // Set when a read fails or when the capture thread does not stop within its join timeout.
    // finishVoiceNoteCapture then rejects instead of returning partial audio.
    private volatile boolean voiceNoteFailed;
    // Audio mode saved on entering communication mode and restored on leaving it.
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    // Whether call audio should use the loudspeaker. applyCallAudioRouteNow sets it; configureTts,
    // the players and enterCommunicationAudioMode read it.
    private boolean callSpeakerEnabled = true;
    // True between enterCommunicationAudioMode and leaveCommunicationAudioMode. Both methods are
    // synchronized on the plugin, so the saved mode and this flag change together.
    private boolean communicationAudioMode;

    // Bumped when a fallback recording starts and when recognition is cancelled.
    // completeFallbackRecognition discards a transcript whose captured value no longer matches.
    private final AtomicInteger fallbackAsrGeneration = new AtomicInteger();
    // Guards fallbackAsrBuffer, which the recorder thread appends to while the UI thread takes it.
    private final Object fallbackAsrLock = new Object();
    private volatile AudioRecord fallbackAsrAudioRecord;
    private volatile Thread fallbackAsrAudioThread;
    private ByteArrayOutputStream fallbackAsrBuffer;
    // True while a fallback recording is running. stopRecognition and cancelRecognition check it
    // to choose between the fallback path and the platform recognizer.
    private volatile boolean usingElevenLabsFallbackAsr = false;
    // Auto-stop settings of the current take. The first says whether voice activity may end the
    // take; the second records whether speech was detected, which decides whether the take is
    // worth transcribing.
    private volatile boolean fallbackAsrAutoStop = false;
    private volatile boolean fallbackAsrAutoSpeech = false;
    // Reset at each start. The compare-and-set in finishFallbackAsrAutomatically makes the
    // automatic finish run once per take.
    private final AtomicBoolean fallbackAsrAutoFinished = new AtomicBoolean(false);
    // Filesystem path of the unpacked offline model. It is cached after the first unpack so later
    // transcriptions skip the copy.
    private volatile String offlineAsrModelPath;
    // sticky: once Vosk's native lib can't load here, stop retrying every recording
    private volatile boolean voskNativeBroken = false;

    // Builds the OkHttp client used for streaming recognition.
    public SkinVoicePlugin() {
        // 流式识别使用的长连接客户端
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A read timeout of 0 disables it, so a socket that receives nothing during a long pause
        // is not dropped. The 20-second ping keeps the connection alive and detects a dead peer
        // instead.
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(20L, TimeUnit.SECONDS);
        streamingClient = builder.build();
    }

    // Starts a fallback take. It opens a 16 kHz mono 16-bit recorder, resets the buffer and
    // auto-stop flags, and starts a thread that appends audio and, with autoStop, watches the
    // peaks. Returns false when the microphone cannot be initialized or when setup throws.
    private boolean beginFallbackAsrRecording(boolean autoStop) {
        // The generation is bumped first, so a transcription still running for the previous take
        // sees a stale value and drops its result. Only then are the old recorder and thread torn
        // down.
        fallbackAsrGeneration.incrementAndGet();
        cleanupFallbackAsrAudio();
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least 6400 bytes, which is two 3200-byte reads (200 ms). The device buffer can
            // then hold one chunk while the previous one is being processed.
            int bufferSize = Math.max(minBufferSize, 3200 * 2);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A failed construction still returns an object. Its state is checked here, and it is
            // released rather than left holding native resources.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return false;
            }
            synchronized (fallbackAsrLock) {
                fallbackAsrBuffer = new ByteArrayOutputStream();
            }
            // The flags are set before startRecording and before the thread exists, so the thread
            // and stopRecognition see a consistent take.
            usingElevenLabsFallbackAsr = true;
            fallbackAsrAutoStop = autoStop;
            fallbackAsrAutoSpeech = false;
            fallbackAsrAutoFinished.set(false);
            // Published before the thread starts, because the loop condition compares against this
            // field. cleanupFallbackAsrAudio nulls the field to make the loop exit.
            fallbackAsrAudioRecord = recorder;
            recorder.startRecording();
            fallbackAsrAudioThread = new Thread(() -> {
                int streak = 0;
                byte[] buffer = new byte[3200];
                long tStart = System.currentTimeMillis();
                long tLastSound = tStart;
                boolean sawSpeech = false;
                // Worked example with autoStop: chunks with peaks 2500, 2600 and 2100 give streak
                // 3, i.e. 300 ms, so sawSpeech becomes true. If every later chunk stays under
                // 2000, the take ends once 1400 ms have passed since the last loud chunk. A quiet
                // chunk resets the streak, so 200 ms bursts never count as speech.
                while (recorder == fallbackAsrAudioRecord && !Thread.currentThread().isInterrupted()) {
                    try {
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read <= 0) {
                            continue;
                        }
                        synchronized (fallbackAsrLock) {
                            if (fallbackAsrBuffer != null) {
                                // The null check covers the case where takeFallbackAsrBuffer has
                                // already claimed the buffer while this thread was still reading.
                                fallbackAsrBuffer.write(buffer, 0, read);
                            }
                        }
                        // Without autoStop the thread only records. The take then ends when
                        // stopRecognition or cancelRecognition tears it down.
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
                        // Wall-clock time is used here, so the limits count from the thread's
                        // start, not from the amount of audio read.
                        boolean timeout = (!sawSpeech && now - tStart >= ASR_VAD_IDLE_CAP_MS)
                            || (sawSpeech && now - tLastSound >= ASR_VAD_SILENCE_MS)
                            || now - tStart >= ASR_VAD_MAX_TOTAL_MS;
                        // finishFallbackAsrAutomatically's compare-and-set lets only one finish run
                        // per recording, because the flag is reset at start.
                        if (timeout) {
                            finishFallbackAsrAutomatically();
                            break;
                        }
                    } catch (Exception ignored) {
                        // A read failure ends the thread quietly. The audio buffered so far stays
                        // available to a later stop.
                        return;
                    }
                }
            }, "skin-fallback-asr-audio");
            fallbackAsrAudioThread.start();
            return true;
        } catch (Exception ignored) {
            // After a setup failure no take is active, so stopRecognition falls through to the
            // platform recognizer path.
            usingElevenLabsFallbackAsr = false;
            return false;
        }
    }

    // Stops ElevenLabs playback or download and rejects its pending call with the reason. The
    // generation bump comes first, so a worker finishing at this moment sees a stale value and
    // neither plays nor rejects. Disconnecting then makes a blocked read fail, and that failure is
    // ignored for the same reason.
    private void cancelElevenSpeech(String reason) {
        elevenGeneration.incrementAndGet();
        HttpURLConnection connection = activeElevenConnection;
        activeElevenConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
        releaseElevenPlayer();
        // The field is read and cleared before rejecting. Playback callbacks that check
        // activeElevenCall afterwards therefore find a different call and do not settle this one
        // again.
        PluginCall pending = activeElevenCall;
        activeElevenCall = null;
        if (pending != null) {
            pending.reject(reason, null, null);
        }
    }

    // MiniMax counterpart of cancelElevenSpeech, with the same order of steps.
    private void cancelMinimaxSpeech(String reason) {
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
            pending.reject(reason, null, null);
        }
    }

    // 统计录音波峰
    private static int chunkPeak(byte[] buf, int len) {
        // Returns the largest absolute sample in the first len bytes, read as little-endian signed
        // 16-bit PCM. An odd trailing byte is skipped.
        int peak = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            // The low byte is masked to 0–255, and the high byte keeps its sign through the shift.
            // Example: bytes 0x18, 0xFC give 24 | (-4 << 8) = -1000, so the peak contribution is
            // 1000. -32768 becomes 32768, which still fits in an int.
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

    // Stops the fallback recorder and thread. Nulling the field first makes the recorder thread's
    // identity check fail. stop may throw if recording never started; that is ignored so release
    // still runs. The interrupt is a second exit signal for the loop condition.
    private void cleanupFallbackAsrAudio() {
        AudioRecord recorder = fallbackAsrAudioRecord;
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

    // Streaming counterpart of cleanupFallbackAsrAudio. It also releases the three audio effects
    // and restores the previous audio mode. Each effect field is nulled after release, so a second
    // cleanup does nothing.
    private void cleanupStreamingAudio() {
        AudioRecord recorder = streamingAudioRecord;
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

    // Applies the current audio route and language to the system engine. speakNow calls it before
    // each utterance, so route changes made since the last one take effect. Media usage is chosen
    // only when the loudspeaker is wanted and communication mode is off; otherwise
    // voice-communication usage keeps speech on the call route.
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
        // Language fallback runs from Simplified Chinese to generic Chinese to the device default.
        // It moves on only when data is missing or the language is unsupported.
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
        // AssetManager.list returns the children of a directory and an empty array for a file. A
        // non-empty list therefore means recurse, and anything else is copied as a single file to
        // targetDir.
        AssetManager assets = getContext().getAssets();
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new Exception("离线识别模型子目录创建失败：" + targetDir);
            }
            for (String child : children) {
                copyAssetDir(assetPath + "/" + child, new File(targetDir, child));
            }
            return;
        }
        // Copies in 16 KiB blocks, so large model files are never held in memory whole.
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
        // A missing, empty or dot-less value yields an empty string, which callers treat as "no
        // key saved" rather than as an error.
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        String[] parts = stored.split("\\.", 2);
        if (parts.length != 2) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first part is the GCM IV, and the tag length is 128 bits. If the ciphertext or tag
        // was altered, or the Keystore key was replaced, doFinal throws and callers reject with a
        // key-read message.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    // Depth-first delete. Children are deleted before their directory because File.delete fails on
    // a non-empty directory; failures are ignored.
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // Destroys and forgets the platform recognizer. It is called before every new session, so at
    // most one recognizer exists.
    private void destroyRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    // Stops capture and drops the buffered PCM, which also clears the busy marker checked by
    // beginVoiceNote.
    private void discardVoiceNote() {
        stopVoiceNoteCapture();
        voiceNotePcm = null;
    }

    private SharedPreferences elevenPrefs() {
        return getContext().getSharedPreferences("skin_elevenlabs", Context.MODE_PRIVATE);
    }

    // Executor-side half of speakElevenLabs. It posts the text to the streaming text-to-speech
    // endpoint, saves the MP3 response to a cache temp file, and posts the file to the main thread
    // for playback. Results are used only while generation and activeElevenCall still match;
    // otherwise the file is deleted and nothing is settled, because the cancel that changed them
    // already rejected the call.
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
            // Only the multilingual v2 model is left to detect the language itself; every other
            // model is told the text is English.
            if (!"eleven_multilingual_v2".equals(modelId)) body.put("language_code", "en");
            JSONObject settings = new JSONObject();
            settings.put("stability", 0.45);
            settings.put("similarity_boost", 0.82);
            settings.put("style", 0.18);
            settings.put("use_speaker_boost", true);
            // Speed is clamped to 0.7–1.2: a requested 1.5 is sent as 1.2, and 0.5 is sent as 0.7.
            settings.put("speed", Math.max(0.7f, Math.min(rate, 1.2f)));
            body.put("voice_settings", settings);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends Content-Length and streams the body without the connection
            // buffering a copy.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Only the first part of the error body is kept, with whitespace collapsed, so the
                // message stays short.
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
            // Checked after the whole download, because a cancel can arrive at any point while the
            // network is slow.
            if (generation != elevenGeneration.get() || activeElevenCall != call) {
                file.delete();
                return;
            }
            // Posts the file to the main thread with mode 0, where playback runs; ownership of the
            // file passes with it.
            mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, file, 0));
        } catch (Exception error) {
            if (file != null) file.delete();
            // A failure is reported only for the still-current request. A stale request's failure
            // is usually the disconnect caused by its own cancel.
            if (generation == elevenGeneration.get() && activeElevenCall == call) {
                activeElevenCall = null;
                call.reject(friendlyElevenError(error), null, null);
            }
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared only if it still points to this connection, so a newer request's connection
            // is not forgotten.
            if (activeElevenConnection == connection) activeElevenConnection = null;
        }
    }

    // MiniMax counterpart of downloadAndPlayElevenLabs, used for both speech and previews. The
    // audio comes back hex-encoded inside a JSON body rather than as a binary stream, so the whole
    // response is read as text, decoded, and then written to the temp file. A non-null cacheKey
    // marks a preview, whose audio is also stored for replay.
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
            // Speed is clamped to 0.5–2.0.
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
            // Response text is capped at 20 MiB. Hex doubles the size, so this admits roughly 10
            // MiB of audio.
            String responseText = readAllText(
                success ? connection.getInputStream() : connection.getErrorStream(), 20971520
            );
            if (!success) {
                throw new Exception("MiniMax 返回 " + status + (responseText.isEmpty() ? "" : "：" + responseText));
            }

            JSONObject response = new JSONObject(responseText);
            JSONObject base = response.optJSONObject("base_resp");
            // The service can answer HTTP 200 with a non-zero base_resp status code, so the body
            // is checked as well.
            if (base != null && base.optInt("status_code", 0) != 0) {
                throw new Exception(base.optString("status_msg", "MiniMax 返回异常"));
            }
            JSONObject data = response.optJSONObject("data");
            String audioHex = data == null ? "" : data.optString("audio", "");
            if (audioHex.isEmpty()) throw new Exception("MiniMax 没有返回音频");
            byte[] audio = hexToBytes(audioHex);
            // Only clips of at most 2 MiB are kept for preview replay.
            if (cacheKey != null && audio.length <= 2097152) minimaxPreviewCache.put(cacheKey, audio);

            file = File.createTempFile("skin-minimax-", ".mp3", getContext().getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(audio);
            }
            if (generation != minimaxGeneration.get() || activeMinimaxCall != call) {
                file.delete();
                return;
            }
            // Mode 2 marks a fresh download on the main-thread side; cached previews use mode 1.
            mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, file, 2));
        } catch (Exception error) {
            if (file != null) file.delete();
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) {
                activeMinimaxCall = null;
                call.reject(friendlyMinimaxError(error), null, null);
            }
        } finally {
            if (connection != null) connection.disconnect();
            if (activeMinimaxConnection == connection) activeMinimaxConnection = null;
        }
    }

    // Speaks queued requests once the engine is ready. The list is copied and cleared first, so a
    // speakNow failure cannot disturb the iteration. Each speakNow uses QUEUE_FLUSH, so when
    // several requests were queued, only the last one's utterance remains in the engine's queue.
    private void drainPendingSpeech() {
        if (!ttsReady || tts == null || pendingSpeech.isEmpty()) return;
        ArrayList<CallSnapshot> queued = new ArrayList<>(pendingSpeech);
        pendingSpeech.clear();
        for (CallSnapshot snapshot : queued) speakNow(snapshot.call, snapshot.text, snapshot.confidence);
    }

    // Ends a fallback take on the main thread. With transcribe false, the audio is discarded and
    // the state returns to idle. Otherwise the order matters: the recorder stops before the buffer
    // is taken, so no more chunks arrive. The call is resolved at once rather than after the
    // network round trip, and the transcript comes later as a recognitionFinal or recognitionError
    // event.
    private void finishElevenLabsFallbackRecognition(PluginCall call, boolean transcribe) {
        // Not in a fallback take, either because it already finished or because it never started,
        // so the call is just settled.
        if (!usingElevenLabsFallbackAsr) {
            if (call != null) call.resolve();
            return;
        }
        cleanupFallbackAsrAudio();
        usingElevenLabsFallbackAsr = false;
        byte[] audio = takeFallbackAsrBuffer();
        if (call != null) call.resolve();
        if (!transcribe) {
            emitState("idle");
            return;
        }
        // Nothing worth sending: auto-stop without detected speech, or too little audio.
        if ((fallbackAsrAutoStop && !fallbackAsrAutoSpeech) || audio.length < 9600) {
            // 9600 bytes is 300 ms at 16 kHz mono 16-bit (32 bytes per millisecond). Shorter
            // takes, and auto-stopped takes without detected speech, end here with an empty final
            // text instead of a network request.
            emitState("idle");
            JSObject data = new JSObject();
            data.put("text", "");
            notifyListeners("recognitionFinal", data);
            return;
        }
        // The generation captured here is compared again when the transcript returns, so a
        // cancelRecognition in the meantime suppresses the result.
        int generation = fallbackAsrGeneration.get();
        emitState("processing");
        networkExecutor.execute(new androidx.activity.ResultDelivery(this, audio, generation));
    }

    // Called from a recorder thread. The compare-and-set lets only the first caller in a take
    // proceed, and the finish itself is posted to the UI thread with mode 3.
    private void finishFallbackAsrAutomatically() {
        if (!fallbackAsrAutoFinished.compareAndSet(false, true)) return;
        getActivity().runOnUiThread(new VoicePluginTask(this, 3));
    }

    // Maps an exception to a user message by searching its text for a status code, checked in the
    // order 401, then 402 or quota, then 404. Example: a message such as "ElevenLabs 返回 401：…"
    // gives the invalid-key text. Messages with none of these are returned unchanged, and an empty
    // message gets a generic failure text.
    private String friendlyElevenError(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        if (message.contains("401")) return "ElevenLabs API Key 无效，或没有 Scribe/临时令牌权限";
        if (message.contains("402") || message.contains("quota")) return "ElevenLabs 额度不足";
        if (message.contains("404")) return "找不到这个 ElevenLabs Voice ID";
        return message.isEmpty() ? "ElevenLabs 语音生成失败" : message;
    }

    // Sends the recognition state event from the caller's thread; emitStreamingState posts to the
    // main handler instead.
    private void emitState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("recognitionState", data);
    }

    // The streaming emitters post to the main handler because they are called from the WebSocket
    // and audio threads.
    private void emitStreamingState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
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
        mainHandler.post(() -> notifyStreamingText(eventName, data));
    }

    // Forwards only the first hypothesis of a recognizer bundle; a missing or empty list sends
    // nothing.
    private void emitText(String eventName, Bundle results) {
        ArrayList<String> matches = results.getStringArrayList("results_recognition");
        if (matches == null || matches.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("text", matches.get(0));
        notifyListeners(eventName, data);
    }

    // Attaches echo cancellation, noise suppression and gain control to the recorder's session
    // when the device offers them. Each effect is tried separately, so one that is missing or
    // throws does not prevent the others.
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

    // Encrypts with a fresh IV chosen by the cipher at init, so saving the same key twice produces
    // different stored text. The output is the base64 IV, a dot, then the base64 ciphertext with
    // the GCM tag appended; decryptSecret splits it at the first dot.
    private String encryptSecret(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    // Throws when base_resp carries a non-zero status code. The code is appended in full-width
    // parentheses, e.g. "（2039）", which is the form friendlyMinimaxError looks for.
    private void ensureMinimaxSuccess(JSONObject payload) throws Exception {
        JSONObject base = payload.optJSONObject("base_resp");
        if (base != null && base.optInt("status_code", 0) != 0) {
            throw new Exception(base.optString("status_msg", "MiniMax 返回异常") + "（" + base.optInt("status_code") + "）");
        }
    }

    // Switches to communication mode and applies the speaker choice. The original mode is saved
    // only on the first entry; otherwise a second call would save MODE_IN_COMMUNICATION as the
    // mode to restore. Failures are ignored, so streaming proceeds with the current route.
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

    // Turns MiniMax failures into user messages. Service codes are recognized in two shapes:
    // "（1004）" from ensureMinimaxSuccess, and "\"status_code\":1004" inside an HTTP error body.
    // Specific codes are tested before broad text matches. The "voice" test matches any
    // lower-cased message containing that word, so it has to stay after the code checks.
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
        if (message.contains("401") || lower.contains("unauthorized")) {
            return "MiniMax API Key 无效，或服务区域选择不对";
        }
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

    // Static bridge so helper classes can emit streaming text without access to the private
    // method.
    public static void relayStreamingText(SkinVoicePlugin plugin, String eventName, String text) {
        plugin.emitStreamingText(eventName, text);
    }

    // Returns the AES key stored under ALIAS, generating it inside the AndroidKeyStore provider on
    // first use. The key is restricted to GCM with no padding, which matches the cipher string
    // used by encryptSecret and decryptSecret.
    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (keyStore.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
            return entry.getSecretKey();
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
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

    // Reports only whether ciphertext is stored, not whether it still decrypts; a preferences
    // failure counts as no key.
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

    // True if any fallback transcriber could run: a stored ElevenLabs or SiliconFlow key, or an
    // offline model.
    private boolean hasFallbackAsrKey() {
        return hasElevenLabsKey() || hasSiliconFlowKey() || offlineAsrAvailable();
    }

    // Decodes hex two digits per byte, accepting upper and lower case. Example: "1aFF" gives
    // {0x1a, 0xFF}. An odd length or any non-hex character throws; null or blank input gives an
    // empty array.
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
            // (high << 4) + low stays within 0–255 and is narrowed to a signed byte, so 0xFF
            // becomes -1.
            bytes[index / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    // Static entry that runs the adaptive-threshold capture loop for the given recorder, on the
    // caller's thread.
    public static void recordFallbackAsr(SkinVoicePlugin plugin, AudioRecord audioRecord) {
        plugin.runFallbackAsrRecording(audioRecord);
    }

    public static boolean canUseFallbackAsr(SkinVoicePlugin plugin) {
        return plugin.hasFallbackAsrKey();
    }

    // Walks the cause chain looking for the errors raised when a native library, or a class that
    // depends on one, cannot load. A wrapped failure is therefore still recognized.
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

    // Static entry for starting streaming capture. Checked exceptions from setup are rethrown
    // unchanged through rethrowUnchecked, so callers that catch Throwable see the original type
    // and message.
    public static void captureStreamingAudio(SkinVoicePlugin plugin, WebSocket connection, int sampleRate) {
        try {
            plugin.startStreamingAudioCapture(connection, sampleRate);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows the original Throwable unchanged, checked or not, so callers see its own message.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast performs no
        // check, so a checked exception passes without a throws clause. The return type exists
        // only so callers can write throw in front of the call.
        throw (T) error;
    }

    public static void cancelFallbackRecognition(SkinVoicePlugin plugin, PluginCall call) {
        plugin.cancelFallbackRecognitionNow(call);
    }

    // Capture loop with an adaptive speech threshold, run for a given recorder on the caller's
    // thread. The noise floor is the quietest chunk peak seen so far, and speech must reach
    // max(666, min(4 × floor, 6000)). Examples: floor 300 gives 1200; floor 100 gives 400, which
    // is raised to 666; floor 2000 gives 8000, which is capped at 6000.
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
                synchronized (fallbackAsrLock) {
                    if (fallbackAsrBuffer != null) {
                        fallbackAsrBuffer.write(buffer, 0, count);
                    }
                }
                int peak = chunkPeak(buffer, count);
                // The floor can only go down, so one quiet chunk early in the take lowers the
                // threshold for the rest of it.
                noiseFloor = Math.min(noiseFloor, peak);
                int speechThreshold = Math.max(
                    DEFAULT_SILENCE_PEAK_LIMIT,
                    Math.min(noiseFloor * 4, 6000)
                );
                if (fallbackAsrAutoStop) {
                    // 16 kHz mono 16-bit PCM: 32 bytes per millisecond
                    long frameMs = count / 32L;
                    elapsedMs += frameMs;
                    // Unlike the streak rule in beginFallbackAsrRecording, speech time here is
                    // cumulative: three separate loud 100 ms chunks add up to the 300 ms minimum.
                    if (peak >= speechThreshold) {
                        speechDetected = true;
                        fallbackAsrAutoSpeech = true;
                        speechMs += frameMs;
                        trailingSilenceMs = 0L;
                    } else if (speechDetected) {
                        // Silence is counted only after speech began, and it resets on each loud
                        // chunk. Example: after 400 ms of speech, fourteen quiet 100 ms chunks
                        // reach 1400 ms and finish the take.
                        trailingSilenceMs += frameMs;
                        if (
                            speechMs >= AUTO_STOP_MIN_SPEECH_MS &&
                            trailingSilenceMs >= AUTO_STOP_SILENCE_MS
                        ) {
                            finishFallbackAsrAutomatically();
                            return;
                        }
                    }
                    // Elapsed time is summed from the audio read rather than taken from the clock,
                    // so the 30-second and 8-second limits count recorded audio.
                    if (elapsedMs >= RECORDING_LIMIT_MS || (!speechDetected && elapsedMs >= NO_SPEECH_TIMEOUT_MS)) {
                        finishFallbackAsrAutomatically();
                        return;
                    }
                }
                continue;
            }
            // A negative count is an error code from the recorder and ends the loop; a zero count
            // simply reads again.
            if (count < 0) {
                break;
            }
        }
    }

    // Cancel path: ends the take without transcription and resolves the call.
    private void cancelFallbackRecognitionNow(PluginCall call) {
        finishElevenLabsFallbackRecognition(call, false);
    }

    // Cancels the platform recognizer. The diagnostic stage is marked first, so a late error
    // report shows it came after a cancel request. The call resolves even when no recognizer
    // exists.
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

    // Executor-side transcription of a finished take. The service is chosen at this moment, in the
    // priority SiliconFlow, ElevenLabs, offline model, so a key saved during recording is used.
    // After the blocking call the generation is compared again, and a stale result or failure is
    // dropped silently.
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
            // Exceptions are mapped through friendlyElevenError whichever service failed.
            // Non-Exception throwables, such as native load errors from the offline model, get the
            // fixed offline-unavailable text.
            event.put(
                "message",
                error instanceof Exception
                    ? friendlyElevenError((Exception) error)
                    : "离线语音在这台手机上不可用，聊天不受影响"
            );
            notifyListeners("recognitionError", event);
        }
    }

    // Auto-stop path: ends the take and transcribes it, with no call to settle.
    private void autoStopFallbackRecognition() {
        finishElevenLabsFallbackRecognition(null, true);
    }

    // Two-step clone on the executor: upload the reference audio to get a file id, then post
    // voice_clone with that id. Preview text is optional; when it is present, an empty model
    // defaults to speech-2.8-hd. The clone call allows 90 seconds to read the answer, and
    // previewUrl is demo_audio or an empty string.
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
            event.put("previewUrl", response.optString("demo_audio", ""));
            call.resolve(event);
        } catch (Exception error) {
            call.reject(friendlyMinimaxError(error), null, (Exception) null);
        }
    }

    // Requests a single-use token for realtime transcription, so the web layer can open the
    // streaming socket without holding the API key. The request has an empty body: fixed length 0,
    // and closing the output stream sends it.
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

    // Same empty-body token request, for the text-to-speech socket. The stored voice and model are
    // returned alongside the token, so the caller gets everything needed to open that socket in
    // one result.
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

    // Creates a voice from a text prompt. The JSON answer holds the trial audio as hex, so it may
    // be large: the response text is capped at 12 MiB, and the decoded audio at 4 MiB before it is
    // returned as a base64 MP3 data URL together with the new voice id. A voiceId is sent only
    // when the caller supplied one.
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
            if (!voiceId.isEmpty()) {
                payload.put("voice_id", voiceId);
            }

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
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

    // Main-thread entry for the downloaded ElevenLabs file; playElevenFile rechecks that the
    // request is still current.
    private void downloadAndPlayElevenLabsNow(
        PluginCall call,
        int token,
        File temporaryFile
    ) {
        playElevenFile(call, token, temporaryFile);
    }

    // MiniMax counterpart, reached for downloaded speech and for previews.
    private void downloadAndPlayMinimaxNow(
        PluginCall call,
        int token,
        File temporaryFile
    ) {
        playMinimaxFile(call, token, temporaryFile);
    }

    // Listener notifications invoked from posted runnables, so these events go out on the main
    // thread.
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

    // Generates a voice message on the executor and returns it instead of playing it. The MP3 is
    // read into memory and resolved as a base64 data URL with the transcript and an estimated
    // duration. Unlike speakElevenLabs, it is not tied to a generation, so stopSpeaking does not
    // cancel it.
    private void runElevenLabsVoiceRequest(String voiceId, String apiKey, String text, String modelId, float normalizedRate, PluginCall call) {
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
            // An empty stored model falls back to eleven_flash_v2_5.
            body.put("model_id", modelId.isEmpty() ? "eleven_flash_v2_5" : modelId);
            JSONObject voiceSettings = new JSONObject();
            voiceSettings.put("stability", 0.45);
            voiceSettings.put("similarity_boost", 0.82);
            voiceSettings.put("style", 0.18);
            voiceSettings.put("use_speaker_boost", true);
            voiceSettings.put("speed", Math.max(0.7f, Math.min(normalizedRate, 1.2f)));
            body.put("voice_settings", voiceSettings);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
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
                    // The cap is checked after each block of up to 8 KiB, so the buffer can exceed
                    // 3 MiB by at most one block before the request fails.
                    if (output.size() > MAX_REMOTE_AUDIO_BYTES) {
                        throw new Exception("生成的语音条过长，请缩短内容");
                    }
                }
                audioBytes = output.toByteArray();
            }
            if (audioBytes.length == 0) {
                throw new Exception("ElevenLabs 没有返回音频");
            }
            JSObject result = new JSObject();
            result.put("audioDataUrl", "data:audio/mpeg;base64," + Base64.encodeToString(audioBytes, Base64.NO_WRAP));
            result.put("transcript", text);
            // Rough duration in seconds at 4.2 characters per second, with a minimum of 1.
            // Example: 21 characters give 5; 2 characters round to 0 and are raised to 1.
            result.put("estimatedDuration", Math.max(1, Math.round(text.length() / 4.2f)));
            call.resolve(result);
        } catch (Exception exception) {
            error = friendlyElevenError(exception);
            call.reject(error, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // MiniMax counterpart of runElevenLabsVoiceRequest: hex audio inside JSON is decoded and
    // resolved as a data URL. It asks for 64 kbps rather than the 128 kbps used for playback. The
    // response text is capped at 8 MiB before the 3 MiB check on the decoded audio.
    private void runMinimaxVoiceRequest(String baseUrl, String apiKey, String model, String text, String voiceId, float rate, PluginCall call) {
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
            InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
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
            if (audioBytes.length > MAX_REMOTE_AUDIO_BYTES) throw new Exception("生成的语音条过长，请缩短内容");

            JSObject result = new JSObject();
            result.put("audioDataUrl", "data:audio/mpeg;base64," + Base64.encodeToString(audioBytes, Base64.NO_WRAP));
            result.put("transcript", text);
            result.put("estimatedDuration", Math.max(1, Math.round(text.length() / 4.2f)));
            call.resolve(result);
        } catch (Exception exception) {
            error = friendlyMinimaxError(exception);
            call.reject(error, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Tears everything down on the main thread during destroy. Queued handler callbacks are
    // removed before the pending-speech rejection, so a queued six-second timeout cannot reject
    // the same call again. Cancelling both providers rejects their active calls, and the engine is
    // stopped and shut down last.
    private void releaseSpeechResources() {
        stopStreamingRecognitionInternal(false);
        destroyRecognizer();
        cleanupFallbackAsrAudio();
        usingElevenLabsFallbackAsr = false;
        mainHandler.removeCallbacksAndMessages(null);
        rejectPendingSpeech("语音服务已关闭");
        cancelElevenSpeech("语音服务已关闭");
        cancelMinimaxSpeech("语音服务已关闭");
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // Lists all voice types for the key. Missing arrays in the answer become empty arrays, so the
    // result always carries systemVoices, clonedVoices and designedVoices.
    private void runMinimaxVoiceList(String baseUrl, String apiKey, PluginCall call) {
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
            if (baseResponse != null && baseResponse.optInt("status_code", 0) != 0) {
                throw new Exception(baseResponse.optString("status_msg", "MiniMax 返回异常"));
            }

            JSObject result = new JSObject();
            result.put("systemVoices", response.optJSONArray("system_voice") == null ? new JSONArray() : response.optJSONArray("system_voice"));
            result.put("clonedVoices", response.optJSONArray("voice_cloning") == null ? new JSONArray() : response.optJSONArray("voice_cloning"));
            result.put("designedVoices", response.optJSONArray("voice_generation") == null ? new JSONArray() : response.optJSONArray("voice_generation"));
            call.resolve(result);
        } catch (Exception exception) {
            error = friendlyMinimaxError(exception);
            call.reject(error, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Init callback. On success it applies the route and language, then speaks anything queued; on
    // failure it rejects every queued request. ttsReady stays false after a failure, so later
    // speak calls are queued and then time out.
    private void onTtsInit(int status) {
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
            configureTts();
            drainPendingSpeech();
            return;
        }
        rejectPendingSpeech("手机系统朗读初始化失败");
    }

    // Creating the engine starts asynchronous initialization, and onTtsInit runs when it finishes.
    // Speak requests are queued until then.
    private void initTextToSpeech() {
        tts = new TextToSpeech(getContext(), status -> onTtsInit(status));
        tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
    }

    private void playMinimaxTempFile(PluginCall call, int requestId, File audioFile) {
        playMinimaxFile(call, requestId, audioFile);
    }

    // Playback finished: the player and temp file are released. The call is resolved only if it is
    // still the active one, because a cancel that happened first has already rejected it.
    private void onElevenPlaybackComplete(PluginCall call, MediaPlayer player) {
        releaseElevenPlayer();
        if (activeElevenCall == call) {
            activeElevenCall = null;
            call.resolve();
        }
    }

    // Returning true reports the error as handled, which tells MediaPlayer not to call the
    // completion listener as well, so the call is not settled twice.
    private boolean onElevenPlaybackError(PluginCall call, MediaPlayer player, int what, int extra) {
        releaseElevenPlayer();
        if (activeElevenCall == call) {
            activeElevenCall = null;
            call.reject("ElevenLabs 音频播放失败", null, null);
        }
        return true;
    }

    private void onMinimaxPlaybackComplete(PluginCall call, MediaPlayer player) {
        releaseMinimaxPlayer();
        if (activeMinimaxCall == call) {
            activeMinimaxCall = null;
            call.resolve();
        }
    }

    private boolean onMinimaxPlaybackError(PluginCall call, MediaPlayer player, int what, int extra) {
        releaseMinimaxPlayer();
        if (activeMinimaxCall == call) {
            activeMinimaxCall = null;
            call.reject("MiniMax 音频播放失败", null, null);
        }
        return true;
    }

    private void previewCachedMinimaxVoice(PluginCall call, int requestId, byte[] audioBytes) {
        playCachedMinimaxPreview(call, requestId, audioBytes);
    }

    // Arguments are forwarded by position to downloadAndPlayMinimax, whose parameter order (key,
    // region, voice, model, text, rate, cache key) decides how they are used. An empty model
    // becomes speech-02-hd, and the non-null last argument stores the result in the preview cache.
    private void downloadAndPreviewMinimaxVoice(PluginCall call, int requestId, String previewUrl, String apiKey, String text, String model, String voiceId, float rate, String voiceName) {
        downloadAndPlayMinimax(call, requestId, previewUrl, apiKey, text, model.isEmpty() ? "speech-02-hd" : model, voiceId, rate, voiceName);
    }

    // Applies the speaker choice on the main thread and records it for later players and speech.
    // Speaker on: if a streaming session set communication mode, the mode stays and the
    // speakerphone is used; otherwise normal mode is restored with the speakerphone off. Speaker
    // off: communication mode with the speakerphone off. With no AudioManager, the call resolves
    // without changes.
    private void applyCallAudioRouteNow(PluginCall call, boolean enabled) {
        try {
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                call.resolve();
                return;
            }
            callSpeakerEnabled = enabled;
            if (enabled) {
                audio.setMode(communicationAudioMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                audio.setSpeakerphoneOn(communicationAudioMode);
            } else {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audio.setSpeakerphoneOn(false);
            }
            call.resolve();
        } catch (Exception exception) {
            call.reject("切换通话音频路由失败", null, null);
        }
    }

    // remove returns false when the request was already drained or rejected, so the timeout
    // settles a call only if it is still waiting.
    private void timeOutPendingSpeech(CallSnapshot snapshot, PluginCall call) {
        if (pendingSpeech.remove(snapshot)) {
            call.reject("系统语音准备超时，请先在朗读设置中试听", null, null);
        }
    }

    // Speaks now when the engine is ready, rejects when no engine object exists, and otherwise
    // queues the request behind initialization.
    private void speakWhenReady(PluginCall call, String text, float speechRate) {
        if (ttsReady && tts != null) {
            speakNow(call, text, speechRate);
            return;
        }
        if (tts == null) {
            call.reject("手机系统没有可用的朗读引擎", null, null);
            return;
        }
        // Queue until the engine finishes initializing; give up after six seconds.
        CallSnapshot snapshot = new CallSnapshot(call, text, speechRate);
        pendingSpeech.add(snapshot);
        mainHandler.postDelayed(() -> timeOutPendingSpeech(snapshot, call), 6000L);
    }

    // Arguments are forwarded by position; downloadAndPlayElevenLabs's order (key, voice, model,
    // text, rate) decides how they are used.
    private void runElevenLabsSpeech(PluginCall call, int generation, String apiKey, String voiceId, String text, String modelId, float rate) {
        downloadAndPlayElevenLabs(call, generation, apiKey, voiceId, text, modelId, rate);
    }

    // Forwarded by position to downloadAndPlayMinimax. An empty model becomes speech-02-turbo, and
    // the null cache key keeps ordinary speech out of the preview cache.
    private void runMinimaxSpeech(PluginCall call, int generation, String baseUrl, String apiKey, String text, String model, String voiceId, float rate) {
        downloadAndPlayMinimax(call, generation, baseUrl, apiKey, text, model.isEmpty() ? "speech-02-turbo" : model, voiceId, rate, null);
    }

    // Any platform recognizer is destroyed first, so it does not compete for the microphone.
    private void startFallbackRecognitionNow(boolean autoStop, PluginCall call) {
        destroyRecognizer();
        if (beginFallbackAsrRecording(autoStop)) {
            emitState("listening");
            call.resolve();
        } else {
            call.reject("麦克风初始化失败", null, null);
        }
    }

    // Starts the platform recognizer on the main thread. The recognition service name is read from
    // secure settings only for the diagnostic report. The call resolves as soon as listening
    // starts; partial and final text arrive later as events, and continuous is handed to the
    // listener.
    private void startSystemRecognition(boolean continuous, String language, PluginCall call) {
        destroyRecognizer();
        RecognitionSession diagnostic = new RecognitionSession();
        activeAsrDiagnostic = diagnostic;
        try {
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
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Up to three hypotheses are requested, although emitText forwards only the first.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            diagnostic.stage = "启动请求";
            recognizer.startListening(intent);
            call.resolve();
        } catch (Exception exception) {
            // The report is built before the recognizer is destroyed, so it still reflects the
            // session that failed.
            String details = diagnostic.diagnosticReport();
            destroyRecognizer();
            call.reject("系统识别启动异常（" + exception.getClass().getSimpleName() + "）" + details, null, null);
        }
    }

    // Pump loop for streaming recognition. Each read of up to 3200 bytes (100 ms) is
    // base64-encoded into an input_audio_chunk frame. commit stays false because the socket was
    // opened with the vad commit strategy, which lets the server decide where segments end. The
    // loop stops when the generation or recorder changes, on interrupt, or when send returns false
    // because the socket is closing.
    private void streamAudioChunks(int generation, AudioRecord record, WebSocket socket) {
        byte[] buffer = new byte[3200];
        while (generation == streamingRecognitionGeneration.get() && streamingAudioRecord == record && !Thread.currentThread().isInterrupted()) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                try {
                    JSONObject frame = new JSONObject();
                    frame.put("message_type", "input_audio_chunk");
                    // copyOf trims the buffer to the bytes actually read, so a short read does not
                    // resend stale samples.
                    frame.put("audio_base_64", Base64.encodeToString(Arrays.copyOf(buffer, read), Base64.NO_WRAP));
                    frame.put("sample_rate", 16000);
                    frame.put("commit", false);
                    if (!socket.send(frame.toString())) break;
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

    // Voice-note capture loop, capped at 1,920,000 bytes, which is 60 seconds at 32,000 bytes per
    // second. Each read asks for no more than the remaining room: with 1,918,000 bytes stored, at
    // most 2,000 more are read.
    private void recordVoiceNote(AudioRecord record, ByteArrayOutputStream output) {
        byte[] buffer = new byte[4096];
        try {
            while (voiceNoteRecorder == record && output.size() < 1920000) {
                int read = record.read(buffer, 0, Math.min(buffer.length, 1920000 - output.size()));
                if (read < 0) {
                    // A failure is recorded only while this recorder is still current. Reads that
                    // fail because stopVoiceNoteCapture already took the recorder away are not
                    // counted as errors.
                    if (voiceNoteRecorder == record) voiceNoteFailed = true;
                    break;
                }
                if (read > 0) output.write(buffer, 0, read);
            }
        } catch (Exception error) {
            if (voiceNoteRecorder == record) voiceNoteFailed = true;
        } finally {
            // Stopping here as well covers the 60-second cap, where the loop ends without anyone
            // else calling stop.
            try { record.stop(); } catch (Exception ignored) {}
        }
    }

    // Starts a voice note on the main thread. It is refused while any other microphone user is
    // active: a voice note, its unreturned buffer, a streaming session, or a fallback take.
    private void beginVoiceNote(PluginCall call) {
        if (voiceNoteRecorder != null || voiceNotePcm != null || streamingAudioRecord != null || fallbackAsrAudioRecord != null) {
            call.reject("\u9ea6\u514b\u98ce\u6b63\u5728\u4f7f\u7528\uff0c\u8bf7\u5148\u7ed3\u675f\u901a\u8bdd\u6216\u5f55\u97f3", null, null);
            return;
        }
        try {
            destroyRecognizer();
            int minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4096));
            // Assigned before the state check, so discardVoiceNote in the catch block can stop and
            // release a recorder that failed to initialize.
            voiceNoteRecorder = record;
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new Exception("\u9ea6\u514b\u98ce\u521d\u59cb\u5316\u5931\u8d25");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            voiceNotePcm = output;
            voiceNoteFailed = false;
            record.startRecording();
            voiceNoteThread = new Thread(() -> recordVoiceNote(record, output), "skin-voice-note");
            voiceNoteThread.start();
            call.resolve();
        } catch (Exception error) {
            discardVoiceNote();
            call.reject("\u5f55\u97f3\u6ca1\u80fd\u5f00\u59cb\uff1a" + error.getMessage(), null, null);
        }
    }

    private void finishRecognitionFallback(PluginCall call) {
        finishElevenLabsFallbackRecognition(call, true);
    }

    // Asks the platform recognizer to stop and deliver a final result. The call resolves at once,
    // and the text arrives as an event.
    private void stopRecognizerListening(PluginCall call) {
        SpeechRecognizer recognizer = this.recognizer;
        if (recognizer != null) {
            RecognitionSession session = activeAsrDiagnostic;
            if (session != null) session.stage = "\u624b\u52a8\u505c\u6b62\u8bf7\u6c42";
            recognizer.stopListening();
        }
        call.resolve();
    }

    // Resumes startRecognition after the permission prompt.
    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startRecognitionNow(call);
        } else {
            call.reject("\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u8fdb\u884c\u8bed\u97f3\u901a\u8bdd", null, null);
        }
    }

    // Stops every speech source on the main thread: both cloud providers, the system engine, calls
    // waiting for utterance events, and requests still queued behind initialization. Each pending
    // call is rejected with the same message.
    private void stopSpeakingNow(PluginCall call) {
        cancelElevenSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        cancelMinimaxSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        if (tts != null) tts.stop();
        for (PluginCall pending : speechCalls.values()) pending.reject("\u8bed\u97f3\u5df2\u505c\u6b62", null, null);
        speechCalls.clear();
        rejectPendingSpeech("\u8bed\u97f3\u5df2\u505c\u6b62");
        call.resolve();
    }

    // Restores the saved mode only if communication mode was entered. Errors from setMode are
    // ignored, so the flags are still reset.
    private synchronized void leaveCommunicationAudioMode() {
        if (!communicationAudioMode) return;
        try {
            if (streamingAudioManager != null) streamingAudioManager.setMode(previousAudioMode);
        } catch (Exception ignored) {}
        streamingAudioManager = null;
        previousAudioMode = AudioManager.MODE_NORMAL;
        communicationAudioMode = false;
    }

    // Returns the voice note as base64 WAV. stopVoiceNoteCapture joins the capture thread first,
    // so the buffer is complete before it is read. Duration is the byte count over 32,000; for
    // example, 96,000 bytes give 3.0 seconds.
    private void finishVoiceNoteCapture(PluginCall call) {
        stopVoiceNoteCapture();
        ByteArrayOutputStream output = voiceNotePcm;
        voiceNotePcm = null;
        if (output == null || output.size() == 0 || voiceNoteFailed) {
            call.reject("\u5f55\u97f3\u5df2\u53d6\u6d88\u6216\u6ca1\u6709\u5f55\u5230\u58f0\u97f3", null, null);
            return;
        }
        try {
            byte[] wav = pcmToWav(output.toByteArray(), 16000);
            JSObject settings = new JSObject();
            settings.put("base64", Base64.encodeToString(wav, Base64.NO_WRAP));
            settings.put("mimeType", "audio/wav");
            settings.put("duration", output.size() / 32000.0);
            call.resolve(settings);
        } catch (Exception error) {
            call.reject("\u5f55\u97f3\u8bfb\u53d6\u5931\u8d25", null, null);
        }
    }

    // Decodes a WAV sent from the web layer and uploads it unchanged. An empty transcript is
    // rejected rather than returned.
    private void transcribeSiliconFlow(String audioBase64, PluginCall call) {
        try {
            byte[] wav = Base64.decode(audioBase64, Base64.DEFAULT);
            String transcript = uploadSiliconFlowWav(wav).trim();
            if (transcript.isEmpty()) {
                call.reject("\u7845\u57fa\u6d41\u52a8\u672a\u8bc6\u522b\u5230\u6587\u5b57\uff0c\u8bf7\u9760\u8fd1\u9ea6\u514b\u98ce\u91cd\u8bd5", null, null);
                return;
            }
            JSObject settings = new JSObject();
            settings.put("transcript", transcript);
            settings.put("tone", "");
            settings.put("engine", "siliconflow");
            call.resolve(settings);
        } catch (Exception error) {
            call.reject("\u7845\u57fa\u6d41\u52a8\u8f6c\u5199\u5931\u8d25\uff1a" + error.getMessage(), null, null);
        }
    }

    // Little-endian encoding of the low length bytes of value. Example: 16000 with length 4 gives
    // 0x80, 0x3E, 0x00, 0x00.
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

    // Any region other than "global" selects the China host.
    private String minimaxApiBase(String region) {
        return "global".equals(normalizeMinimaxRegion(region)) ? "https://api.minimax.io" : "https://api.minimaxi.com";
    }

    // A key sent with the call takes precedence over the stored one.
    private String minimaxApiKeyForCall(PluginCall call) throws Exception {
        String submitted = call.getString("apiKey", "").trim();
        return !submitted.isEmpty() ? submitted : decryptSecret(minimaxPrefs().getString("encrypted_api_key", ""));
    }

    private SharedPreferences minimaxPrefs() {
        return getContext().getSharedPreferences("skin_minimax", android.content.Context.MODE_PRIVATE);
    }

    // Uses the region from the call when given, else the one in preferences, defaulting to cn;
    // both go through normalizeMinimaxRegion.
    private String minimaxRegionForCall(PluginCall call) {
        String submitted = call.getString("region", "").trim();
        if (!submitted.isEmpty()) return normalizeMinimaxRegion(submitted);
        return normalizeMinimaxRegion(minimaxPrefs().getString("region", "cn"));
    }

    // Case-insensitive and trimmed: " Global " maps to global, and every other value, including
    // null, maps to cn.
    private String normalizeMinimaxRegion(String region) {
        return "global".equalsIgnoreCase(region == null ? "" : region.trim()) ? "global" : "cn";
    }

    // False once the native library is known to be broken, and true once a model path is cached.
    // Otherwise it is true if the model asset directory has any entries, without checking that
    // they form a usable model.
    private boolean offlineAsrAvailable() {
        if (voskNativeBroken) return false;
        if (offlineAsrModelPath != null) return true;
        try { return getContext().getAssets().list("model").length > 0; } catch (Exception error) { return false; }
    }

    // Prepends the 44-byte PCM WAV header to 16-bit mono samples. Example: 32,000 bytes of 16 kHz
    // audio give a RIFF size of 36 + 32,000 = 32,036, a byte rate of 32,000, a block align of 2,
    // and a data size of 32,000.
    private static byte[] pcmToWav(byte[] pcm, int sampleRate) throws Exception {
        int channels = 1;
        int bits = 16;
        int byteRate = sampleRate * channels * bits / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.write(leBytes(36 + pcm.length, 4));
        out.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        out.write(leBytes(16, 4));
        out.write(leBytes(1, 2));
        out.write(leBytes(channels, 2));
        out.write(leBytes(sampleRate, 4));
        out.write(leBytes(byteRate, 4));
        out.write(leBytes(channels * bits / 8, 2));
        out.write(leBytes(bits, 2));
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        out.write(leBytes(pcm.length, 4));
        out.write(pcm);
        return out.toByteArray();
    }

    // Writes cached preview bytes to a temp file on the executor and posts it with mode 1 if the
    // request is still current; otherwise the file is deleted.
    private void playCachedMinimaxPreview(PluginCall call, int generation, byte[] mp3) {
        File output = null;
        try {
            output = File.createTempFile("skin-minimax-preview-", ".mp3", getContext().getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(mp3); }
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) mainHandler.post(new SkinVoiceTaskRunnable(this, call, generation, output, 1));
            else output.delete();
        } catch (Exception error) {
            if (output != null) output.delete();
            if (generation == minimaxGeneration.get() && activeMinimaxCall == call) {
                activeMinimaxCall = null;
                call.reject("MiniMax \u672c\u5730\u8bd5\u542c\u7f13\u5b58\u6682\u65f6\u65e0\u6cd5\u64ad\u653e", null, null);
            }
        }
    }

    // Plays a downloaded file on the main thread. The generation is checked again because a cancel
    // may land between the post and this run. The temp file is handed to elevenTempFile, so
    // releaseElevenPlayer deletes it on completion, error or cancel. The usage follows the same
    // route rule as configureTts.
    private void playElevenFile(PluginCall call, int generation, File output) {
        if (generation != elevenGeneration.get() || activeElevenCall != call) { output.delete(); return; }
        try {
            releaseElevenPlayer();
            elevenTempFile = output;
            elevenPlayer = new MediaPlayer();
            elevenPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(callSpeakerEnabled && !communicationAudioMode ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            elevenPlayer.setDataSource(output.getAbsolutePath());
            elevenPlayer.setOnCompletionListener(new SpeechCompletionListener(0, call, this));
            elevenPlayer.setOnErrorListener(new SpeechErrorListener(0, call, this));
            // prepare is synchronous, but the source is a local file, so this does not wait on the
            // network.
            elevenPlayer.prepare();
            elevenPlayer.start();
        } catch (Exception error) {
            releaseElevenPlayer();
            if (activeElevenCall == call) {
                activeElevenCall = null;
                call.reject("ElevenLabs \u97f3\u9891\u64ad\u653e\u5931\u8d25", null, null);
            }
        }
    }

    // MiniMax counterpart of playElevenFile.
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
                call.reject("MiniMax \u97f3\u9891\u64ad\u653e\u5931\u8d25", null, null);
            }
        }
    }

    // Shared JSON POST for MiniMax with a bearer key. A non-2xx status throws with the body text.
    // A 2xx answer is parsed but not checked for base_resp, which is left to the caller.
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
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            String response = readAllText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(), 8 * 1024 * 1024);
            if (status < 200 || status >= 300) throw new Exception("MiniMax \u8fd4\u56de " + status + (response.isEmpty() ? "" : "\uff1a" + response));
            return new JSONObject(response);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Reads the whole stream as UTF-8 and fails once the next block would pass maxBytes, so at
    // most maxBytes are kept. The stream is closed in every case, and a null stream gives an empty
    // string. The failure message names MiniMax audio whatever the caller.
    private String readAllText(InputStream input, int maxBytes) throws Exception {
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maxBytes) throw new Exception("MiniMax \u8fd4\u56de\u7684\u97f3\u9891\u8fc7\u5927");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            input.close();
        }
    }

    // Best-effort error excerpt. It reads until at least 2048 bytes are collected (one 1024-byte
    // read may overshoot), collapses whitespace, and cuts the text to 220 characters. Any failure
    // returns an empty string.
    private String readText(InputStream input) {
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while (output.size() < 2048 && (read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            String text = output.toString(StandardCharsets.UTF_8.name()).replaceAll("\\s+", " ").trim();
            input.close();
            return text.length() > 220 ? text.substring(0, 220) : text;
        } catch (Exception error) {
            try { input.close(); } catch (Exception ignored) {}
            return "";
        }
    }

    // Rejects every queued speak request with one message and empties the queue.
    private void rejectPendingSpeech(String message) {
        for (CallSnapshot pending : pendingSpeech) {
            pending.call.reject(message, null, null);
        }
        pendingSpeech.clear();
    }

    // Maps a SpeechRecognizer error code to a message with the code appended. For example,
    // ERROR_SERVER becomes the server-error text followed by its code in parentheses.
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

    // stop throws if the player never started. That is ignored, so release and temp-file deletion
    // still happen.
    private void releaseElevenPlayer() {
        MediaPlayer player = elevenPlayer;
        if (player != null) {
            try {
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

    // Replaces every character other than letters, digits, dot, underscore and hyphen with an
    // underscore. Example: "my voice.mp3" becomes "my_voice.mp3". A null name or an empty result
    // falls back to clone.mp3.
    private String safeMinimaxAudioFileName(String fileName) {
        String safeName = fileName == null ? "clone.mp3" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return safeName.isEmpty() ? "clone.mp3" : safeName;
    }

    // The call is registered under a fresh utterance id before speak, so an event for that id can
    // find it. The rate is clamped to 0.5–2.0. If speak reports ERROR, the registration is undone
    // and the call is rejected here.
    private void speakNow(PluginCall call, String text, float rate) {
        String utteranceId = UUID.randomUUID().toString();
        speechCalls.put(utteranceId, call);
        configureTts();
        tts.setSpeechRate(Math.max(0.5f, Math.min(rate, TTS_EXTREME_RATE)));
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        if (result == TextToSpeech.ERROR) {
            speechCalls.remove(utteranceId);
            call.reject("手机系统朗读失败，请检查系统文字转语音设置", null, null);
        }
    }

    // Posts the fallback start to the UI thread, carrying the autoStop flag.
    private void startElevenLabsFallbackRecognition(PluginCall call) {
        boolean autoStop = call.getBoolean("autoStop", Boolean.FALSE);
        getActivity().runOnUiThread(new VoiceActionRunnable(this, autoStop, call));
    }

    // Picks the recognition path. A stored SiliconFlow key always selects the fallback recorder.
    // Otherwise the platform recognizer is used when available, and the fallback only when it is
    // not but some transcriber exists. Language "en" maps to en-US, and every other value to
    // zh-CN.
    private void startRecognitionNow(PluginCall call) {
        boolean autoStop = call.getBoolean("autoStop", Boolean.FALSE);
        if (hasSiliconFlowKey()) {
            startElevenLabsFallbackRecognition(call);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            if (hasFallbackAsrKey()) {
                startElevenLabsFallbackRecognition(call);
                return;
            }
            call.reject("这台设备没有可用的系统语音识别服务，可在朗读设置中保存 SiliconFlow 或 ElevenLabs API Key 启用云端转写", null, null);
            return;
        }
        usingElevenLabsFallbackAsr = false;
        String language = call.getString("language", "zh").trim().toLowerCase(Locale.ROOT);
        String recognitionLocale = "en".equals(language) ? "en-US" : "zh-CN";
        SkinVoicePlugin plugin = this;
        getActivity().runOnUiThread(() -> plugin.startSystemRecognition(autoStop, recognitionLocale, call));
    }

    // Opens a realtime transcription socket with a single-use token from the web layer. Any
    // previous session is stopped first, which rejects its pending start call. The new call is
    // held in streamingRecognitionStartCall rather than resolved here. Languages other than zh and
    // en become auto, which omits language_code from the query.
    private void startElevenLabsStreamingRecognitionNow(PluginCall call) {
        String token = call.getString("token", "").trim();
        String language = call.getString("language", "zh").trim().toLowerCase(Locale.ROOT);
        if (!"zh".equals(language) && !"en".equals(language) && !"auto".equals(language)) {
            language = "auto";
        }
        if (token.isEmpty()) {
            call.reject("没有取得 ElevenLabs 实时识别凭证", null, null);
            return;
        }

        stopStreamingRecognitionInternal(false);
        int generation = streamingRecognitionGeneration.incrementAndGet();
        streamingRecognitionStartCall = call;
        String languageQuery = "auto".equals(language) ? "" : "&language_code=" + language;
        // The query asks for 16 kHz PCM input, server-side voice-activity commits after 0.8 s of
        // silence, and background filtering. The token goes in the query because no key header is
        // sent on this socket.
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
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        SkinVoiceStreamingWebSocketListener listener = new SkinVoiceStreamingWebSocketListener(generation, call, this);
        WebSocket socket = streamingClient.newWebSocket(request, listener);
        // The socket is stored at once, even if it fails later, so a later stop still closes it.
        streamingRecognitionSocket = socket;
    }

    // Enters communication mode and opens a recorder on the voice-communication source, with at
    // least 6400 bytes of buffer. A recorder that failed to initialize is released and reported as
    // an exception. Effects are attached before recording starts, and the pump thread starts only
    // after streamingAudioRecord holds the recorder, because the pump loop checks that field.
    private void startStreamingAudioCapture(WebSocket socket, int generation) throws Exception {
        enterCommunicationAudioMode();
        int sampleRate = 16000;
        int minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        int bufferSize = Math.max(minBuffer, 6400);
        AudioRecord recorder = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        );
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new Exception("手机麦克风初始化失败");
        }
        enableStreamingAudioEffects(recorder.getAudioSessionId());
        recorder.startRecording();
        streamingAudioRecord = recorder;
        streamingAudioThread = new Thread(
            new capture.StreamingAudioPump(this, generation, recorder, socket),
            "skin-scribe-audio"
        );
        streamingAudioThread.start();
    }

    // Ends a streaming session. The generation is bumped so the pump loop and socket callbacks see
    // it as stale; then audio is released, the socket is closed with normal-closure code 1000, a
    // pending start call is rejected, and idle is posted. The ended event is posted only when
    // notifyEnded is true, as for an explicit stop.
    private void stopStreamingRecognitionInternal(boolean notifyEnded) {
        streamingRecognitionGeneration.incrementAndGet();
        cleanupStreamingAudio();
        WebSocket socket = streamingRecognitionSocket;
        streamingRecognitionSocket = null;
        if (socket != null) {
            socket.close(1000, "user_stop");
        }
        PluginCall call = streamingRecognitionStartCall;
        streamingRecognitionStartCall = null;
        if (call != null) {
            call.reject("实时识别已停止", null, null);
        }
        emitStreamingState("idle");
        if (notifyEnded) {
            emitStreamingEnded();
        }
    }

    // Stops voice-note capture. The field is nulled first so the loop exits, and stop unblocks a
    // pending read. The thread gets 1.5 seconds to finish; if it is still alive, the note is
    // marked failed rather than returned half-written. release comes after that wait.
    private void stopVoiceNoteCapture() {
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
                thread.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive()) {
                voiceNoteFailed = true;
            }
        }

        if (recorder != null) {
            recorder.release();
        }
    }

    // Permission result for requestMicrophonePermission: resolves with granted true, or rejects.
    @PermissionCallback
    private void streamingMicrophonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        call.reject("需要麦克风权限才能进行流式语音通话", null, null);
    }

    // Permission result for startElevenLabsStreamingRecognition.
    @PermissionCallback
    private void streamingRecognitionPermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startElevenLabsStreamingRecognitionNow(call);
            return;
        }
        call.reject("需要麦克风权限才能进行流式语音通话", null, null);
    }

    public static void runListMinimaxVoices(SkinVoicePlugin plugin, String apiKey, String groupId, PluginCall call) { plugin.runMinimaxVoiceList(apiKey, groupId, call); }

    // Returns the recorded bytes and drops the buffer under the lock, so a recorder thread that is
    // still running writes to nothing afterwards. With no buffer, it returns an empty array.
    private byte[] takeFallbackAsrBuffer() {
        synchronized (fallbackAsrLock) {
            byte[] data = fallbackAsrBuffer != null ? fallbackAsrBuffer.toByteArray() : new byte[0];
            fallbackAsrBuffer = null;
            return data;
        }
    }

    // Batch transcription through ElevenLabs. It wraps the PCM as WAV and posts multipart model_id
    // and file fields. A success body is read up to 200,000 bytes, and its text field is returned,
    // empty when absent.
    private String transcribeWithElevenLabs(byte[] pcm, int sampleRate) throws Exception {
        SharedPreferences preferences = elevenPrefs();
        String apiKey = decryptSecret(preferences.getString("encrypted_api_key", ""));
        if (apiKey.isEmpty()) throw new Exception("请先在声音设置中保存 ElevenLabs API Key");
        byte[] audio = pcmToWav(pcm, sampleRate);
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
            try (OutputStream stream = connection.getOutputStream()) {
                writeMultipartField(stream, boundary, "model_id", FALLBACK_ASR_MODEL);
                writeMultipartFile(stream, boundary, "file", "audio.wav", "audio/wav", audio);
                stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String response = status >= 200 && status < 300
                ? readAllText(connection.getInputStream(), 200000)
                : readText(connection.getErrorStream());
            if (status < 200 || status >= 300) {
                throw new Exception("ElevenLabs 返回 " + status + (response.isEmpty() ? "" : "：" + response));
            }
            transcript = new JSONObject(response).optString("text", "");
        } finally {
            if (connection != null) connection.disconnect();
        }
        return transcript;
    }

    private SharedPreferences siliconflowPrefs() {
        return getContext().getSharedPreferences("skin_siliconflow", android.content.Context.MODE_PRIVATE);
    }

    private String transcribeWithSiliconFlow(byte[] pcm, int sampleRate) throws Exception {
        return uploadSiliconFlowWav(pcmToWav(pcm, sampleRate));
    }

  // returns the directory holding the unpacked model (passed to new Model(path))
  private String unpackOfflineAsrModel() throws Exception {
    File dir = new File(getContext().getFilesDir(), "model");
    File marker = new File(dir, ".unpacked");
    // The marker is written only after the whole copy succeeds. A copy interrupted by a crash or
    // an error leaves no marker, so the next call wipes the directory and copies again.
    if (!marker.isFile()) {
      deleteRecursively(dir);
      if (!dir.mkdirs() && !dir.isDirectory()) {
        throw new Exception("离线识别模型目录创建失败");
      }
      copyAssetDir("model", dir);
      if (!marker.createNewFile()) {
        throw new Exception("离线识别模型标记写入失败");
      }
    }
    return dir.getAbsolutePath();
  }

  // Runs the offline model over the whole take in one pass. The model is loaded and closed on
  // every call, with the recognizer closed before the model. The final result is JSON, and its
  // text field is returned.
  private String transcribeWithVosk(byte[] pcm, int rate) throws Exception {
    if (voskNativeBroken) {
      // one clear message instead of re-running the failed native load every recording
      throw new Exception("离线语音在这台手机上不可用，聊天不受影响");
    }
    String modelPath = offlineAsrModelPath;
    if (modelPath == null) {
      modelPath = unpackOfflineAsrModel(); // idempotent via .unpacked, safe to repeat
      offlineAsrModelPath = modelPath;
    }
    try {
      Model model = new Model(modelPath);
      try {
        Recognizer recognizer = new Recognizer(model, rate);
        try {
          recognizer.acceptWaveForm(pcm, pcm.length);
          return new JSONObject(recognizer.getFinalResult()).optString("text", "");
        } finally {
          recognizer.close();
        }
      } finally {
        model.close();
      }
    } catch (Throwable throwable) {
      // native load errors surface as Errors; mark them so later recordings fail fast
      if (isNativeVoiceLoadFailure(throwable)) {
        voskNativeBroken = true;
        throw new Exception("离线语音在这台手机上不可用，聊天不受影响");
      }
      // Other Errors are turned into Exceptions, so callers handle one type; a null message gets a
      // generic offline failure text.
      throw (throwable instanceof Exception)
        ? (Exception) throwable
        : new Exception(throwable.getMessage() == null ? "离线语音识别失败" : throwable.getMessage());
    }
  }

  public static void dispatchEmitStreamingError(SkinVoicePlugin plugin, JSObject event) {
    plugin.notifyStreamingError(event);
  }

  // uploads reference audio for cloning and returns MiniMax's file id
  private long uploadMinimaxCloneAudio(String apiKey, String region, String fileName, byte[] audio) throws Exception {
    String boundary = "SkinMiniMax" + UUID.randomUUID().toString().replace("-", "");
    HttpURLConnection connection = null;
    long fileId;
    try {
      connection = (HttpURLConnection) new URL(minimaxApiBase(region) + "/v1/files/upload").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(90000);
      connection.setDoOutput(true);
      connection.setChunkedStreamingMode(8192);
      connection.setRequestProperty("Authorization", "Bearer " + apiKey);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      String lowerName = fileName.toLowerCase(Locale.ROOT);
      String contentType = lowerName.endsWith(".wav") ? "audio/wav"
        : lowerName.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg";
      try (OutputStream output = connection.getOutputStream()) {
        writeUtf8(output,
          "--" + boundary + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\nvoice_clone\r\n--" + boundary
          + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: "
          + contentType + "\r\n\r\n");
        output.write(audio);
        writeUtf8(output, "\r\n--" + boundary + "--\r\n");
      }
      int status = connection.getResponseCode();
      String body = readAllText(status >= 200 && status < 300
        ? connection.getInputStream() : connection.getErrorStream(), 4 * 1024 * 1024);
      if (status < 200 || status >= 300) {
        throw new Exception("MiniMax 上传返回 " + status + (body.isEmpty() ? "" : "：" + body));
      }
      JSONObject data = new JSONObject(body);
      ensureMinimaxSuccess(data);
      JSONObject file = data.optJSONObject("file");
      fileId = file == null ? 0L : file.optLong("file_id", 0L);
      if (fileId == 0L) {
        throw new Exception("MiniMax 没有返回复刻文件 ID");
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
    return fileId;
  }

  // Posts a WAV to SiliconFlow's transcription endpoint with the stored model, which defaults to
  // SenseVoiceSmall when unset or empty. The connection is closed before the status is
  // interpreted. 401 and 403 map to a key message, 429 to a rate or quota message, and anything
  // else to the bare status.
  private String uploadSiliconFlowWav(byte[] wav) throws Exception {
    String apiKey = decryptSecret(siliconflowPrefs().getString("encrypted_api_key", ""));
    if (apiKey.isEmpty()) {
      throw new Exception("请先在朗读设置→语音识别兜底中保存 SiliconFlow API Key");
    }
    SharedPreferences prefs = siliconflowPrefs();
    String model = prefs.getString("stt_model", "FunAudioLLM/SenseVoiceSmall");
    if (model.isEmpty()) model = "FunAudioLLM/SenseVoiceSmall";
    String boundary = "----skin-asr-" + System.currentTimeMillis();
    HttpURLConnection connection = null;
    int status;
    String body;
    try {
      connection = (HttpURLConnection) new URL("https://api.siliconflow.cn/v1/audio/transcriptions").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + apiKey);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      try (OutputStream output = connection.getOutputStream()) {
        writeMultipartField(output, boundary, "model", model);
        writeMultipartFile(output, boundary, "file", "audio.wav", "audio/wav", wav);
        output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      }
      status = connection.getResponseCode();
      body = status >= 200 && status < 300
        ? readAllText(connection.getInputStream(), 200000)
        : readText(connection.getErrorStream());
    } finally {
      if (connection != null) connection.disconnect();
    }
    if (status < 200 || status >= 300) {
      if (status == 401 || status == 403) throw new Exception("密钥无效或无识别权限");
      if (status == 429) throw new Exception("请求过于频繁或额度不足，请稍后重试");
      throw new Exception("识别服务返回 HTTP " + status);
    }
    return new JSONObject(body).optString("text", "");
  }

  public static void dispatchCancelVoiceNote(SkinVoicePlugin plugin, PluginCall call) {
    plugin.cancelVoiceNoteNow(call);
  }

  private boolean validCustomMinimaxVoiceId(String value) {
    // 8–256 chars, start with a letter; contains letters, digits, -, _; must not end with - or _
    if (value == null || value.length() < 8 || value.length() > 256) return false;
    // The pattern needs a letter first and a letter or digit last; the length check above supplies
    // the 8–256 bounds.
    return value.matches("^[A-Za-z][A-Za-z0-9_-]*[A-Za-z0-9]$");
  }

  // Permission result for startVoiceNote. On grant it re-enters startVoiceNote, which now passes
  // the permission check.
  @PermissionCallback
  private void voiceNotePermissionResult(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      startVoiceNote(call);
      return;
    }
    call.reject("请允许麦克风权限后再发语音", null, null);
  }

  public static void dispatchCreateElevenLabsTtsToken(SkinVoicePlugin plugin, String apiKey, String voiceId,
      String modelId, PluginCall call) {
    plugin.createElevenLabsTtsTokenNow(apiKey, voiceId, modelId, call);
  }

  // Writes one text part: boundary line, Content-Disposition, blank line, value and CRLF. The
  // caller writes the closing boundary after the last part.
  private static void writeMultipartField(OutputStream output, String boundary, String name, String value) throws Exception {
    output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    output.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
  }

  // Binary part with a filename and content type. The trailing CRLF separates the data from the
  // next boundary.
  private static void writeMultipartFile(OutputStream output, String boundary, String name, String filename, String contentType, byte[] data) throws Exception {
    output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(data);
    output.write("\r\n".getBytes(StandardCharsets.UTF_8));
  }

  private void writeUtf8(OutputStream output, String text) throws Exception {
    output.write(text.getBytes(StandardCharsets.UTF_8));
  }

  public static void dispatchVoiceNoteCapture(SkinVoicePlugin plugin, AudioRecord record, ByteArrayOutputStream pcm) {
    plugin.recordVoiceNote(record, pcm);
  }

  // usingElevenLabsFallbackAsr picks the UI-thread runnable mode: 2 while a fallback take is
  // running, 3 for the platform recognizer.
  @PluginMethod
  public void cancelRecognition(PluginCall call) {
    // invalidates any fallback recognition still in flight
    fallbackAsrGeneration.incrementAndGet();
    if (usingElevenLabsFallbackAsr) {
      getActivity().runOnUiThread(new VoicePluginCallRunnable(2, call, this));
      return;
    }
    getActivity().runOnUiThread(new VoicePluginCallRunnable(3, call, this));
  }

  @PluginMethod
  public void cancelVoiceNote(PluginCall call) {
    getActivity().runOnUiThread(new VoicePluginCallRunnable(4, call, this));
  }

  // Stops ElevenLabs playback before erasing its preferences. The shared Keystore key stays,
  // because the other providers' stored secrets are encrypted with it.
  @PluginMethod
  public void clearElevenLabsConfig(PluginCall call) {
    cancelElevenSpeech("语音已停止");
    elevenPrefs().edit().clear().apply();
    call.resolve();
  }

  // Also empties the preview cache, so previews made under the removed configuration are not
  // replayed.
  @PluginMethod
  public void clearMinimaxConfig(PluginCall call) {
    cancelMinimaxSpeech("语音已停止");
    minimaxPreviewCache.clear();
    minimaxPrefs().edit().clear().apply();
    call.resolve();
  }

  // Only preferences are cleared. A fallback take in progress keeps running and picks its
  // transcriber when it finishes.
  @PluginMethod
  public void clearSiliconFlowConfig(PluginCall call) {
    siliconflowPrefs().edit().clear().apply();
    call.resolve();
  }

  // Validates on the plugin thread, then clones on the executor. Checks run in this order: voice
  // id rules, preview text of at most 1000 characters, an mp3, m4a or wav extension after
  // sanitizing, decodable base64, non-empty audio up to 20 MiB, then a key from the call or
  // preferences. Noise reduction defaults to off and volume normalization to on.
  @PluginMethod
  public void cloneMinimaxVoice(PluginCall call) {
    String fileName = safeMinimaxAudioFileName(call.getString("fileName", "clone.mp3"));
    String audioBase64 = call.getString("audioBase64", "").trim();
    String voiceId = call.getString("voiceId", "").trim();
    String previewText = call.getString("previewText", "").trim();
    String modelId = call.getString("modelId", "speech-2.8-hd").trim();
    boolean needNoiseReduction = Boolean.TRUE.equals(call.getBoolean("needNoiseReduction", Boolean.FALSE));
    boolean needVolumeNormalization = Boolean.TRUE.equals(call.getBoolean("needVolumeNormalization", Boolean.TRUE));
    if (!validCustomMinimaxVoiceId(voiceId)) {
      call.reject("Voice ID 需为 8–256 位，以英文字母开头，只含字母、数字、-、_，且不能以 - 或 _ 结尾", null, null);
      return;
    }
    if (previewText.length() > 1000) {
      call.reject("试听台词最多 1000 个字符", null, null);
      return;
    }
    if (!fileName.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|wav)$")) {
      call.reject("只支持 MP3、M4A、WAV 音频", null, null);
      return;
    }
    byte[] audio;
    try {
      // Base64.decode throws IllegalArgumentException on malformed input, which is caught here.
      audio = Base64.decode(audioBase64, Base64.DEFAULT);
    } catch (Exception e) {
      call.reject("读取音频失败，请重新选择文件", null, null);
      return;
    }
    if (audio.length == 0) {
      call.reject("请选择要复刻的音频", null, null);
      return;
    }
    if (audio.length > 20 * 1024 * 1024) {
      call.reject("复刻音频不能超过 20MB", null, null);
      return;
    }
    String apiKey;
    try {
      apiKey = minimaxApiKeyForCall(call);
    } catch (Exception e) {
      call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.reject("请先填写 MiniMax API Key", null, null);
      return;
    }
    String region = minimaxRegionForCall(call);
    networkExecutor.execute(() -> cloneMinimaxVoiceNow(apiKey, region, fileName, audio, voiceId,
      needNoiseReduction, needVolumeNormalization, previewText, modelId, call));
  }

  // Reads the stored key on the plugin thread and issues the token request on the executor with
  // mode 0.
  @PluginMethod
  public void createElevenLabsAsrToken(PluginCall call) {
    SharedPreferences prefs = elevenPrefs();
    String apiKey;
    try {
      apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
    } catch (Exception e) {
      call.reject("ElevenLabs 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.reject("请先在声音设置中保存 ElevenLabs API Key", null, null);
      return;
    }
    networkExecutor.execute(new VoicePluginStringCallRunnable(this, apiKey, call, 0));
  }

  // Also requires a stored voice id; the model defaults to eleven_flash_v2_5.
  @PluginMethod
  public void createElevenLabsTtsToken(PluginCall call) {
    SharedPreferences prefs = elevenPrefs();
    String apiKey;
    try {
      apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
    } catch (Exception e) {
      call.reject("ElevenLabs 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.reject("请先在声音设置中保存 ElevenLabs API Key", null, null);
      return;
    }
    String voiceId = prefs.getString("voice_id", "");
    String modelId = prefs.getString("model_id", "eleven_flash_v2_5");
    if (voiceId.isEmpty()) {
      call.reject("请先填写 ElevenLabs Voice ID", null, null);
      return;
    }
    networkExecutor.execute(() -> createElevenLabsTtsTokenNow(apiKey, voiceId, modelId, call));
  }

  // The prompt and preview text are required, the preview text is limited to 500 characters, and a
  // voice id, if given, must pass the custom id rules.
  @PluginMethod
  public void designMinimaxVoice(PluginCall call) {
    String prompt = call.getString("prompt", "").trim();
    String previewText = call.getString("previewText", "").trim();
    String voiceId = call.getString("voiceId", "").trim();
    if (prompt.isEmpty()) {
      call.reject("请先描述想要的声音", null, null);
      return;
    }
    if (previewText.isEmpty()) {
      call.reject("请填写试听台词", null, null);
      return;
    }
    if (previewText.length() > 500) {
      call.reject("试听台词最多 500 个字符", null, null);
      return;
    }
    if (!voiceId.isEmpty() && !validCustomMinimaxVoiceId(voiceId)) {
      call.reject("Voice ID 需为 8–256 位，以英文字母开头，只含字母、数字、-、_，且不能以 - 或 _ 结尾", null, null);
      return;
    }
    String apiKey;
    try {
      apiKey = minimaxApiKeyForCall(call);
    } catch (Exception e) {
      call.reject("MiniMax 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.reject("请先填写 MiniMax API Key", null, null);
      return;
    }
    String region = minimaxRegionForCall(call);
    networkExecutor.execute(() -> designMinimaxVoiceNow(region, apiKey, prompt, previewText, voiceId, call));
  }

    // A voice id in the call overrides the stored one, and the text is limited to 500 characters.
    @PluginMethod
    public void generateElevenLabsVoiceMessage(PluginCall call) {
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
        String voiceId = requestedVoiceId.isEmpty()
            ? prefs.getString("voice_id", "").trim()
            : requestedVoiceId;
        String modelId = prefs.getString("model_id", "eleven_flash_v2_5").trim();
        if (voiceId.isEmpty()) {
            call.reject("请先填写 ElevenLabs Voice ID", null, null);
            return;
        }

        networkExecutor.execute(
            () -> runElevenLabsVoiceRequest(voiceId, apiKey, text, modelId, rate, call)
        );
    }

    // Same checks as the ElevenLabs version; here the region comes only from preferences.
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
            () -> runMinimaxVoiceRequest(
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

    // configured reports only that an encrypted key is stored. The fallback voice and model are
    // returned when nothing was saved.
    @PluginMethod
    public void getElevenLabsConfig(PluginCall call) {
        SharedPreferences prefs = elevenPrefs();
        JSObject result = new JSObject();
        result.put("configured", prefs.contains("encrypted_api_key"));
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

    // discardVoiceNote runs on the destroying thread, and the rest of the teardown runs on the UI
    // thread. shutdownNow interrupts the running network task and drops queued ones.
    @Override
    public void handleOnDestroy() {
        discardVoiceNote();
        getActivity().runOnUiThread(this::releaseSpeechResources);
        networkExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    // A voice note does not survive the app going to the background: the recorder is stopped and
    // the buffer discarded.
    @Override
    public void handleOnPause() {
        discardVoiceNote();
        super.handleOnPause();
    }

    // speech reports whether the system engine finished initializing successfully, not whether
    // cloud voices are configured.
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
        networkExecutor.execute(() -> runMinimaxVoiceList(region, apiKey, call));
    }

    // Runs on the UI thread; initialization then completes asynchronously in onTtsInit.
    @Override
    public void load() {
        getActivity().runOnUiThread(this::initTextToSpeech);
    }

    // Resolves immediately when permission is already granted; otherwise the result arrives in
    // streamingMicrophonePermissionCallback.
    @PluginMethod
    public void requestMicrophonePermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
        } else {
            requestPermissionForAlias("microphone", call, "streamingMicrophonePermissionCallback");
        }
    }

    // An empty apiKey keeps the saved key: it is decrypted and re-encrypted with a new IV,
    // alongside the new voice and model. A stored key that no longer decrypts makes the whole save
    // fail.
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

    // Same rule for keeping the saved key. This save also normalizes the region and removes the
    // group_id entry.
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

    // Same rule for keeping the saved key. The transcription model is stored as well, defaulting
    // to SenseVoiceSmall when empty.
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

    // speaker defaults to true, and the route change runs on the UI thread.
    @PluginMethod
    public void setCallAudioRoute(PluginCall call) {
        boolean speaker = call.getBoolean("speaker", Boolean.TRUE);
        getActivity().runOnUiThread(
            () -> applyCallAudioRouteNow(call, speaker)
        );
    }

    // Validation runs on the plugin thread; queueing and speaking happen on the UI thread, where
    // pendingSpeech is kept.
    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("没有可朗读的文字", null, null);
            return;
        }

        getActivity().runOnUiThread(() -> speakWhenReady(call, text, rate));
    }

    // Both providers are cancelled before the key and voice are checked, so even a request that is
    // then rejected stops the current cloud playback. The new generation and active call are set
    // before the download is queued, so the worker's comparisons match from the start.
    @PluginMethod
    public void speakElevenLabs(PluginCall call) {
        String text = call.getString("text", "").trim();
        float rate = call.getFloat("rate", 1.0f);
        if (text.isEmpty()) {
            call.reject("没有可朗读的英文", null, null);
            return;
        }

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

        String voiceId = prefs.getString("voice_id", "");
        String modelId = prefs.getString("model_id", "eleven_flash_v2_5");
        if (voiceId.isEmpty()) {
            call.reject("请先填写 ElevenLabs Voice ID", null, null);
            return;
        }

        int generation = elevenGeneration.incrementAndGet();
        activeElevenCall = call;
        networkExecutor.execute(
            () -> runElevenLabsSpeech(call, generation, apiKey, voiceId, modelId, text, rate)
        );
    }

    // Unlike speakElevenLabs, validation comes first, and running playback is cancelled only once
    // the request is known to be valid.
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

        cancelElevenSpeech("已切换到 MiniMax");
        cancelMinimaxSpeech("新语音已开始");
        int generation = minimaxGeneration.incrementAndGet();
        activeMinimaxCall = call;
        networkExecutor.execute(
            () -> runMinimaxSpeech(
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

    // Previews a voice, with an optional per-call key and region. The cache key joins model,
    // voice, text and the rate rounded to two decimals, with rate 1 formatted as 1.00, so rates
    // 1.0 and 1.004 share an entry. A cache hit still goes through the executor, which writes the
    // temp file off the main thread.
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
        String cacheKey = modelId + "\n" + voiceId + "\n" + text + "\n" + String.format(Locale.ROOT, "%.2f", rate);
        byte[] cachedAudio = minimaxPreviewCache.get(cacheKey);
        if (cachedAudio != null) {
            networkExecutor.execute(
                () -> previewCachedMinimaxVoice(call, generation, cachedAudio)
            );
            return;
        }

        networkExecutor.execute(
            () -> downloadAndPreviewMinimaxVoice(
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

    // Without permission, the request resumes in microphonePermissionCallback after the prompt.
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

    // The fallback flag decides the path: a fallback take is finished and transcribed; otherwise
    // the platform recognizer is asked to stop.
    @PluginMethod
    public void stopRecognition(PluginCall call) {
        if (usingElevenLabsFallbackAsr) {
            getActivity().runOnUiThread(
                () -> finishRecognitionFallback(call)
            );
            return;
        }
        getActivity().runOnUiThread(() -> stopRecognizerListening(call));
    }

    // Runs on the plugin thread and resolves immediately; the ended event is also posted to
    // listeners.
    @PluginMethod
    public void stopElevenLabsStreamingRecognition(PluginCall call) {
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

        getActivity().runOnUiThread(() -> beginVoiceNote(call));
    }

    @PluginMethod
    public void stopVoiceNote(PluginCall call) {
        getActivity().runOnUiThread(() -> finishVoiceNoteCapture(call));
    }

    // 16,777,216 base64 characters decode to at most 12 MiB. Only WAV is accepted, matching what
    // the voice-note recorder produces.
    @PluginMethod
    public void transcribeSiliconFlowAudio(PluginCall call) {
        String base64 = call.getString("base64", "");
        String mimeType = call.getString("mimeType", "audio/wav");
        if (base64.isEmpty() || base64.length() > 16_777_216) {
            call.reject("录音为空或过大", null, null);
            return;
        }
        if (!"audio/wav".equals(mimeType)) {
            call.reject("请使用内置录音的 WAV 格式", null, null);
            return;
        }

        networkExecutor.execute(() -> transcribeSiliconFlow(base64, call));
    }

    // Entry points for the runnables, listeners and sessions outside this class.
    public static void callEmitState(SkinVoicePlugin plugin, String state) { plugin.emitState(state); }

    public static boolean callBeginFallbackAsrRecording(SkinVoicePlugin plugin, boolean autoStop) { return plugin.beginFallbackAsrRecording(autoStop); }

    public static void callDestroyRecognizer(SkinVoicePlugin plugin) { plugin.destroyRecognizer(); }

    // Exposes the live counter rather than a copy, so outside callbacks compare against the
    // current generation.
    public static AtomicInteger getStreamingRecognitionGeneration(SkinVoicePlugin plugin) { return plugin.streamingRecognitionGeneration; }

    public static void callCleanupStreamingAudio(SkinVoicePlugin plugin) { plugin.cleanupStreamingAudio(); }

    // Lets outside code replace the socket reference that stopStreamingRecognitionInternal closes.
    public static void setStreamingRecognitionSocket(SkinVoicePlugin plugin, WebSocket socket) { plugin.streamingRecognitionSocket = socket; }

    public static void postStreamingState(SkinVoicePlugin plugin, String state) { plugin.emitStreamingState(state); }

    public static void callEmitStreamingEnded(SkinVoicePlugin plugin) { plugin.emitStreamingEnded(); }

    public static PluginCall getStreamingRecognitionStartCall(SkinVoicePlugin plugin) { return plugin.streamingRecognitionStartCall; }

    public static void clearStreamingRecognitionStartCall(SkinVoicePlugin plugin) { plugin.streamingRecognitionStartCall = null; }

    public static void postStreamingError(SkinVoicePlugin plugin, String message) { plugin.emitStreamingError(message); }

    public static void callStopSpeaking(SkinVoicePlugin plugin, PluginCall call) { plugin.stopSpeakingNow(call); }

    public static void dispatchStopRecognition(SkinVoicePlugin plugin, PluginCall call) { plugin.finishRecognitionFallback(call); }

    public static void callCancelRecognition(SkinVoicePlugin plugin, PluginCall call) { plugin.cancelRecognitionNow(call); }

    public static void callStartVoiceNote(SkinVoicePlugin plugin, PluginCall call) { plugin.beginVoiceNote(call); }

    public static void callCreateElevenLabsAsrToken(SkinVoicePlugin plugin, String apiKey, PluginCall call) { plugin.createElevenLabsAsrTokenNow(apiKey, call); }

    public static void callTranscribeSiliconFlowAudio(SkinVoicePlugin plugin, String base64, PluginCall call) { plugin.transcribeSiliconFlow(base64, call); }

    public static void callEmitStreamingEndedLambda(SkinVoicePlugin plugin) { plugin.notifyStreamingEnded(); }

    public static void callHandleOnDestroy(SkinVoicePlugin plugin) { plugin.releaseSpeechResources(); }

    public static void callLoad(SkinVoicePlugin plugin) { plugin.initTextToSpeech(); }

    public static void callFinishFallbackAsrAutomatically(SkinVoicePlugin plugin) { plugin.autoStopFallbackRecognition(); }

    public static void callFinishElevenLabsFallbackRecognition(SkinVoicePlugin plugin, byte[] audio, int generation) { plugin.completeFallbackRecognition(audio, generation); }

    public static void runPlayElevenFile(SkinVoicePlugin plugin, PluginCall call, int generation, File file) { plugin.downloadAndPlayElevenLabsNow(call, generation, file); }

    public static void runPlayMinimaxTempFile(SkinVoicePlugin plugin, PluginCall call, int generation, File file) { plugin.playMinimaxTempFile(call, generation, file); }

    public static void runPlayMinimaxFile(SkinVoicePlugin plugin, PluginCall call, int generation, File file) { plugin.downloadAndPlayMinimaxNow(call, generation, file); }

    public static void dispatchEmitStreamingState(SkinVoicePlugin plugin, JSObject event) { plugin.notifyStreamingState(event); }

    public static void runStartFallbackRecognition(SkinVoicePlugin plugin, boolean autoStop, PluginCall call) { plugin.startFallbackRecognitionNow(autoStop, call); }

    public static void runStreamAudioChunks(SkinVoicePlugin plugin, int generation, AudioRecord record, WebSocket socket) { plugin.streamAudioChunks(generation, record, socket); }

    public static void runMinimaxPlaybackComplete(SkinVoicePlugin plugin, PluginCall call, MediaPlayer player) { plugin.onMinimaxPlaybackComplete(call, player); }

    public static boolean runElevenPlaybackError(SkinVoicePlugin plugin, PluginCall call, MediaPlayer player, int what, int extra) { return plugin.onElevenPlaybackError(call, player, what, extra); }

    // remove both fetches and forgets the call, so a second event for the same utterance finds
    // nothing.
    public static PluginCall takeSpeechCall(SkinVoicePlugin plugin, String utteranceId) { return plugin.speechCalls.remove(utteranceId); }
}
