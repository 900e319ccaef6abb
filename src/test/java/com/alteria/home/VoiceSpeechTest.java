package com.alteria.home;

import static com.alteria.home.VoiceHost.KEY;
import static com.alteria.home.VoiceHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** SkinVoice's speech side: system TTS, the keystore-encrypted settings and the cloud voices. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSpeechTest {
    /**
     * The ElevenLabs voice id these tests save along with a key.
     */
    private static final String ELEVEN_VOICE = "7oddGhJ0WqXmOhNd2aTs";
    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bridge = VoiceHost.launch(app);
    }

    private PluginCall resolved(String method, String json) {
        PluginCall call = call(bridge, method, json);
        assertTrue(method + " rejected: " + call.getRejectMessage(), call.isResolved());
        // Returns the settled call rather than its data, so callers can pick out resolved data or
        // just confirm that playback resolved.
        return call;
    }

    private void reject(String message, String method, String json) {
        // Compares the whole reject message exactly; a null message from a resolved call fails
        // too.
        assertEquals(message, call(bridge, method, json).getRejectMessage());
    }

    private void saveKeys(String key) {
        // Saves the same key for both providers. Passing KEY makes both clouds accept it, while
        // "sk-unknown" makes both reject it.
        resolved("saveElevenLabsConfig", "{\"apiKey\":\"" + key + "\",\"voiceId\":\"" + ELEVEN_VOICE + "\"}");
        resolved("saveMinimaxConfig", "{\"apiKey\":\"" + key + "\",\"voiceId\":\"male-qn-qingse\"}");
    }

    private static byte[] dataUrlBytes(JSObject result) {
        String url = result.optString("audioDataUrl");
        // The result must be an MP3 data URL; the bytes after the base64 prefix are decoded for
        // the frame checks.
        assertTrue(url, url.startsWith("data:audio/mpeg;base64,"));
        return Base64.decode(url.substring("data:audio/mpeg;base64,".length()), Base64.NO_WRAP);
    }

    @Test
    public void speakResolvesWhenTheUtteranceIsDone() {
        // The text is trimmed before it is spoken, and text that is blank once trimmed is
        // rejected.
        resolved("speak", "{\"text\":\"  你好  \"}");
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        reject("没有可朗读的文字", "speak", "{\"text\":\"  \"}");
    }

    @Test
    public void speakRejectsWhenTtsIsNotReady() {
        // Set after setUp's launch but before the looper has run initEngine's 50 ms post. The
        // engine's init listener is therefore never called.
        VoiceHost.tts = VoiceHost.Tts.NEVER_READY;
        PluginCall waiting = bridge.call("SkinVoice", "speak", new JSObject().put("text", "hi"));
        // Still pending at 5.9 s and rejected by 6.1 s, which puts the plugin's readiness timeout
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertFalse(waiting.isSettled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(waiting.getRejectMessage(), waiting.getRejectMessage().startsWith("系统语音准备超时"));

        // Relaunching resets tts to READY, so FAILS has to be set afterwards. The new engine's
        // init then reports ERROR while speak is waiting.
        bridge = VoiceHost.launch(app);
        VoiceHost.tts = VoiceHost.Tts.FAILS;
        reject("手机系统朗读初始化失败", "speak", "{\"text\":\"hi\"}");
    }

    @Test
    public void configRoundTripKeepsOnlyCiphertext() {
        assertFalse(resolved("getElevenLabsConfig", "{}").getResolvedData().optBoolean("configured"));
        reject("请填写 ElevenLabs Voice ID", "saveElevenLabsConfig", "{\"apiKey\":\"" + KEY + "\"}");
        reject("请填写 ElevenLabs API Key", "saveElevenLabsConfig", "{\"voiceId\":\"" + ELEVEN_VOICE + "\"}");
        resolved("saveElevenLabsConfig", "{\"apiKey\":\"" + KEY + "\",\"voiceId\":\"v1\"}");
        String stored = app.getSharedPreferences("skin_elevenlabs", Context.MODE_PRIVATE).getString("encrypted_api_key", "");
        // The stored value is two base64 parts joined by a dot, and the plain key never appears in
        // it.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+") && !stored.contains(KEY));

        // A blank key keeps the stored one, encrypted anew.
        resolved("saveElevenLabsConfig", "{\"voiceId\":\"" + ELEVEN_VOICE + "\",\"modelId\":\"eleven_multilingual_v2\"}");
        String again = app.getSharedPreferences("skin_elevenlabs", Context.MODE_PRIVATE).getString("encrypted_api_key", "");
        // Saving without a key re-encrypts the stored key, so the stored text differs from before.
        // The fields read back below show that the key is still configured.
        assertFalse(again.equals(stored));
        JSObject config = resolved("getElevenLabsConfig", "{}").getResolvedData();
        assertTrue(config.optBoolean("configured"));
        assertEquals(ELEVEN_VOICE, config.optString("voiceId"));
        assertEquals("eleven_multilingual_v2", config.optString("modelId"));
        // The stored key still works with the cloud, which issues a token with this prefix.
        assertTrue(resolved("createElevenLabsTtsToken", "{}").getResolvedData().optString("token").startsWith("sutkn_"));

        resolved("clearElevenLabsConfig", "{}");
        assertFalse(resolved("getElevenLabsConfig", "{}").getResolvedData().optBoolean("configured"));
        // After clearing, the cloud methods reject before making any request.
        reject("请先在声音设置中保存 ElevenLabs API Key", "speakElevenLabs", "{\"text\":\"hello\"}");
    }

    @Test
    public void cloudSpeechPlaysWhatTheServerReturned() {
        saveKeys(KEY);
        // Each call resolves only after the returned audio has played, over the duration VoiceHost
        // computes from its MP3 frames.
        resolved("speakElevenLabs", "{\"text\":\"hello there\"}");
        resolved("speakMinimax", "{\"text\":\"晚上好\"}");
        reject("没有可朗读的英文", "speakElevenLabs", "{\"text\":\"\"}");
    }

    @Test
    public void voiceMessagesResolveDataUrlsOfTheAudio() {
        saveKeys(KEY);
        JSObject eleven = resolved("generateElevenLabsVoiceMessage", "{\"text\":\"hello there, friend\"}").getResolvedData();
        byte[] mp3 = dataUrlBytes(eleven);
        // MPEG-2 layer III frames at 22050 Hz, as mp3_22050_32 asks; longer text, longer audio.
        assertEquals(0xF3, mp3[1] & 0xFF);
        assertEquals("hello there, friend", eleven.optString("transcript"));
        // The estimate comes back as 5 seconds for this three-word text.
        assertEquals(5, eleven.optInt("estimatedDuration"));
        byte[] longer = dataUrlBytes(resolved("generateElevenLabsVoiceMessage", "{\"text\":\"hello there, my dear friend\"}").getResolvedData());
        // A longer text gives more audio bytes.
        assertTrue(longer.length > mp3.length);

        JSObject minimax = resolved("generateMinimaxVoiceMessage", "{\"text\":\"晚上好\"}").getResolvedData();
        // MiniMax audio carries a different frame header byte from the ElevenLabs audio above.
        assertEquals(0xFB, dataUrlBytes(minimax)[1] & 0xFF);
        assertEquals(1, minimax.optInt("estimatedDuration"));
        reject("语音条内容不能为空", "generateMinimaxVoiceMessage", "{\"text\":\" \"}");
    }

    @Test
    public void minimaxVoicesListPreviewDesignAndClone() throws Exception {
        saveKeys(KEY);
        JSObject list = resolved("listMinimaxVoices", "{}").getResolvedData();
        assertEquals("male-qn-qingse", list.getJSONArray("systemVoices").getJSONObject(0).getString("voice_id"));
        assertEquals(0, list.getJSONArray("clonedVoices").length());

        JSObject designed = resolved("designMinimaxVoice", "{\"prompt\":\"温柔的少年音\",\"previewText\":\"你好\",\"voiceId\":\"DesignVoice01\"}").getResolvedData();
        assertEquals("DesignVoice01", designed.optString("voiceId"));
        assertEquals(0xFB, dataUrlBytes(designed)[1] & 0xFF);

        // Twelve seconds of audio, half tone and half silence, is long enough for cloning. The
        // three-second sample below is rejected for being too short.
        String sample = Base64.encodeToString(VoiceHost.wav(6000, 6000), Base64.NO_WRAP);
        JSObject cloned = resolved("cloneMinimaxVoice", "{\"fileName\":\"me.wav\",\"audioBase64\":\"" + sample
            + "\",\"voiceId\":\"CloneVoice01\",\"previewText\":\"试听\"}").getResolvedData();
        assertEquals("CloneVoice01", cloned.optString("voiceId"));
        // The clone's preview comes back as a link on the MiniMax API host instead of a data URL.
        assertTrue(cloned.optString("previewUrl").startsWith("https://api.minimaxi.com/"));
        list = resolved("listMinimaxVoices", "{}").getResolvedData();
        // The new clone and the designed voice each show up in their own list.
        assertEquals("CloneVoice01", list.getJSONArray("clonedVoices").getJSONObject(0).getString("voice_id"));
        assertEquals("DesignVoice01", list.getJSONArray("designedVoices").getJSONObject(0).getString("voice_id"));

        resolved("previewMinimaxVoice", "{\"voiceId\":\"CloneVoice01\"}");
        // A second preview of the same clip plays from the cache.
        resolved("previewMinimaxVoice", "{\"voiceId\":\"CloneVoice01\"}");

        // An id already taken by the designed voice cannot be reused for a clone.
        reject("这个 Voice ID 已经被使用，请换一个新的 ID", "cloneMinimaxVoice",
            "{\"fileName\":\"me.wav\",\"audioBase64\":\"" + sample + "\",\"voiceId\":\"DesignVoice01\"}");
        String shortSample = Base64.encodeToString(VoiceHost.wav(3000, 0), Base64.NO_WRAP);
        reject("复刻音频时长需在 10 秒到 5 分钟之间", "cloneMinimaxVoice",
            "{\"fileName\":\"me.wav\",\"audioBase64\":\"" + shortSample + "\",\"voiceId\":\"CloneVoice02\"}");
        // "bad_" fails the plugin's voice id check, so only the start of that message is compared.
        assertTrue(call(bridge, "designMinimaxVoice", "{\"prompt\":\"p\",\"previewText\":\"t\",\"voiceId\":\"bad_\"}")
            .getRejectMessage().startsWith("Voice ID 需为 8–256 位"));
    }

    @Test
    public void cloudErrorsReachTheCaller() {
        // Without saved keys, the cloud methods reject before making any request.
        reject("请先在声音设置中保存 MiniMax API Key", "speakMinimax", "{\"text\":\"hi\"}");
        reject("请先填写 MiniMax API Key", "listMinimaxVoices", "{}");
        saveKeys("sk-unknown");
        reject("ElevenLabs API Key 无效，或没有 Scribe/临时令牌权限", "speakElevenLabs", "{\"text\":\"hi\"}");
        reject("MiniMax API Key 无效，或服务区域选择不对", "speakMinimax", "{\"text\":\"hi\"}");
        reject("ElevenLabs API Key 无效，或没有 Scribe/临时令牌权限", "createElevenLabsAsrToken", "{}");

        // A known key with an unknown voice id gets each provider's voice-not-found message.
        resolved("saveElevenLabsConfig", "{\"apiKey\":\"" + KEY + "\",\"voiceId\":\"no-such-voice\"}");
        reject("找不到这个 ElevenLabs Voice ID", "generateElevenLabsVoiceMessage", "{\"text\":\"hi\"}");
        resolved("saveMinimaxConfig", "{\"apiKey\":\"" + KEY + "\",\"voiceId\":\"no-such-voice\",\"region\":\"global\"}");
        reject("找不到这个 MiniMax Voice ID，或该音色不属于当前 API Key", "speakMinimax", "{\"text\":\"hi\"}");
    }
}
