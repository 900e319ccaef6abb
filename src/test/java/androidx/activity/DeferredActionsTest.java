package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;

import app.heartbeat.DispatchRunnable;
import app.heartbeat.TimedWakeLock;

import bluetooth.support.DeviceScanner;

import com.alteria.home.EmojiLoadCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import common.MetadataHolder;

import completion.ResultHolder;

import concurrent.PendingFuture;

import font.FontRecord;

import futures.FutureState;

import inject.ValueSource;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.SharedPreferencesQueue;

import providers.LazyValueSet;
import providers.OnceProvider;

import results.CallbackRecord;

import scheduler.ScheduledTask;
import scheduler.TaskDispatcher;

import ui.window.SerialTaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void providersAreSetOnceAndLazySetsWaitUntilMaterialised() {
        OnceProvider provider = new OnceProvider();
        ValueSource source = () -> "v";
        new DeferredArgumentAction(9, provider, source).run();
        assertSame(source, provider.delegate);
        assertThrows(IllegalStateException.class, () -> new DeferredArgumentAction(9, provider, source).run());

        LazyValueSet set = new LazyValueSet();
        new DeferredArgumentAction(10, set, source).run();
        assertEquals(1, set.pending.size());
        set.values = new HashSet();
        new DeferredArgumentAction(10, set, source).run();
        assertTrue(set.values.contains("v"));
    }

    @Test
    public void futureTakesTheFirstResultAndNullBecomesTheSentinel() {
        ResultHolder holder = new ResultHolder();
        PendingFuture future = new PendingFuture();
        holder.value = future;
        new DeferredArgumentAction(12, (Callable) () -> null, holder).run();
        new DeferredArgumentAction(12, (Callable) () -> "late", holder).run();
        assertSame(FutureState.NULL, future.value);
        PendingFuture failing = new PendingFuture();
        holder.value = failing;
        new DeferredArgumentAction(12, (Callable) () -> { throw new IOException("x"); }, holder).run();
        assertTrue(failing.value instanceof FutureState.Failure);
    }

    @Test
    public void serialExecutorStartsTheNextTaskEvenWhenOneThrows() {
        SerialTaskExecutor executor = new SerialTaskExecutor(Runnable::run);
        executor.tasks.add(() -> seen.add("next"));
        Runnable failing = () -> { throw new IllegalStateException(); };
        assertThrows(IllegalStateException.class, () -> new DeferredArgumentAction(13, executor, failing).run());
        assertEquals(List.of("next"), seen);
    }

    @Test
    public void scanLabelsAndDownloadFailures() {
        DeviceScanner scanner = new DeviceScanner();
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), null, -50, 0L);
        new DeferredArgumentAction(15, scanner, result).run();
        assertEquals("[00:11:22:33:44:55] Unknown", scanner.deviceLabels.get(0));

        PluginCall call = new PluginCall(new JSObject());
        androidx.emoji2.text.TintTypedArrayOrDownloadCallback request = new androidx.emoji2.text.TintTypedArrayOrDownloadCallback();
        request.call = call;
        new DeferredArgumentAction(17, request, new IOException("disk full")).run();
        assertEquals("Error downloading file: disk full", call.getRejectMessage());
    }

    @Test
    public void frameTaskRunsOnceAndEmojiFailureIsReportedThenCleanedUp() {
        FullyDrawnExecutor frames = new FullyDrawnExecutor(null);
        frames.currentRunnable = () -> seen.add("frame");
        new DeferredAction(0, frames).run();
        new DeferredAction(0, frames).run();
        assertEquals(List.of("frame"), seen);

        androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = new androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader();
        loader.mContext = context;
        loader.font = new FontRecord();
        loader.font.statusCode = 1;
        loader.mCallback = new EmojiLoadCallback() {
            @Override public void onEvent(MetadataHolder metadata) { seen.add(metadata); }
            @Override public void onFailure(Throwable error) { seen.add(error.getMessage()); }
        };
        new DeferredAction(2, loader).run();
        assertEquals("fetchFonts result is not OK. (1)", seen.get(1));
        assertNull(loader.mCallback);

        androidx.fragment.app.SpecialEffectsController.Operation operation = new androidx.fragment.app.SpecialEffectsController.Operation();
        new DeferredAction(new androidx.fragment.app.SpecialEffectsController() {
            @Override public void applyContainerChangesToOperation(androidx.fragment.app.SpecialEffectsController.Operation applied) { seen.add(applied); }
        }, operation).run();
        assertSame(operation, seen.get(2));
    }

    @Test
    public void processOwnerSendsPauseBeforeStop() {
        androidx.lifecycle.ProcessLifecycleOwner owner = new androidx.lifecycle.ProcessLifecycleOwner();
        owner.startedCounter = 1;
        owner.pauseSent = false;
        owner.stopSent = false;
        new DeferredAction(5, owner).run();
        assertEquals(androidx.lifecycle.Lifecycle.Event.ON_PAUSE, owner.registry.current);
        assertFalse(owner.stopSent);
        owner.startedCounter = 0;
        new DeferredAction(5, owner).run();
        assertEquals(androidx.lifecycle.Lifecycle.Event.ON_STOP, owner.registry.current);
        assertTrue(owner.stopSent);
    }

    @Test
    public void queueIsStoredWithASeparatorAfterEachItem() {
        SharedPreferences prefs = context.getSharedPreferences("queue", 0);
        SharedPreferencesQueue queue = new SharedPreferencesQueue();
        queue.items = new ArrayDeque<>(List.of("a", "b"));
        queue.preferences = prefs;
        queue.key = "k";
        queue.separator = ",";
        new DeferredAction(15, queue).run();
        assertEquals("a,b,", prefs.getString("k", null));
    }

    @Test
    public void resultsAreParkedWithoutCallbackAndDeliveredOnceWithOne() {
        ActivityResultRegistry registry = new ActivityResultRegistry();
        registry.rcToKey.put(7, "key");
        registry.pendingResults.putString("key", "old");
        ResultHolder result = new ResultHolder();
        result.value = "res";
        new ResultDelivery(registry, 7, result, 0).run();
        assertEquals("res", registry.parsedPendingResults.get("key"));
        assertFalse(registry.pendingResults.containsKey("key"));

        CallbackRecord record = new CallbackRecord();
        record.callback = seen::add;
        registry.keyToCallback.put("key", record);
        registry.launchedKeys.add("key");
        new ResultDelivery(registry, 7, result, 0).run();
        new ResultDelivery(registry, 7, result, 0).run();
        new ResultDelivery(registry, 8, result, 0).run();
        assertEquals(List.of("res"), seen);
    }

    @Test
    public void timedOutWakeLockIsForceReleased() {
        TimedWakeLock wakeLock = new TimedWakeLock(context, "t");
        wakeLock.acquire();
        wakeLock.acquire();
        new DispatchRunnable(0, wakeLock).run();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void taskLoopRunsEveryTaskAndHandsOnAfterAFailure() throws Exception {
        TaskDispatcher dispatcher = new TaskDispatcher();
        dispatcher.ready.add(task(() -> seen.add("1")));
        dispatcher.ready.add(task(() -> { throw new IllegalStateException(); }));
        dispatcher.ready.add(task(() -> seen.add("3")));
        assertThrows(IllegalStateException.class, () -> new DispatchRunnable(99, dispatcher).run());
        ThreadPoolExecutor executor = (ThreadPoolExecutor) dispatcher.backend.executor;
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of("1", "3"), seen);
    }

    private static ScheduledTask task(Runnable body) {
        return new ScheduledTask() {
            @Override
            public void runOnce() {
                body.run();
            }
        };
    }
}
