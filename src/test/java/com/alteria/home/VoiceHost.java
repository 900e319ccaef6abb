/*
 * Stands in for the device side of the SkinVoice plugin under Robolectric. install() registers
 * shadow providers for AudioRecord and MediaPlayer and fakes a system recognizer. On the first
 * install for an Application it also hooks activity creation. From then on, every BridgeActivity
 * gets a TTS init posted 50 ms later and a listener that scripts a recognizer session each time
 * SkinVoice.startRecognition resolves. Tests call launch(), then set knobs such as feedWav or tts,
 * then drive the plugin through call() and read results through events(). The static knobs are
 * read only when the device acts, so their values must be set after launch and before the action
 * they should affect.
 */
package com.alteria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import cloudvoice.CloudVoiceServer;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part of the voice plugin under Robolectric: the cloud stand-in (started once, trusted by
 * this JVM), the AndroidKeyStore provider, the TTS engine, a system recognizer (or none), a microphone
 * that plays a WAV in real time (silence when none) and MediaPlayer media info for any file.
 * Knobs read at the moment the device acts; install() resets them (the start command reads -Dskin.micWav).
 */
public final class VoiceHost {
    /** Keys the cloud stand-in knows: -Dskin.cloudKeys (comma separated), else this one. */
    public static final String KEY = "sk-voice-test";

    /**
     * READY makes initEngine report SUCCESS to the engine's init listener and FAILS reports ERROR.
     * NEVER_READY leaves the listener uncalled, so the plugin has to rely on its own timeout.
     */
    public enum Tts { READY, FAILS, NEVER_READY }

    /**
     * Volatile, and install() resets it to READY. A value set right after launch still takes
     * effect, because initEngine reads it only when its delayed post runs on the main looper.
     */
    public static volatile Tts tts = Tts.READY;
    /** What the system recognizer hears when the microphone carries sound. */
    private static final String SPOKEN_TEXT = "hello from the microphone";
    /**
     * The PCM bytes of the fed WAV, with the header stripped, or null for silence. Each Mic copies
     * the reference when it is created. recognizerListening reads it when startRecognition
     * resolves.
     */
    private static volatile byte[] micPcm;
    /**
     * Started once per JVM and kept across install() calls. It is assigned only after start and
     * trustInThisJvm both succeed, so a failure leaves it null and the next install tries again.
     */
    private static CloudVoiceServer server;
    /**
     * The Application that already carries the lifecycle callbacks, so a repeated install on the
     * same app does not register them twice.
     */
    private static Application hooked;
    /**
     * One Mic per AudioRecord. The weak keys let a collected recording drop its Mic. The
     * synchronized wrapper makes computeIfAbsent run under the map's lock.
     */
    private static final Map<AudioRecord, Mic> MICS = Collections.synchronizedMap(new WeakHashMap<>());

    private VoiceHost() {
    }

