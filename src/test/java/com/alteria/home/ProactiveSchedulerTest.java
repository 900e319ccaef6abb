/*
 * Exercises the SkinProactive plugin and SkinProactiveJob through the Capacitor Bridge of a
 * Robolectric MainActivity. The sync call stores profiles and keeps one persisted JobScheduler job
 * aimed at the earliest due time. A due pass, started by the job or by the tick call, turns due
 * profiles into pending events and, when the web layer is in the background, a message
 * notification. The pending, status and ack calls read and clear those events. The pass runs on
 * ProactiveScheduler.executor, so tests call drainExecutor before checking results. Web-foreground
 * state is a static flag on SkinNotifyPlugin, which setUp resets so one test cannot leak it into
 * the next.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProactiveSchedulerTest {
    private Context context;
    private Bridge bridge;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only create() is run on the activity; its bridge is the one every call in this class
        // goes through.
        bridge = Robolectric.buildActivity(MainActivity.class).create().get().getBridge();
        // The flag is static and shared by all tests, so it is forced to background here; due
        // passes are then expected to post a notification unless a test sets it otherwise.
        SkinNotifyPlugin.setWebForeground(false);
    }

    /**
     * The characterId, title and body are derived from the id: profile("p1", t, 0) gives
     * characterId "c-p1", which the job test checks. In the tests below, intervalMinutes 0 is a
     * one-shot profile that is dropped after firing, and 1 is a profile that repeats every minute.
     */
    private static JSONObject profile(String id, long at, int intervalMinutes) throws Exception {
        return new JSONObject().put("id", id).put("characterId", "c-" + id).put("title", "T " + id)
                .put("body", "B " + id).put("at", at).put("intervalMinutes", intervalMinutes);
    }

    /**
     * The returned PluginCall is read right away for its resolved or rejected state, so these
     * tests rely on sync, pending, status and ack settling before the call returns.
     */
    private PluginCall call(String method, JSObject options) {
        return bridge.call("SkinProactive", method, options);
    }

    /**
     * The profiles are wrapped in a "profiles" array; with no arguments an empty array is sent,
     * which the first test uses to cancel the job.
     */
    private PluginCall sync(JSONObject... profiles) {
        JSArray array = new JSArray();
        for (JSONObject p : profiles) array.put(p);
        return call("sync", new JSObject().put("profiles", array));
    }

    /** Waits until every task queued on the scheduler's single thread so far has run. */
    private static void drainExecutor() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // This works because the executor runs tasks in order on one thread, so the latch task
        // runs only after every task queued before it; failing the 20-second wait means a pass
        // hung or the thread stayed blocked.
        ProactiveScheduler.executor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private JobInfo pendingJob() {
        // Returns null when no job with ProactiveScheduler.JOB_ID is pending, which is how the
        // tests tell a scheduled job from a cancelled one.
        return context.getSystemService(JobScheduler.class).getPendingJob(ProactiveScheduler.JOB_ID);
    }

    private JSONArray events() throws Exception {
        // Reads the "events" array that pending resolves with, which holds the events not yet
        // acknowledged.
        return call("pending", new JSObject()).getResolvedData().getJSONArray("events");
    }

    private Notification messageNotification() {
        // Uses SkinPushPlugin's message id, so proactive events post into the same notification
        // slot as push messages; null means nothing was posted.
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(SkinPushPlugin.MESSAGE_NOTIFICATION_ID);
    }

    private static JobParameters params() {
        // Only the job id matters here; the other constructor arguments are empty or null
        // placeholders.
        return new JobParameters(null, "", ProactiveScheduler.JOB_ID, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
    }

    @Test
    public void syncSchedulesJobForEarliestProfileAndCancelsWhenEmpty() throws Exception {
        long now = System.currentTimeMillis();
        // The profiles are passed latest first, so the job's latency must come from the earliest
        // one (60 s) and not from the first in the list.
        assertTrue(sync(profile("late", now + 120_000, 0), profile("soon", now + 60_000, 0)).isResolved());
        JobInfo job = pendingJob();
        assertNotNull(job);
        // The 50 s lower bound allows for the time that passes between reading now and scheduling;
        // the 60 s upper bound rules out the 120 s profile.
        assertTrue(job.getMinLatencyMillis() > 50_000 && job.getMinLatencyMillis() <= 60_000);
        assertTrue(job.isPersisted());

        // An empty sync must cancel the job rather than leave it pending.
        sync();
        assertNull(pendingJob());
    }

    @Test
    public void syncRejectsProfileWithoutDueTime() throws Exception {
        // A profile with only an id has no "at", so the whole sync is rejected with the plugin's
        // save-failure message and no job is scheduled.
        PluginCall call = sync(new JSONObject().put("id", "p"));
        assertEquals("主动消息排期保存失败", call.getRejectMessage());
        assertNull(pendingJob());
    }

    @Test
    public void jobRunAddsEventPostsNotificationAndFinishes() throws Exception {
        // The profile was due a second ago, so the first pass fires it.
        sync(profile("p1", System.currentTimeMillis() - 1000, 0));
        SkinProactiveJob job = Robolectric.setupService(SkinProactiveJob.class);
        // Returning true tells JobScheduler the work goes on asynchronously; the pass itself runs
        // on the executor, hence the drain.
        assertTrue(job.onStartJob(params()));
        drainExecutor();

        JSONArray events = events();
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("p1", event.getString("profileId"));
        assertEquals("c-p1", event.getString("characterId"));
        Notification n = messageNotification();
        assertNotNull(n);
        // A tap on it brings the event back to the web layer by id.
        assertEquals(event.getString("id"),
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(SkinPushPlugin.EXTRA_PENDING_ID));
        // After the pass, the job must have called jobFinished.
        assertTrue(shadowOf(job).getIsJobFinished());
        // A one-shot profile is dropped, so nothing is left to schedule.
        assertNull(pendingJob());
    }

    @Test
    public void tickRunsThePassAndPendingStatusAckFollowIt() throws Exception {
        sync(profile("p1", System.currentTimeMillis() - 1000, 0));
        // tick is checked only after the drain, because its pass runs on the executor.
        PluginCall tick = call("tick", new JSObject());
        drainExecutor();
        assertTrue(tick.isResolved());

        JSONArray events = events();
        assertEquals(1, events.length());
        JSObject status = call("status", new JSObject()).getResolvedData();
        assertEquals(1, status.getInt("pendingEvents"));
        // The profile count is 0 because the one-shot profile was dropped after firing, and
        // lastRunAt is set by the pass.
        assertEquals(0, status.getInt("profiles"));
        assertTrue(status.getLong("lastRunAt") > 0);

        String id = events.getJSONObject(0).getString("id");
        // ack takes an "ids" array; acknowledging an event removes it from pending and from the
        // status count.
        assertTrue(call("ack", new JSObject().put("ids", new JSArray().put(id))).isResolved());
        assertEquals(0, events().length());
        assertEquals(0, call("status", new JSObject()).getResolvedData().getInt("pendingEvents"));
    }

    @Test
    public void repeatingProfileComesDueAgain() throws Exception {
        long now = System.currentTimeMillis();
        // This profile was due a second ago and repeats every minute, so after firing it stays and
        // gets a new due time.
        sync(profile("r", now - 1000, 1));
        call("tick", new JSObject());
        drainExecutor();

        assertEquals(1, events().length());
        JSObject status = call("status", new JSObject()).getResolvedData();
        assertEquals(1, status.getInt("profiles"));
        long next = status.getLong("nextDueAt");
        // If the test's now is T, the next due time must fall after T and no later than T + 60000,
        // which is within one interval.
        assertTrue(next > now && next <= now + 60_000);
        // A job must be scheduled again for the repeating profile.
        assertNotNull(pendingJob());
    }

    @Test
    public void stoppedJobEndsEarlyAndStillFinishes() throws Exception {
        sync(profile("p1", System.currentTimeMillis() - 1000, 0));
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the single executor thread, so the pass queued by onStartJob cannot start before
        // onStopJob is called.
        ProactiveScheduler.executor.execute(() -> {
            try {
                // The 5-second bound keeps a failed test from holding the executor thread
                // indefinitely.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        SkinProactiveJob job = Robolectric.setupService(SkinProactiveJob.class);
        JobParameters params = params();
        job.onStartJob(params);
        // Returning true from onStopJob asks JobScheduler to reschedule the stopped job.
        assertTrue(job.onStopJob(params));
        // Releases the blocker, so the queued pass runs only now, after the stop.
        hold.countDown();
        drainExecutor();

        // The stopped pass adds no event and posts nothing, yet still finishes the job; the due
        // profile is kept, so a job stays pending for it.
        assertEquals(0, events().length());
        assertNull(messageNotification());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNotNull(pendingJob());
    }

    @Test
    public void webInFrontGetsEventsButNoNotification() throws Exception {
        // The flag is set before sync and tick, and cleared after the drain so the assertions
        // below and later tests see the background default.
        SkinNotifyPlugin.setWebForeground(true);
        sync(profile("p1", System.currentTimeMillis() - 1000, 0));
        call("tick", new JSObject());
        drainExecutor();
        SkinNotifyPlugin.setWebForeground(false);

        assertEquals(1, events().length());
        // The event is still recorded for the web layer, but no notification is posted.
        assertNull(messageNotification());
    }
}
