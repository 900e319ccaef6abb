package com.alteria.home;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

@CapacitorPlugin(
    name = "SkinVoice",
    permissions = {
        @Permission(alias = "microphone", strings = { "android.permission.RECORD_AUDIO" })
    }
)
public class SkinVoicePlugin extends Plugin {
  private SpeechRecognizer recognizer;
  // A single thread runs every network task one at a time, in the order submitted. A clone upload
  // can hold it for up to 90 s of read time, which delays any token request queued after it.
  private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
  // Synchronized because clearMinimaxConfig clears it on the plugin call thread while network
  // tasks run on networkExecutor. The wrapper locks single calls only, so iterating the map still
  // needs a synchronized block on it.
  private final Map<String, byte[]> minimaxPreviewCache = Collections.synchronizedMap(
    new MinimaxPreviewCache(16, 0.75F, true)
  );
  private final AtomicInteger fallbackAsrGeneration;
  private volatile boolean usingElevenLabsFallbackAsr;
  private volatile String offlineAsrModelPath;
  // sticky: once Vosk's native lib can't load here, stop retrying every recording
  private volatile boolean voskNativeBroken;

  // returns the directory holding the unpacked model (passed to new Model(path))
  private String unpackOfflineAsrModel() throws Exception {
    File dir = new File(getContext().getFilesDir(), "model");
    File marker = new File(dir, ".unpacked");
    // The marker is written only after the copy finishes. An interrupted copy leaves no marker, so
    // the next call wipes the partial directory and copies again.
    if (!marker.isFile()) {
      deleteRecursively(dir);
      // mkdirs returns false when the directory already exists, so failure is reported only if it
      // still is not a directory.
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
      // The model is loaded and released on every transcription. Closing the recognizer first
      // matters because it is built from this model.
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
      // Exceptions pass through unchanged. Other Throwables are wrapped, keeping their message or
      // using a generic one when it is null.
      throw (throwable instanceof Exception)
        ? (Exception) throwable
        : new Exception(throwable.getMessage() == null ? "离线语音识别失败" : throwable.getMessage());
    }
  }

  public static void dispatchEmitStreamingError(SkinVoicePlugin plugin, com.getcapacitor.v_2 event) {
    plugin.emitStreamingErrorNow(event);
  }

  // uploads reference audio for cloning and returns MiniMax's file id
  private long uploadMinimaxCloneAudio(String apiKey, String region, String fileName, byte[] audio) throws Exception {
    // The boundary is a fixed prefix plus 32 hex digits from a random UUID, so it is unlikely to
    // occur inside the audio bytes.
    String boundary = "SkinMiniMax" + UUID.randomUUID().toString().replace("-", "");
    HttpURLConnection connection = null;
    long fileId;
    try {
      connection = (HttpURLConnection) new URL(minimaxApiBase(region) + "/v1/files/upload").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(90000);
      connection.setDoOutput(true);
      // Chunked streaming sends the audio (up to 20 MiB) as it is written. Without it,
      // HttpURLConnection buffers the whole body to compute Content-Length.
      connection.setChunkedStreamingMode(8192);
      connection.setRequestProperty("Authorization", "Bearer " + apiKey);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      String lowerName = fileName.toLowerCase(Locale.ROOT);
      // The type follows the extension. Anything that is not .wav or .m4a is sent as audio/mpeg,
      // and cloneMinimaxVoice admits only mp3, m4a or wav.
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
      // A missing "file" object or file_id gives 0, which is treated as a failed upload.
      fileId = file == null ? 0L : file.optLong("file_id", 0L);
      if (fileId == 0L) {
        throw new Exception("MiniMax 没有返回复刻文件 ID");
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
    return fileId;
  }

  private String uploadSiliconFlowWav(byte[] wav) throws Exception {
    String apiKey = decryptSecret(siliconflowPrefs().getString("encrypted_api_key", ""));
    if (apiKey.isEmpty()) {
      throw new Exception("请先在朗读设置→语音识别兜底中保存 SiliconFlow API Key");
    }
    SharedPreferences prefs = siliconflowPrefs();
    String model = prefs.getString("stt_model", "FunAudioLLM/SenseVoiceSmall");
    // getString returns the default only when the key is absent, so a stored empty value is
    // replaced here as well.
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
        // Each part ends with its own CRLF, so the closing delimiter follows directly.
        output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      }
      status = connection.getResponseCode();
      body = status >= 200 && status < 300
        ? readAllText(connection.getInputStream(), 200000)
        : readText(connection.getErrorStream());
    } finally {
      if (connection != null) connection.disconnect();
    }
    // The body has already been read, so the status is checked after the connection is released.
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
    // The pattern needs a leading letter and a trailing letter or digit; the length check above
    // sets 8–256. For example, "myVoice01" passes and "myVoice_" fails.
    return value.matches("^[A-Za-z][A-Za-z0-9_-]*[A-Za-z0-9]$");
  }

