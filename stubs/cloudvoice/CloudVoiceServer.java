// Stand-in for the ElevenLabs, MiniMax and SiliconFlow cloud voice APIs (servers that can't be had here): one local HTTPS server on mockwebserver.
package cloudvoice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the requests the voice plugin sends to api.elevenlabs.io, api.minimaxi.com, api.minimax.io and
 * api.siliconflow.cn. The JVM reaches it through jdk.net.hosts.file (the hosts mapped to 127.0.0.1) and a
 * trust store holding this server's root certificate. Every answer is computed from the request.
 */
public final class CloudVoiceServer extends Dispatcher {
    public static final String[] HOSTS = {"api.elevenlabs.io", "api.minimaxi.com", "api.minimax.io", "api.siliconflow.cn"};
    // Layer III bitrates (kbps) by header index, for MPEG-1 (32-48 kHz) and MPEG-2 (16-24 kHz).
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final String[] SYSTEM_VOICES = {"male-qn-qingse", "female-shaonv", "female-yujie", "presenter_male", "audiobook_female_1"};

    private final Set<String> keys = new HashSet<>();
    private final Map<String, String[]> tokens = new HashMap<>();            // token -> {key, kind}
    private final Map<String, JSONArray> cloned = new HashMap<>();           // key -> voice_cloning
    private final Map<String, JSONArray> designed = new HashMap<>();         // key -> voice_generation
    private final Map<Long, Object[]> files = new HashMap<>();               // file_id -> {key, name, bytes}
    private final AtomicLong counter = new AtomicLong();
    private final HeldCertificate root;
    private final HeldCertificate leaf;
    private MockWebServer server;

    public CloudVoiceServer(Collection<String> knownKeys) {
        keys.addAll(knownKeys);
        root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Cloud voice stand-in root").build();
        HeldCertificate.Builder leafBuilder = new HeldCertificate.Builder().signedBy(root).commonName(HOSTS[0]);
        for (String host : HOSTS) leafBuilder.addSubjectAlternativeName(host);
        leaf = leafBuilder.build();
    }

    /** Listens on 127.0.0.1:port; waits up to waitMs while another process holds the port. */
    public void start(int port, long waitMs) throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build();
        long deadline = System.nanoTime() + waitMs * 1_000_000L;
        while (true) {
            MockWebServer candidate = new MockWebServer();
            candidate.setProtocols(List.of(Protocol.HTTP_1_1));
            candidate.useHttps(serverCerts.sslSocketFactory(), false);
            candidate.setDispatcher(this);
            try {
                candidate.start(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
                server = candidate;
                return;
            } catch (BindException busy) {
                if (System.nanoTime() > deadline) throw busy;
                Thread.sleep(250);
            }
        }
    }

