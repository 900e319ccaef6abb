// Stand-in for the app's own runtime backend (/v1/tick, /v1/actions), which can't be had here; runs on okhttp's MockWebServer.
package runtimebackend;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /v1/tick {runtime_id} counts the runtime's ticks. POST /v1/actions?runtime_id=… queues the
 * posted action for that runtime; GET /v1/actions?runtime_id=… hands a runtime that has ticked its
 * queued actions once, as {"actions": [...]}. With a token, every request needs "Bearer token".
 */
public final class RuntimeBackendServer extends Dispatcher implements Closeable {
    public final MockWebServer server = new MockWebServer();
    private final String token;
    private final Map<String, Integer> ticks = new HashMap<>();
    private final Map<String, JSONArray> queued = new HashMap<>();

    public RuntimeBackendServer(String token) throws IOException {
        this.token = token;
        server.setDispatcher(this);
        server.start();
    }

    /** The base URL without a trailing slash, as the app stores it. */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (token != null && !("Bearer " + token).equals(request.getHeader("Authorization"))) {
            return reply(401, "{\"error\":\"unauthorized\"}");
        }
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        try {
            if ("POST".equals(method) && "/v1/tick".equals(path)) {
                String runtimeId = new JSONObject(request.getBody().clone().readUtf8()).getString("runtime_id");
                int count = ticks.merge(runtimeId, 1, Integer::sum);
                return reply(200, new JSONObject().put("runtime_id", runtimeId).put("ticks", count).toString());
            }
            String runtimeId = url.queryParameter("runtime_id");
            if ("/v1/actions".equals(path) && runtimeId != null) {
                if ("POST".equals(method)) {
                    JSONObject action = new JSONObject(request.getBody().clone().readUtf8());
                    queued.computeIfAbsent(runtimeId, k -> new JSONArray()).put(action);
                    return reply(200, "{\"ok\":true}");
                }
                if ("GET".equals(method)) {
                    if (!ticks.containsKey(runtimeId)) return reply(404, "{\"error\":\"unknown runtime\"}");
                    JSONArray actions = queued.remove(runtimeId);
                    return reply(200, new JSONObject().put("actions", actions == null ? new JSONArray() : actions).toString());
                }
            }
        } catch (JSONException e) {
            return reply(400, "{\"error\":\"bad json\"}");
        }
        return reply(404, "{\"error\":\"not found\"}");
    }

    private static MockResponse reply(int code, String json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
