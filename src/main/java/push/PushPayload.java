package push;

import org.json.JSONObject;

/**
 * 透传 / 通知 payload 的约定：{"kind","characterId","pendingId","title","body"}。
 * 缺省：kind 为 "tap"，id 为空串。
 */
public class PushPayload {
    public String kind = "tap";
    public String characterId = "";
    public String pendingId = "";
    public String title;
    public String body;

    /** The argument is unused; it only marks the all-defaults payload. */
    public PushPayload(int unused) {
    }

    public static PushPayload fromJson(JSONObject json) {
        PushPayload p = new PushPayload(0);
        p.kind = json.optString("kind", "tap");
        p.characterId = json.optString("characterId", "");
        p.pendingId = json.optString("pendingId", "");
        p.title = json.optString("title", "");
        p.body = json.optString("body", "");
        return p;
    }
}