    /**
     * Makes this JVM trust the server: a PKCS12 trust store holding the JDK's trusted roots plus this
     * server's root becomes javax.net.ssl.trustStore (read by every TrustManagerFactory built afterwards,
     * as OkHttp does per client) and the default SSLContext (HttpsURLConnection).
     */
    public void trustInThisJvm() throws Exception {
        TrustManagerFactory previous = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        previous.init((KeyStore) null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        int n = 0;
        for (javax.net.ssl.TrustManager tm : previous.getTrustManagers()) {
            if (!(tm instanceof X509TrustManager)) continue;
            for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) store.setCertificateEntry("ca" + n++, cert);
        }
        store.setCertificateEntry("cloud-voice-root", root.certificate());
        File file = File.createTempFile("cloudvoice-trust", ".p12");
        file.deleteOnExit();
        char[] password = "changeit".toCharArray();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String host = request.getHeader("Host") == null ? "" : request.getHeader("Host").replaceAll(":\\d+$", "");
            String path = url.encodedPath();
            if (host.equals("api.elevenlabs.io")) return eleven(request, url, path);
            if (host.equals("api.minimaxi.com") || host.equals("api.minimax.io")) return minimax(request, path, host);
            if (host.equals("api.siliconflow.cn")) return siliconflow(request, path);
            return json(404, new JSONObject().put("error", "unknown host " + host));
        } catch (Exception error) {
            return new MockResponse().setResponseCode(400).setBody("bad request: " + error.getMessage());
        }
    }

    // ---- ElevenLabs ----

    private MockResponse eleven(RecordedRequest request, HttpUrl url, String path) throws Exception {
        if (path.equals("/v1/speech-to-text/realtime")) return realtime(url);
        String key = request.getHeader("xi-api-key");
        if (!known(key)) return json(401, new JSONObject().put("detail", new JSONObject().put("status", "invalid_api_key").put("message", "Invalid API key")));
        if (path.startsWith("/v1/text-to-speech/") && "POST".equals(request.getMethod())) {
            String[] parts = path.substring("/v1/text-to-speech/".length()).split("/");
            // Voice IDs are only checked for being 20 letters or digits here, so any well-formed
            // ID gets audio, unlike ElevenLabs, which looks the voice up and answers
            // voice_not_found for one that does not exist.
            if (!parts[0].matches("[A-Za-z0-9]{20}")) {
                return json(404, new JSONObject().put("detail", new JSONObject().put("status", "voice_not_found").put("message", "A voice with the voice_id " + parts[0] + " was not found.")));
            }
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            String text = body.optString("text", "");
            String model = body.optString("model_id", "");
            if (text.trim().isEmpty() || !model.startsWith("eleven_")) {
                return json(400, new JSONObject().put("detail", new JSONObject().put("status", "invalid_request").put("message", "text and a known model_id are required")));
            }
            String format = url.queryParameter("output_format") == null ? "mp3_44100_128" : url.queryParameter("output_format");
            String[] f = format.split("_");
            double speed = body.optJSONObject("voice_settings") == null ? 1.0 : body.optJSONObject("voice_settings").optDouble("speed", 1.0);
            // The body is silent MP3 frames whose length comes from the text (80 ms a character,
            // divided by speed), not synthesized speech as ElevenLabs returns. An output_format
            // outside the MP3 rates and bitrates silentMp3 knows, such as pcm_16000, fails here
            // (f[2] does not exist) and comes back as a 400 from dispatch, while ElevenLabs serves
            // PCM formats.
            byte[] mp3 = silentMp3(Integer.parseInt(f[1]), Integer.parseInt(f[2]), speechMillis(text, speed));
            return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(mp3));
        }
        if (path.startsWith("/v1/single-use-token/") && "POST".equals(request.getMethod())) {
            String kind = path.substring("/v1/single-use-token/".length());
            if (!kind.equals("realtime_scribe") && !kind.equals("tts_websocket")) return json(422, new JSONObject().put("detail", "unknown token type"));
            String token = "sutkn_" + hex(sha256(key + "|" + kind + "|" + counter.incrementAndGet())).substring(0, 40);
            synchronized (this) { tokens.put(token, new String[] {key, kind}); }
            return json(200, new JSONObject().put("token", token));
        }
        if (path.equals("/v1/speech-to-text") && "POST".equals(request.getMethod())) {
            Map<String, Object[]> form = multipart(request);
            if (!form.containsKey("model_id") || !form.containsKey("file")) return json(422, new JSONObject().put("detail", "model_id and file are required"));
            // Only a 16-bit PCM WAV upload is read here; any other audio makes transcript throw
            // and the request ends as a 400, whereas ElevenLabs accepts common compressed formats
            // too.
            String text = transcript((byte[]) form.get("file")[2]);
            // Language is always zho with probability 1.0, words is always empty, and text only
            // says how much of the audio is voiced (for example "speech 1.2 s of 3.0 s"), unlike
            // ElevenLabs, which returns the recognized words with their timings.
            return json(200, new JSONObject().put("language_code", "zho").put("language_probability", 1.0).put("text", text).put("words", new JSONArray()));
        }
        return json(404, new JSONObject().put("detail", "Not Found"));
    }

    private MockResponse realtime(HttpUrl url) throws Exception {
        String token = url.queryParameter("token");
        String[] owner;
        synchronized (this) { owner = token == null ? null : tokens.remove(token); }
        if (owner == null || !owner[1].equals("realtime_scribe") || !known(owner[0])) {
            return json(401, new JSONObject().put("detail", new JSONObject().put("status", "invalid_token").put("message", "Invalid or expired token")));
        }
        return new MockResponse().withWebSocketUpgrade(new RealtimeSession(url));
    }

    /** One realtime transcription session: energy VAD over the PCM chunks the client sends. */
    private final class RealtimeSession extends WebSocketListener {
        private final HttpUrl url;
        private final double threshold;
        private final long silenceCommitMs;
        private final long minSpeechMs;
        private long speechMs;
        private long silenceMs;

        RealtimeSession(HttpUrl url) {
            this.url = url;
            threshold = number(url, "vad_threshold", 0.4) * 1000.0;
            silenceCommitMs = (long) (number(url, "vad_silence_threshold_secs", 1.5) * 1000);
            minSpeechMs = (long) number(url, "min_speech_duration_ms", 100);
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            try {
                JSONObject config = new JSONObject();
                for (String name : url.queryParameterNames()) if (!name.equals("token")) config.put(name, url.queryParameter(name));
                socket.send(new JSONObject().put("message_type", "session_started").put("session_id", "sess_" + counter.incrementAndGet()).put("config", config).toString());
            } catch (Exception error) {
                socket.close(1011, "server_error");
            }
        }

        @Override
        public synchronized void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                if (!"input_audio_chunk".equals(message.optString("message_type"))) throw new Exception("unknown message_type");
                if (message.optInt("sample_rate", 16000) != 16000) throw new Exception("sample_rate must match audio_format pcm_16000");
                byte[] pcm = Base64.getDecoder().decode(message.getString("audio_base_64"));
                long ms = pcm.length / 32;
                // Speech is judged from the RMS energy of each whole chunk against vad_threshold
                // times 1000 (0.4 gives 400), and partial and committed transcripts only report
                // the voiced time, such as "speech 0.8 s". ElevenLabs sends the recognized text
                // instead.
                if (rms(pcm, 0, pcm.length) >= threshold) {
                    speechMs += ms;
                    silenceMs = 0;
                    if (speechMs >= minSpeechMs) socket.send(transcriptMessage("partial_transcript"));
                } else if (speechMs > 0) {
                    silenceMs += ms;
                }
                if (speechMs >= minSpeechMs && (silenceMs >= silenceCommitMs || message.optBoolean("commit", false))) commit(socket);
            } catch (Exception error) {
                socket.send("{\"message_type\":\"input_error\",\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}");
            }
        }

        @Override
        public synchronized void onClosing(WebSocket socket, int code, String reason) {
            if (speechMs >= minSpeechMs) commit(socket);
            socket.close(1000, null);
        }

        private void commit(WebSocket socket) {
            socket.send(transcriptMessage("committed_transcript"));
            speechMs = 0;
            silenceMs = 0;
        }

        private String transcriptMessage(String type) {
            return "{\"message_type\":\"" + type + "\",\"text\":" + JSONObject.quote(describe(speechMs / 1000.0)) + "}";
        }
    }

    // ---- MiniMax ----

    private MockResponse minimax(RecordedRequest request, String path, String host) throws Exception {
        String auth = request.getHeader("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!known(key)) return json(401, baseResp(new JSONObject(), 2049, "invalid api key"));
        if (!"POST".equals(request.getMethod())) return json(405, baseResp(new JSONObject(), 2013, "method not allowed"));
        if (path.equals("/v1/files/upload")) return upload(request, key);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        switch (path) {
            case "/v1/t2a_v2": {
                JSONObject voice = body.optJSONObject("voice_setting");
                JSONObject audio = body.optJSONObject("audio_setting");
                String text = body.optString("text", "");
                String voiceId = voice == null ? "" : voice.optString("voice_id", "");
                if (text.trim().isEmpty() || body.optString("model", "").isEmpty() || audio == null) return json(200, baseResp(new JSONObject(), 2013, "invalid params"));
                if (!voiceExists(key, voiceId)) return json(200, baseResp(new JSONObject(), 2054, "voice id not exist"));
                // MiniMax returns synthesized speech here; this code returns silent frames sized
                // from the text and speed, so only the lengths and sizes in extra_info follow the
                // request.
                byte[] mp3 = silentMp3(audio.optInt("sample_rate", 32000), audio.optInt("bitrate", 128000) / 1000, speechMillis(text, voice.optDouble("speed", 1.0)));
                JSONObject extra = new JSONObject().put("audio_length", mp3Millis(mp3)).put("audio_sample_rate", audio.optInt("sample_rate", 32000))
                    .put("audio_size", mp3.length).put("bitrate", audio.optInt("bitrate", 128000)).put("audio_format", "mp3")
                    .put("audio_channel", 1).put("word_count", text.length());
                return json(200, baseResp(new JSONObject().put("data", new JSONObject().put("audio", hex(mp3)).put("status", 2)).put("extra_info", extra), 0, "success"));
            }
            case "/v1/get_voice": {
                String type = body.optString("voice_type", "all");
                JSONObject result = new JSONObject();
                if (type.equals("all") || type.equals("system")) {
                    JSONArray system = new JSONArray();
                    // The system voice list is fixed at these five IDs, far fewer than MiniMax
                    // offers, so voiceExists rejects any other system voice ID with 2054.
                    for (String id : SYSTEM_VOICES) system.put(new JSONObject().put("voice_id", id).put("voice_name", id).put("description", new JSONArray()));
                    result.put("system_voice", system);
                }
                synchronized (this) {
                    if (type.equals("all") || type.equals("voice_cloning")) result.put("voice_cloning", new JSONArray(cloned.getOrDefault(key, new JSONArray()).toString()));
                    if (type.equals("all") || type.equals("voice_generation")) result.put("voice_generation", new JSONArray(designed.getOrDefault(key, new JSONArray()).toString()));
                }
                return json(200, baseResp(result, 0, "success"));
            }
            case "/v1/voice_design": {
                String prompt = body.optString("prompt", "").trim();
                String preview = body.optString("preview_text", "").trim();
                if (prompt.isEmpty() || preview.isEmpty()) return json(200, baseResp(new JSONObject(), 2013, "prompt and preview_text are required"));
                String voiceId = body.optString("voice_id", "");
                if (voiceId.isEmpty()) voiceId = "ttv-voice-" + hex(sha256(key + "|" + prompt + "|" + counter.incrementAndGet())).substring(0, 16);
                if (voiceExists(key, voiceId)) return json(200, baseResp(new JSONObject(), 2039, "voice id duplicate"));
                addVoice(designed, key, voiceId, prompt);
                // The trial audio is silence as long as the preview text would take to speak at
                // speed 1.0, not a sample in the designed voice.
                byte[] trial = silentMp3(32000, 128, speechMillis(preview, 1.0));
                return json(200, baseResp(new JSONObject().put("voice_id", voiceId).put("trial_audio", hex(trial)), 0, "success"));
            }
            case "/v1/voice_clone": {
                long fileId = body.optLong("file_id", 0L);
                String voiceId = body.optString("voice_id", "");
                Object[] file;
                synchronized (this) { file = files.get(fileId); }
                if (file == null || !key.equals(file[0])) return json(200, baseResp(new JSONObject(), 20132, "file not found"));
                if (!voiceId.matches("^[A-Za-z][A-Za-z0-9_-]{6,254}[A-Za-z0-9]$")) return json(200, baseResp(new JSONObject(), 20132, "invalid voice_id"));
                if (voiceExists(key, voiceId)) return json(200, baseResp(new JSONObject(), 2039, "voice id duplicate"));
                double seconds = audioSeconds((String) file[1], (byte[]) file[2]);
                if (seconds >= 0 && (seconds < 10 || seconds > 300)) return json(200, baseResp(new JSONObject(), 2037, "audio duration must be 10s to 5min"));
                addVoice(cloned, key, voiceId, null);
                JSONObject result = new JSONObject().put("input_sensitive", false);
                String text = body.optString("text", "");
                if (!text.isEmpty()) result.put("demo_audio", "https://" + host + "/v1/demo/" + voiceId + ".mp3");
                return json(200, baseResp(result, 0, "success"));
            }
            default:
                return json(404, baseResp(new JSONObject(), 404, "not found"));
        }
    }

    private MockResponse upload(RecordedRequest request, String key) throws Exception {
        Map<String, Object[]> form = multipart(request);
        Object[] file = form.get("file");
        if (form.get("purpose") == null || !"voice_clone".equals(new String((byte[]) form.get("purpose")[2], StandardCharsets.UTF_8)) || file == null || ((byte[]) file[2]).length == 0) {
            return json(200, baseResp(new JSONObject(), 2013, "purpose voice_clone and a file are required"));
        }
        long id = 300000000000L + counter.incrementAndGet();
        synchronized (this) { files.put(id, new Object[] {key, file[0], file[2]}); }
        JSONObject info = new JSONObject().put("file_id", id).put("bytes", ((byte[]) file[2]).length)
            .put("created_at", System.currentTimeMillis() / 1000).put("filename", file[0]).put("purpose", "voice_clone");
        return json(200, baseResp(new JSONObject().put("file", info), 0, "success"));
    }

    private synchronized boolean voiceExists(String key, String voiceId) throws Exception {
        for (String id : SYSTEM_VOICES) if (id.equals(voiceId)) return true;
        for (Map<String, JSONArray> map : List.of(cloned, designed)) {
            JSONArray list = map.getOrDefault(key, new JSONArray());
            for (int i = 0; i < list.length(); i++) if (voiceId.equals(list.getJSONObject(i).optString("voice_id"))) return true;
        }
        return false;
    }

    private synchronized void addVoice(Map<String, JSONArray> map, String key, String voiceId, String prompt) throws Exception {
        JSONArray description = new JSONArray();
        if (prompt != null) description.put(prompt);
        map.computeIfAbsent(key, k -> new JSONArray())
            .put(new JSONObject().put("voice_id", voiceId).put("description", description).put("created_time", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    private static JSONObject baseResp(JSONObject body, int code, String message) throws Exception {
        return body.put("base_resp", new JSONObject().put("status_code", code).put("status_msg", message));
    }

    // ---- SiliconFlow ----

    private MockResponse siliconflow(RecordedRequest request, String path) throws Exception {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !known(auth.substring(7))) return new MockResponse().setResponseCode(401).setBody("\"Invalid token\"");
        if (!path.equals("/v1/audio/transcriptions") || !"POST".equals(request.getMethod())) return json(404, new JSONObject().put("message", "Not Found"));
        Map<String, Object[]> form = multipart(request);
        if (form.get("model") == null || form.get("file") == null) return json(400, new JSONObject().put("code", 20015).put("message", "model and file are required"));
        // SiliconFlow transcribes common audio formats into words. Here only a 16-bit PCM WAV is
        // read (anything else ends as a 400), and the text only describes the voiced duration.
        return json(200, new JSONObject().put("text", transcript((byte[]) form.get("file")[2])));
    }

    // ---- shared helpers ----

    private synchronized boolean known(String key) {
        return key != null && keys.contains(key);
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static double number(HttpUrl url, String name, double fallback) {
        try {
            return Double.parseDouble(url.queryParameter(name));
        } catch (Exception error) {
            return fallback;
        }
    }

    /** Parts of a multipart/form-data body: name -> {filename, content type, bytes}. */
    private static Map<String, Object[]> multipart(RecordedRequest request) throws Exception {
        String type = request.getHeader("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data; boundary=")) throw new Exception("multipart/form-data expected");
        byte[] body = request.getBody().readByteArray();
        byte[] delimiter = ("--" + type.substring(type.indexOf('=') + 1)).getBytes(StandardCharsets.UTF_8);
        Map<String, Object[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) throw new Exception("malformed multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            String filename = headers.contains("filename=\"") ? headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
            String contentType = headers.contains("Content-Type: ") ? headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1") : null;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.put(name, new Object[] {filename, contentType, data});
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Transcript of a 16-bit PCM WAV: how much of it is voiced; "" when nothing is. */
    private static String transcript(byte[] wav) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            throw new Exception("audio file is not a WAV");
        }
        int rate = 0, channels = 0, bits = 0, pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = in.getInt(pos + 4);
            if (id.equals("fmt ")) {
                channels = in.getShort(pos + 10);
                rate = in.getInt(pos + 12);
                bits = in.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (bits != 16 || rate <= 0 || channels <= 0) throw new Exception("only 16-bit PCM WAV is supported");
                int length = Math.min(size, wav.length - pos - 8);
                int window = rate * channels * 2 / 10;
                int voiced = 0;
                for (int at = 0; at < length; at += window) if (rms(wav, pos + 8 + at, Math.min(window, length - at)) >= 400) voiced++;
                return voiced == 0 ? "" : describe(voiced / 10.0) + " of " + String.format(Locale.ROOT, "%.1f s", length / (double) (rate * channels * 2));
            }
            pos += 8 + size + (size & 1);
        }
        throw new Exception("WAV has no data chunk");
    }

    private static String describe(double voicedSeconds) {
        return String.format(Locale.ROOT, "speech %.1f s", voicedSeconds);
    }

    private static double rms(byte[] pcm, int offset, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return samples == 0 ? 0 : Math.sqrt(sum / samples);
    }

    /** Spoken length of a text: 80 ms a character (at least 300 ms), divided by the speed. */
    private static long speechMillis(String text, double speed) {
        return (long) (Math.max(300, 80L * text.codePointCount(0, text.length())) / Math.max(0.25, speed));
    }

    /** Silent mono Layer III frames (all-zero side info and data) covering at least millis. */
    static byte[] silentMp3(int sampleRate, int kbps, long millis) {
        int[] mpeg1Rates = {44100, 48000, 32000};
        int[] mpeg2Rates = {22050, 24000, 16000};
        boolean mpeg1 = indexOf(mpeg1Rates, sampleRate) >= 0;
        int rateIndex = mpeg1 ? indexOf(mpeg1Rates, sampleRate) : indexOf(mpeg2Rates, sampleRate);
        int kbpsIndex = indexOf(mpeg1 ? MPEG1_KBPS : MPEG2_KBPS, kbps);
        if (rateIndex < 0 || kbpsIndex <= 0) throw new IllegalArgumentException("unsupported MP3 format " + sampleRate + " Hz " + kbps + " kbps");
        int samplesPerFrame = mpeg1 ? 1152 : 576;
        int frameBytes = (mpeg1 ? 144000 : 72000) * kbps / sampleRate;
        long frames = Math.max(1, (millis * sampleRate + 1000L * samplesPerFrame - 1) / (1000L * samplesPerFrame));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[frameBytes];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) (mpeg1 ? 0xFB : 0xF3);
        frame[2] = (byte) ((kbpsIndex << 4) | (rateIndex << 2));
        frame[3] = (byte) 0xC0;
        for (long i = 0; i < frames; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    /** Playing time of MP3 frames as written by silentMp3 (constant bitrate from the first header). */
    public static long mp3Millis(byte[] mp3) {
        if (mp3.length < 4 || (mp3[0] & 0xFF) != 0xFF || (mp3[1] & 0xE0) != 0xE0) return -1;
        boolean mpeg1 = (mp3[1] & 0x18) == 0x18;
        int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[Math.min(14, (mp3[2] & 0xF0) >> 4)];
        return kbps == 0 ? -1 : mp3.length * 8L / kbps;
    }

    /** Seconds of a WAV or MP3 upload, or -1 when the format gives no length here. */
    private static double audioSeconds(String name, byte[] data) {
        try {
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".wav")) {
                ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                return (data.length - 44) / (double) in.getInt(28);
            }
            long ms = mp3Millis(data);
            return ms < 0 ? -1 : ms / 1000.0;
        } catch (Exception error) {
            return -1;
        }
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
