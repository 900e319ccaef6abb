/*
 * Checks SkinContinuousRuntimeService against a local RuntimeBackendServer that expects the bearer
 * token "secret". A boot broadcast sent to SkinNotifyReceiver starts the service only after the
 * configure plugin call has enabled it. A running service posts a foreground notification, sends a
 * tick for its runtime id, fetches the queued actions and shows the action as a message
 * notification whose tap intent carries the character and action ids. When disabled, the service
 * stops itself without contacting the backend. Because its network work finishes asynchronously,
 * the test waits on recorded requests and polls for notifications.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import runtimebackend.RuntimeBackendServer;

@RunWith(RobolectricTestRunner.class)
public class ContinuousRuntimeTest {
    private Application app;
    private RuntimeBackendServer backend;
    private ServiceController<SkinContinuousRuntimeService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new RuntimeBackendServer("secret");
        // This flag is set through a static method, so it is reset before every test rather than
        // left from the previous one.
        SkinNotifyPlugin.setWebForeground(false);
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that built a service have one to destroy; the backend is always closed.
        if (service != null) service.destroy();
        backend.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps, about 20 s, then asserts the condition one last
        // time so that a timeout fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Earlier service starts are cleared, BOOT_COMPLETED is delivered straight to the receiver,
     * and the service intent it started is returned, or null if it started none.
     */
    private Intent bootAndTakeStartedService() {
        shadowOf(app).clearStartedServices();
        new SkinNotifyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void enabledRuntimeStartsOnBootTicksAndPostsActions() throws Exception {
        // MainActivity is only created, not fully set up, which is enough for its bridge to accept
        // the configure call.
        Robolectric.buildActivity(MainActivity.class).create().get().getBridge().call(
                "SkinContinuousRuntime", "configure", new JSObject().put("enabled", true)
                        .put("runtimeId", "r1").put("baseUrl", backend.baseUrl()).put("token", "secret"));
        // The backend holds one message for this runtime.
        String action = new JSONObject().put("id", "a1").put("characterId", "c1").put("title", "Hi")
                .put("body", "there").toString();
        // Queues one action for runtime r1 by posting it to the backend with the same bearer token
        // the service uses.
        new OkHttpClient().newCall(new Request.Builder()
                .url(backend.baseUrl() + "/v1/actions?runtime_id=r1").header("Authorization", "Bearer secret")
                .post(RequestBody.create(action, MediaType.get("application/json"))).build()).execute().close();
        // The test's own POST is taken off the recorded queue, so the next takeRequest calls see
        // only the service's requests.
        backend.server.takeRequest();

        Intent started = bootAndTakeStartedService();
        assertNotNull(started);
        assertEquals(SkinContinuousRuntimeService.class.getName(), started.getComponent().getClassName());

        // startCommand passes flags 0 and start id 1; the service is expected to go into the
        // foreground at once.
        service = Robolectric.buildService(SkinContinuousRuntimeService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        RecordedRequest tick = backend.server.takeRequest(20, TimeUnit.SECONDS);
        assertEquals("/v1/tick", tick.getPath());
        // The body is read from a clone so the recorded buffer itself is not consumed.
        assertEquals("r1", new JSONObject(tick.getBody().clone().readUtf8()).getString("runtime_id"));
        // After the tick, the service fetches the queued actions for the same runtime.
        assertEquals("/v1/actions?runtime_id=r1", backend.server.takeRequest(20, TimeUnit.SECONDS).getPath());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getNotification(SkinPushPlugin.MESSAGE_NOTIFICATION_ID) != null);
        Notification n = shadowOf(nm).getNotification(SkinPushPlugin.MESSAGE_NOTIFICATION_ID);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent carries the action's characterId, and its id as the pending id.
        assertEquals("c1", tap.getStringExtra(SkinPushPlugin.EXTRA_CHARACTER_ID));
        assertEquals("a1", tap.getStringExtra(SkinPushPlugin.EXTRA_PENDING_ID));
    }

    @Test
    public void disabledRuntimeIsNotStartedOnBootAndStopsItself() throws Exception {
        assertNull(bootAndTakeStartedService());

        // Built with no start intent and no prior configure call, the service stops itself, and
        // the backend records no requests.
        service = Robolectric.buildService(SkinContinuousRuntimeService.class).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, backend.server.getRequestCount());
    }
}
