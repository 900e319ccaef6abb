package com.alteria.home;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 主动消息排期：profiles 来自 Web 层，到期时生成 event 并贴角色消息通知。
 * The whole state is one JSON document {profiles, events, lastRunAt, lastError} in one prefs
 * file; every read and write holds {@link #lock}.
 */
public final class ProactiveScheduler {
    public static final Executor executor = Executors.newSingleThreadExecutor();
    public static final Object lock = new Object();
    static final String PREFS = "skin_proactive";
    static final String KEY_STATE = "state";
    static final int JOB_ID = 7301;

    private ProactiveScheduler() {
    }

    public static JSONObject loadState(Context context) throws JSONException {
        synchronized (lock) {
            String raw = prefs(context).getString(KEY_STATE, null);
            JSONObject state = raw == null ? new JSONObject() : new JSONObject(raw);
            if (!state.has("profiles")) state.put("profiles", new JSONArray());
            if (!state.has("events")) state.put("events", new JSONArray());
            return state;
        }
    }

    private static void saveState(Context context, JSONObject state) {
        synchronized (lock) {
            prefs(context).edit().putString(KEY_STATE, state.toString()).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Replaces the profiles; each must carry a numeric "at" (next due time, epoch ms). */
    public static void syncProfiles(Context context, JSArray profiles) throws Exception {
        // Throws for a profile without "at", before anything is saved.
        nextDueAt(profiles);
        synchronized (lock) {
            JSONObject state = loadState(context);
            state.put("profiles", profiles);
            saveState(context, state);
        }
        schedule(context);
    }

    /** The earliest "at" among the profiles, or -1 when there are none. */
    private static long nextDueAt(JSONArray profiles) throws JSONException {
        long next = -1;
        for (int i = 0; i < profiles.length(); i++) {
            long at = profiles.getJSONObject(i).getLong("at");
            if (next < 0 || at < next) next = at;
        }
        return next;
    }

    /** Schedules SkinProactiveJob for the earliest due profile, or cancels it when none is left. */
    private static void schedule(Context context) throws JSONException {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        long next;
        synchronized (lock) {
            next = nextDueAt(loadState(context).getJSONArray("profiles"));
        }
        if (next < 0) {
            scheduler.cancel(JOB_ID);
            return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, SkinProactiveJob.class))
                .setMinimumLatency(Math.max(0, next - System.currentTimeMillis()))
                .setPersisted(true)
                .build());
    }

    /**
     * Turns every due profile into an event, advances repeating profiles and drops one-shot ones,
     * then notifies (web layer in the background only) and reschedules. onDone runs exactly once.
     */
    public static void runDueProfiles(Context context, ServiceState s, Runnable onDone) {
        List<JSONObject> added = new ArrayList<>();
        try {
            synchronized (lock) {
                JSONObject state = loadState(context);
                JSONArray profiles = state.getJSONArray("profiles");
                JSONArray events = state.getJSONArray("events");
                JSONArray kept = new JSONArray();
                long now = System.currentTimeMillis();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject p = profiles.getJSONObject(i);
                    long at = p.getLong("at");
                    if (s.stopped || at > now) {
                        kept.put(p);
                        continue;
                    }
                    JSONObject event = new JSONObject();
                    event.put("id", UUID.randomUUID().toString());
                    event.put("profileId", p.optString("id"));
                    event.put("characterId", p.optString("characterId"));
                    event.put("title", p.optString("title"));
                    event.put("body", p.optString("body"));
                    event.put("at", at);
                    events.put(event);
                    added.add(event);
                    long interval = p.optLong("intervalMinutes", 0) * 60_000L;
                    if (interval > 0) {
                        // Missed repeats are skipped: the next due time is the first one after now.
                        p.put("at", at + ((now - at) / interval + 1) * interval);
                        kept.put(p);
                    }
                }
                state.put("profiles", kept);
                state.put("lastRunAt", now);
                state.put("lastError", "");
                saveState(context, state);
            }
            if (!SkinNotifyPlugin.isWebForeground()) {
                for (JSONObject e : added) {
                    SkinPushPlugin.postMessageNotification(context, e.getString("characterId"),
                            e.getString("id"), e.getString("title"), e.getString("body"));
                }
            }
        } catch (Exception e) {
            recordError(context, e);
        } finally {
            try {
                schedule(context);
            } catch (Exception e) {
                recordError(context, e);
            }
            if (onDone != null) onDone.run();
        }
    }

    private static void recordError(Context context, Exception error) {
        synchronized (lock) {
            try {
                JSONObject state = loadState(context);
                state.put("lastError", String.valueOf(error));
                saveState(context, state);
            } catch (JSONException ignored) {
                // The state itself cannot be read; there is nowhere to keep the error.
            }
        }
    }

    public static JSONObject getStatus(Context context) throws JSONException {
        synchronized (lock) {
            JSONObject state = loadState(context);
            JSONArray profiles = state.getJSONArray("profiles");
            JSONObject status = new JSONObject();
            status.put("profiles", profiles.length());
            status.put("pendingEvents", state.getJSONArray("events").length());
            long next = nextDueAt(profiles);
            status.put("nextDueAt", next < 0 ? JSONObject.NULL : next);
            status.put("lastRunAt", state.optLong("lastRunAt", 0));
            status.put("lastError", state.optString("lastError", ""));
            return status;
        }
    }

    /** Removes the events whose id (compared as a string) is in ids. */
    public static void removeEvents(Context context, JSArray ids) throws Exception {
        Set<String> remove = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) remove.add(ids.getString(i));
        synchronized (lock) {
            JSONObject state = loadState(context);
            JSONArray events = state.getJSONArray("events");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (!remove.contains(event.optString("id"))) kept.put(event);
            }
            state.put("events", kept);
            saveState(context, state);
        }
    }
}
