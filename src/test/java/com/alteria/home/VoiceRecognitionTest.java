package com.alteria.home;

import static com.alteria.home.VoiceHost.KEY;
import static com.alteria.home.VoiceHost.call;
import static com.alteria.home.VoiceHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** SkinVoice's listening side: system and fallback recognition, realtime streaming, voice notes and transcription. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {
    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before launch so recording methods do not stop at a permission
        // request; the last test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge = VoiceHost.launch(app);
    }

    /**
     * Fails the test with the plugin's reject message when the call did not resolve within
     * VoiceHost.call's 20 s.
     */
    private JSObject resolved(String method, String json) {
        PluginCall call = call(bridge, method, json);
        assertTrue(method + " rejected: " + call.getRejectMessage(), call.isResolved());
        return call.getResolvedData();
    }

    private List<JSONObject> events(String name) {
        return VoiceHost.events(bridge, name);
    }

    private boolean waitFor(String event) {
        // Waits up to 15 s of real time, with the looper advancing alongside, for at least one
        // event of that name.
        return runUntil(() -> !events(event).isEmpty(), 15_000L);
    }

    @Test
    public void systemRecognizerEmitsPartialAndFinalText() {
        // An 800 ms tone is loud enough for the scripted recognizer to "hear", so it emits the
        // half-sentence partial and then the full sentence.
        VoiceHost.feedWav(VoiceHost.wav(800, 400));
        resolved("startRecognition", "{}");
        assertTrue(waitFor("recognitionFinal"));
        assertEquals("hello from", events("recognitionPartial").get(0).optString("text"));
        assertEquals("hello from the microphone", events("recognitionFinal").get(0).optString("text"));

        // Nothing said: the recognizer times out and the error is reported.
        VoiceHost.feedWav(null);
        resolved("startRecognition", "{}");
        // Advancing 6 s passes the 5000 ms timeout step of the silent script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, events("recognitionError").get(0).optInt("code"));
    }

    @Test
    public void fallbackRecordingAutoStopsAfterSpeechAndSilence() {
        VoiceHost.systemRecognizer(app, false);
        // With no system recognizer installed, startRecognition rejects unless it is given an
        // ElevenLabs key for the fallback path.
        assertTrue(call(bridge, "startRecognition", "{}").getRejectMessage().startsWith("这台设备没有可用的系统语音识别服务"));
        resolved("saveElevenLabsConfig", "{\"apiKey\":\"" + KEY + "\",\"voiceId\":\"7oddGhJ0WqXmOhNd2aTs\"}");
        // 600 ms of tone followed by 5 s of silence, giving the auto-stop enough speech and then
        // enough quiet to end the recording by itself.
        VoiceHost.feedWav(VoiceHost.wav(600, 5000));
        resolved("startRecognition", "{\"autoStop\":true}");
        assertTrue(waitFor("recognitionFinal"));
        String text = events("recognitionFinal").get(0).optString("text");
        assertTrue(text, text.startsWith("speech 0.6 s of "));
        assertEquals("processing", events("recognitionState").get(1).optString("state"));
    }

    @Test
    public void streamingRecognitionSendsPartialAndFinalTextUntilStopped() {
        resolved("saveElevenLabsConfig", "{\"apiKey\":\"" + KEY + "\",\"voiceId\":\"7oddGhJ0WqXmOhNd2aTs\"}");
        String token = resolved("createElevenLabsAsrToken", "{}").optString("token");
        VoiceHost.feedWav(VoiceHost.wav(600, 3000));
        resolved("startElevenLabsStreamingRecognition", "{\"token\":\"" + token + "\"}");
        assertTrue(waitFor("streamingRecognitionFinal"));
        // The first partial reports 0.2 s of speech, and the final reports the full 0.6 s tone.
        assertEquals("speech 0.2 s", events("streamingRecognitionPartial").get(0).optString("text"));
        assertEquals("speech 0.6 s", events("streamingRecognitionFinal").get(0).optString("text"));
        assertEquals("listening", events("streamingRecognitionState").get(1).optString("state"));

        resolved("stopElevenLabsStreamingRecognition", "{}");
        assertTrue(waitFor("streamingRecognitionEnded"));
        // The token was single-use.
        String message = call(bridge, "startElevenLabsStreamingRecognition", "{\"token\":\"" + token + "\"}").getRejectMessage();
        assertTrue(message, message.contains("401"));
    }

    @Test
    public void voiceNoteReturnsAWavOfWhatWasRecorded() {
        VoiceHost.feedWav(VoiceHost.wav(500, 0));
        resolved("startVoiceNote", "{}");
        // Records for about one second of real time. The condition is never true, so runUntil just
        // runs out its timeout.
        runUntil(() -> false, 1000L);
        JSObject note = resolved("stopVoiceNote", "{}");
        byte[] wav = Base64.decode(note.optString("base64"), Base64.NO_WRAP);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16000, header.getInt(24));
        // The data size at offset 40 must equal everything after the 44-byte header. The duration
        // is that byte count divided by 32000, which is 16 kHz times 2 bytes.
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals("audio/wav", note.optString("mimeType"));
        assertEquals((wav.length - 44) / 32000.0, note.optDouble("duration"), 1e-9);
        assertTrue(note.optDouble("duration") >= 0.5 && note.optDouble("duration") < 3);
        // Sample 19 sits near a crest of the 220 Hz tone (about 7980), so its magnitude lies
        // within 400 of 8000 when the note carries the fed audio.
        assertEquals(8000, Math.abs(header.getShort(44 + 2 * 19)), 400);
        // A second stop, with no note recording, rejects.
        assertEquals("录音已取消或没有录到声音", call(bridge, "stopVoiceNote", "{}").getRejectMessage());
    }

    @Test
    public void transcribeSiliconFlowAudio() {
        resolved("saveSiliconFlowConfig", "{\"apiKey\":\"" + KEY + "\"}");
        String speech = Base64.encodeToString(VoiceHost.wav(700, 300), Base64.NO_WRAP);
        JSObject result = resolved("transcribeSiliconFlowAudio", "{\"base64\":\"" + speech + "\"}");
        assertEquals("speech 0.7 s of 1.0 s", result.optString("transcript"));
        assertEquals("siliconflow", result.optString("engine"));

        String silence = Base64.encodeToString(VoiceHost.wav(0, 1000), Base64.NO_WRAP);
        assertEquals("硅基流动未识别到文字，请靠近麦克风重试",
            call(bridge, "transcribeSiliconFlowAudio", "{\"base64\":\"" + silence + "\"}").getRejectMessage());
        assertEquals("请使用内置录音的 WAV 格式",
            call(bridge, "transcribeSiliconFlowAudio", "{\"base64\":\"" + speech + "\",\"mimeType\":\"audio/mpeg\"}").getRejectMessage());
        resolved("saveSiliconFlowConfig", "{\"apiKey\":\"sk-unknown\"}");
        assertEquals("硅基流动转写失败：密钥无效或无识别权限",
            call(bridge, "transcribeSiliconFlowAudio", "{\"base64\":\"" + speech + "\"}").getRejectMessage());
    }

    @Test
    public void withoutMicrophonePermissionRecordingRejects() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Called directly rather than through VoiceHost.call, so the permission request can be
        // answered before waiting on the result.
        PluginCall call = bridge.call("SkinVoice", "startVoiceNote", new JSObject());
        Activity activity = bridge.getActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Replays the activity's last permission request as denied, which makes the plugin reject
        // the pending call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("请允许麦克风权限后再发语音", call.getRejectMessage());
    }
}