    public static synchronized void install(Application app) {
        try {
            AndroidKeyStoreProvider.install();
            if (server == null) {
                // The property is split on commas without trimming, so "a, b" gives the keys "a"
                // and " b".
                List<String> keys = new ArrayList<>(Arrays.asList(System.getProperty("skin.cloudKeys", KEY).split(",")));
                CloudVoiceServer started = new CloudVoiceServer(keys);
                started.start(443, 120_000L);
                started.trustInThisJvm();
                server = started;
            }
            tts = Tts.READY;
            String wav = System.getProperty("skin.micWav");
            // An unset or empty property means silence. Otherwise the file's data chunk becomes
            // the microphone's PCM, and an unreadable or non-WAV file surfaces as the
            // IllegalStateException below.
            micPcm = wav == null || wav.isEmpty() ? null : pcmOf(Files.readAllBytes(new File(wav).toPath()));
        } catch (Exception e) {
            throw new IllegalStateException("voice host: " + e, e);
        }
        // Clearing the map makes every AudioRecord after this install get a fresh Mic, with a new
        // clock and the current micPcm.
        MICS.clear();
        ShadowAudioRecord.setSourceProvider(record -> MICS.computeIfAbsent(record, Mic::new));
        ShadowMediaPlayer.setMediaInfoProvider(VoiceHost::mediaInfo);
        // The recognizer is present by default; a test that wants none removes it after launch.
        systemRecognizer(app, true);
        // Later installs for the same app stop here, having reset only the knobs and providers
        // above.
        if (hooked == app) {
            return;
        }
        hooked = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // Skips activities that are not BridgeActivity and those whose Bridge has not been
                // created yet.
                if (!(activity instanceof BridgeActivity) || ((BridgeActivity) activity).getBridge() == null) {
                    return;
                }
                // The engine binds a moment after the plugin creates it.
                new Handler(Looper.getMainLooper()).postDelayed(VoiceHost::initEngine, 50);
                ((BridgeActivity) activity).getBridge().addListener(new Bridge.Listener() {
                    @Override
                    public void onResolve(PluginCall call, JSObject data) {
                        // The scripted recognizer session begins only once the plugin resolves
                        // startRecognition, so its timed steps count from that resolution.
                        if ("SkinVoice".equals(call.getPluginId()) && "startRecognition".equals(call.getMethodName())) {
                            recognizerListening();
                        }
                    }
                });
            }

            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Installs the device and launches MainActivity with every plugin; returns its Bridge. */
    public static Bridge launch(Application app) {
        install(app);
        // setup() drives the activity through create, start and resume, which is when the
        // lifecycle hook above adds its bridge listener.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** SkinVoice.method(json) as the web layer calls it, run until it settles (20 s at most). */
    public static PluginCall call(Bridge bridge, String method, String json) {
        try {
            PluginCall call = bridge.call("SkinVoice", method, JSObject.fromJSONObject(new JSONObject(json)));
            // The boolean from runUntil is not checked, so after 20 s the returned call may still
            // be unsettled. Callers test isResolved or the reject message themselves.
            runUntil(call::isSettled, 20_000L);
            return call;
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** The data of every SkinVoice event of that name so far. */
    public static List<JSONObject> events(Bridge bridge, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSObject event : bridge.getEvents()) {
            // Names carry the plugin prefix: asking for "recognitionFinal" matches events named
            // "SkinVoice.recognitionFinal". The results come back in the order the bridge recorded
            // the events.
            if (("SkinVoice." + name).equals(event.optString("event"))) {
                found.add(event.optJSONObject("data"));
            }
        }
        return found;
    }

    /** A system speech recognition service is installed, or none is. */
    public static void systemRecognizer(Context context, boolean present) {
        // This replaces the whole resolve list for the RecognitionService intent. An empty list
        // makes the package manager report no recognizer at all.
        Intent intent = new Intent(RecognitionService.SERVICE_INTERFACE);
        List<ResolveInfo> services = new ArrayList<>();
        if (present) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.speech";
            info.serviceInfo.name = "com.android.speech.RecognitionService";
            services.add(info);
        }
        shadowOf(context.getPackageManager()).setResolveInfosForIntent(intent, services);
    }

    /** The microphone plays this WAV (16 kHz mono 16-bit) from the start of each recording; null: silence. */
    public static void feedWav(byte[] wav) {
        // Affects only recordings created afterwards and sessions that resolve afterwards. A Mic
        // that is already running keeps the PCM it started with.
        micPcm = wav == null ? null : pcmOf(wav);
    }

    /** A 16 kHz mono 16-bit WAV: a 220 Hz tone of toneMs, then silenceMs of silence. */
    public static byte[] wav(int toneMs, int silenceMs) {
        // 16 samples per ms at 2 bytes each gives 32 bytes per ms. For example, wav(800, 400)
        // allocates 1200 × 32 = 38400 bytes, fills the first 12800 samples with tone, and leaves
        // the rest as zero-valued silence.
        ByteBuffer pcm = ByteBuffer.allocate((toneMs + silenceMs) * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < toneMs * 16; i++) {
            // An amplitude of 8000 clears the peak() threshold of 2000. Sample 19 lies near a
            // crest: sin(2π·220·19/16000) ≈ 0.9975, which gives about 7980.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * i / 16000.0)));
        }
        byte[] data = pcm.array();
        ByteBuffer out = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header. The RIFF size is 36 plus the data length, followed by a
        // 16-byte fmt chunk: format 1, one channel, 16000 Hz, 32000 bytes per second, block align
        // 2, 16 bits. The data chunk comes last.
        out.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(data.length).put(data);
        return out.array();
    }

    /** Lets the background threads work and the main looper run, its clock moving with real time, until done or timeoutMs. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // Each pass sleeps 20 ms of real time and then advances the looper clock by 20 ms.
            // Posted delays, such as the recognizer steps, therefore fire at roughly the real time
            // they name, while the background threads keep running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    private static byte[] pcmOf(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start at byte 12, after the RIFF id, the size and the WAVE tag. Each chunk has an
        // 8-byte header of id plus little-endian size, and the next chunk starts that size further
        // on. For wav() output, "fmt " sits at 12 with size 16, so "data" is found at 36.
        for (int pos = 12; pos + 8 <= wav.length; pos += 8 + in.getInt(pos + 4)) {
            if (new String(wav, pos, 4).equals("data")) {
                // The copy is clipped to the file's end, so a data size larger than the bytes
                // actually present still returns what is there.
                return Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + in.getInt(pos + 4)));
            }
        }
        throw new IllegalArgumentException("not a WAV file");
    }

    private static void initEngine() {
        // Only the most recently created engine gets initialised. With no engine yet, or with
        // NEVER_READY, onInit is not called.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine == null || tts == Tts.NEVER_READY) {
            return;
        }
        shadowOf(engine).getOnInitListener().onInit(tts == Tts.READY ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
    }

    /** The system recognizer's session: ready, then what it hears (a partial, end of speech, results) or a timeout. */
    private static void recognizerListening() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) {
            return;
        }
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        Intent intent = shadow.getLastRecognizerIntent();
        Handler main = new Handler(Looper.getMainLooper());
        Runnable[] steps;
        // A tone from wav() peaks near 8000 and counts as heard. A null feed or an all-silent feed
        // takes the timeout script instead.
        boolean heard = micPcm != null && peak(micPcm) > 2000;
        String[] words = SPOKEN_TEXT.split(" ");
        if (heard) {
            steps = new Runnable[] {
                () -> shadow.triggerOnReadyForSpeech(new Bundle()),
                () -> shadow.triggerOnPartialResults(results(String.join(" ", Arrays.copyOf(words, (words.length + 1) / 2)))),
                shadow::triggerOnEndOfSpeech,
                () -> shadow.triggerOnResults(results(SPOKEN_TEXT)),
            };
        } else {
            steps = new Runnable[] {() -> shadow.triggerOnReadyForSpeech(new Bundle()), () -> shadow.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)};
        }
        // Delays in milliseconds from resolution. When heard: ready at 100, partial at 600, end of
        // speech at 1200, results at 1500. Otherwise: ready at 100, then ERROR_SPEECH_TIMEOUT at
        // 5000.
        long[] at = heard ? new long[] {100, 600, 1200, 1500} : new long[] {100, 5000};
        for (int i = 0; i < steps.length; i++) {
            Runnable step = steps[i];
            main.postDelayed(() -> {
                // A cancelled, destroyed or restarted session hears nothing more.
                if (!shadow.isDestroyed() && shadow.getLastRecognizerIntent() == intent
                    && ShadowSpeechRecognizer.getLatestSpeechRecognizer() == recognizer) {
                    step.run();
                }
            }, at[i]);
        }
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Reads little-endian signed 16-bit samples. The low byte is masked and the high byte
            // sign-extends through the shift. A trailing odd byte is ignored.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /** Any file plays for as long as its MP3 frames last; a file that is not MP3 fails as malformed. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // Takes the path stored in the DataSource through reflection on its "dataSource" field,
        // then measures that file's MP3 frames.
        String path = ReflectionHelpers.getField(source, "dataSource");
        long millis;
        try {
            millis = CloudVoiceServer.mp3Millis(Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            millis = -1;
        }
        // Any read or parse failure sets millis to -1. The duration is then clamped to 1 ms, and a
        // MEDIA_ERROR_MALFORMED error is scheduled at offset 0 so playback fails at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) Math.max(millis, 1), 0);
        if (millis < 0) {
            info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
        return info;
    }

    /** One recording: the fed PCM, then silence, delivered in real time (16 kHz mono 16-bit: 32 bytes a ms). */
    private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        /**
         * Captured at construction, so a feedWav call made while recording does not change this
         * recording.
         */
        private final byte[] pcm = micPcm;
        /**
         * The clock starts when the provider first creates this Mic for the record, not when
         * startRecording is called.
         */
        private final long startNanos = System.nanoTime();
        private long delivered;

        Mic(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Rounding down to an even size keeps each 16-bit sample whole.
            size &= ~1;
            long available;
            // Available bytes are whole elapsed milliseconds times 32, minus what was already
            // delivered. For example, 250 ms in with 6400 bytes delivered leaves 8000 − 6400 =
            // 1600 bytes.
            while ((available = (System.nanoTime() - startNanos) / 1_000_000L * 32 - delivered) < size) {
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }
                // A non-blocking read, or a record that is no longer recording, does not wait. It
                // returns 0 after a 2 ms pause, unless a non-blocking read finds some bytes ready,
                // in which case it delivers those (trimmed to even). A blocking read while
                // recording polls every 5 ms until the full size is ready.
                if (!blocking || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (available <= 0 || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        sleepQuietly(2);
                        return 0;
                    }
                    size = (int) available & ~1;
                    break;
                }
                sleepQuietly(5);
            }
            for (int i = 0; i < size; i++) {
                long at = delivered + i;
                // Past the end of the fed PCM, or with no PCM at all, the microphone delivers
                // zeros, which is silence.
                buffer[offset + i] = pcm != null && at < pcm.length ? pcm[(int) at] : 0;
            }
            delivered += size;
            return size;
        }

        /**
         * Restores the interrupt flag, so the check at the top of the wait loop sees it and the
         * read returns 0.
         */
        private static void sleepQuietly(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