  @PermissionCallback
  private void voiceNotePermissionResult(PluginCall call) {
    // This runs after the permission dialog. Only an explicit grant starts recording; anything
    // else rejects the call.
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      startVoiceNote(call);
      return;
    }
    call.j("请允许麦克风权限后再发语音", null, null);
  }

  public static void dispatchCreateElevenLabsTtsToken(SkinVoicePlugin plugin, String apiKey, String voiceId,
      String modelId, PluginCall call) {
    plugin.requestElevenLabsTtsToken(apiKey, voiceId, modelId, call);
  }

  private static void writeMultipartField(OutputStream output, String boundary, String name, String value) throws Exception {
    output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    output.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
  }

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
    plugin.captureVoiceNoteAudio(record, pcm);
  }

  @PluginMethod
  public void cancelRecognition(PluginCall call) {
    // invalidates any fallback recognition still in flight
    fallbackAsrGeneration.incrementAndGet();
    // Which stop path runs depends on whether the ElevenLabs fallback recognizer is active. Either
    // way it runs on the UI thread.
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

  @PluginMethod
  public void clearElevenLabsConfig(PluginCall call) {
    // Any ElevenLabs speech is stopped before its saved settings are wiped.
    cancelElevenSpeech("语音已停止");
    elevenPrefs().edit().clear().apply();
    call.resolve();
  }

  @PluginMethod
  public void clearMinimaxConfig(PluginCall call) {
    cancelMinimaxSpeech("语音已停止");
    // Cached previews are dropped together with the config, so none outlive the key and voices
    // that produced them.
    minimaxPreviewCache.clear();
    minimaxPrefs().edit().clear().apply();
    call.resolve();
  }

  @PluginMethod
  public void clearSiliconFlowConfig(PluginCall call) {
    siliconflowPrefs().edit().clear().apply();
    call.resolve();
  }

  @PluginMethod
  public void cloneMinimaxVoice(PluginCall call) {
    String fileName = safeMinimaxAudioFileName(call.getString("fileName", "clone.mp3"));
    String audioBase64 = call.getString("audioBase64", "").trim();
    String voiceId = call.getString("voiceId", "").trim();
    String previewText = call.getString("previewText", "").trim();
    String modelId = call.getString("modelId", "speech-2.8-hd").trim();
    // Boolean.TRUE.equals treats a null value as false. Noise reduction defaults to off and volume
    // normalization to on.
    boolean needNoiseReduction = Boolean.TRUE.equals(call.getBoolean("needNoiseReduction", Boolean.FALSE));
    boolean needVolumeNormalization = Boolean.TRUE.equals(call.getBoolean("needVolumeNormalization", Boolean.TRUE));
    // Parameter checks run before decoding and key lookup, so a rejected request never reaches the
    // network.
    if (!validCustomMinimaxVoiceId(voiceId)) {
      call.j("Voice ID 需为 8–256 位，以英文字母开头，只含字母、数字、-、_，且不能以 - 或 _ 结尾", null, null);
      return;
    }
    // The clone preview allows up to 1000 characters; designMinimaxVoice allows 500.
    if (previewText.length() > 1000) {
      call.j("试听台词最多 1000 个字符", null, null);
      return;
    }
    if (!fileName.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|wav)$")) {
      call.j("只支持 MP3、M4A、WAV 音频", null, null);
      return;
    }
    byte[] audio;
    try {
      audio = Base64.decode(audioBase64, Base64.DEFAULT);
    } catch (Exception e) {
      call.j("读取音频失败，请重新选择文件", null, null);
      return;
    }
    if (audio.length == 0) {
      call.j("请选择要复刻的音频", null, null);
      return;
    }
    // The limit is 20,971,520 bytes of decoded audio. The Base64 string for that size is about a
    // third larger.
    if (audio.length > 20 * 1024 * 1024) {
      call.j("复刻音频不能超过 20MB", null, null);
      return;
    }
    String apiKey;
    try {
      apiKey = minimaxApiKeyForCall(call);
    } catch (Exception e) {
      call.j("MiniMax 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.j("请先填写 MiniMax API Key", null, null);
      return;
    }
    String region = minimaxRegionForCall(call);
    // All inputs are captured as locals, and the call is settled from the network thread.
    networkExecutor.execute(() -> runCloneMinimaxVoice(apiKey, region, fileName, audio, voiceId,
      needNoiseReduction, needVolumeNormalization, previewText, modelId, call));
  }

  @PluginMethod
  public void createElevenLabsAsrToken(PluginCall call) {
    SharedPreferences prefs = elevenPrefs();
    String apiKey;
    try {
      apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
    } catch (Exception e) {
      call.j("ElevenLabs 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.j("请先在声音设置中保存 ElevenLabs API Key", null, null);
      return;
    }
    networkExecutor.execute(new VoicePluginNetworkRunnable(this, apiKey, call, 0));
  }

  @PluginMethod
  public void createElevenLabsTtsToken(PluginCall call) {
    SharedPreferences prefs = elevenPrefs();
    String apiKey;
    try {
      apiKey = decryptSecret(prefs.getString("encrypted_api_key", ""));
    } catch (Exception e) {
      call.j("ElevenLabs 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.j("请先在声音设置中保存 ElevenLabs API Key", null, null);
      return;
    }
    String voiceId = prefs.getString("voice_id", "");
    // The model falls back to a default, but the voice ID has none and is required.
    String modelId = prefs.getString("model_id", "eleven_flash_v2_5");
    if (voiceId.isEmpty()) {
      call.j("请先填写 ElevenLabs Voice ID", null, null);
      return;
    }
    networkExecutor.execute(() -> requestElevenLabsTtsToken(apiKey, voiceId, modelId, call));
  }

  @PluginMethod
  public void designMinimaxVoice(PluginCall call) {
    String prompt = call.getString("prompt", "").trim();
    String previewText = call.getString("previewText", "").trim();
    String voiceId = call.getString("voiceId", "").trim();
    if (prompt.isEmpty()) {
      call.j("请先描述想要的声音", null, null);
      return;
    }
    if (previewText.isEmpty()) {
      call.j("请填写试听台词", null, null);
      return;
    }
    if (previewText.length() > 500) {
      call.j("试听台词最多 500 个字符", null, null);
      return;
    }
    // A voice ID is optional here; an empty one skips validation.
    if (!voiceId.isEmpty() && !validCustomMinimaxVoiceId(voiceId)) {
      call.j("Voice ID 需为 8–256 位，以英文字母开头，只含字母、数字、-、_，且不能以 - 或 _ 结尾", null, null);
      return;
    }
    String apiKey;
    try {
      apiKey = minimaxApiKeyForCall(call);
    } catch (Exception e) {
      call.j("MiniMax 密钥读取失败，请重新保存", null, null);
      return;
    }
    if (apiKey.isEmpty()) {
      call.j("请先填写 MiniMax API Key", null, null);
      return;
    }
    String region = minimaxRegionForCall(call);
    networkExecutor.execute(() -> runDesignMinimaxVoice(region, apiKey, prompt, previewText, voiceId, call));
  }
}
