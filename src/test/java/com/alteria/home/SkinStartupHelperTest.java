/*
 * Tests SkinStartupHelper's blocking task helpers and two small utilities. await2 and
 * awaitWithTimeout must throw IllegalStateException on the main thread, so every wait that should
 * succeed runs on a single worker thread via offMain. offMain unwraps the worker's
 * ExecutionException and rethrows its cause. Tasks come from completedTask, from runOnExecutor, or
 * from a bare TaskImpl completed later with setResult. The remaining tests check the bounds rule
 * of checkToIndex and what getBaseName returns for several paths.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.tasks.TaskImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinStartupHelperTest {
    /**
     * A single thread that is shut down after each test, so a wait stuck on a task that never
     * completes does not outlive the test.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stopWorker() {
        worker.shutdownNow();
    }

    // Runs the call off the main thread and returns what it returned, or rethrows what it threw.
    private Object offMain(Callable<Object> call) throws Throwable {
        try {
            // The 10-second cap turns a hang on the worker into a failure instead of blocking the
            // test run.
            return worker.submit(call).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps one level: await2 on a failed task throws ExecutionException wrapping boom,
            // the worker wraps that again, and this rethrows the inner ExecutionException.
            throw e.getCause();
        }
    }

    @Test
    public void awaitRefusesTheMainThread() {
        TaskImpl task = SkinStartupHelper.completedTask("done");
        // The test thread is the main thread under Robolectric; even an already completed task is
        // refused there.
        assertThrows(IllegalStateException.class, () -> SkinStartupHelper.await2(task));
        assertThrows(IllegalStateException.class, () -> SkinStartupHelper.awaitWithTimeout(task, 1));
    }

    @Test
    public void awaitReturnsTheResultOnceTheTaskCompletes() throws Throwable {
        TaskImpl task = new TaskImpl();
        // await2 may start before setResult runs, so this checks that a waiting call returns once
        // the task completes.
        Future<Object> waiting = worker.submit(() -> SkinStartupHelper.await2(task));
        task.setResult("late");
        assertEquals("late", waiting.get(10, TimeUnit.SECONDS));
        assertEquals("now", offMain(() -> SkinStartupHelper.awaitWithTimeout(SkinStartupHelper.completedTask("now"), 1)));
        // Runnable::run as the executor runs the callable inline, so the task is complete before
        // runOnExecutor returns.
        TaskImpl ran = SkinStartupHelper.runOnExecutor(Runnable::run, () -> 42);
        assertEquals(42, offMain(() -> SkinStartupHelper.await2(ran)));
    }

    @Test
    public void awaitReportsFailuresAndTimeouts() {
        IllegalStateException boom = new IllegalStateException("boom");
        // Same inline executor, so the failure is stored in the task at once.
        TaskImpl failed = SkinStartupHelper.runOnExecutor(Runnable::run, () -> {
            throw boom;
        });
        ExecutionException e = assertThrows(ExecutionException.class, () -> offMain(() -> SkinStartupHelper.await2(failed)));
        assertSame(boom, e.getCause());
        // getTaskResult, called here on the main thread, reports the failure as
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> SkinStartupHelper.getTaskResult(failed));
        // A TaskImpl that never completes, waited on with a timeout of 1, ends in
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> offMain(() -> SkinStartupHelper.awaitWithTimeout(new TaskImpl(), 1)));
    }

    @Test
    public void checkToIndexAllowsTheSizeButNotPastIt() {
        // A toIndex equal to the size is allowed, as an exclusive end; 6 against a size of 5
        // throws with exactly this message.
        SkinStartupHelper.checkToIndex(5, 5);
        assertEquals("toIndex (6) is greater than size (5).",
                assertThrows(IndexOutOfBoundsException.class, () -> SkinStartupHelper.checkToIndex(6, 5)).getMessage());
    }

    @Test
    public void getBaseName() {
        // Worked cases: a path with directories keeps the extension ("a/b/clip.mp4" gives
        // "clip.mp4"), while a bare name loses it ("clip.mp4" gives "clip"). A trailing slash
        // gives "", a name without a dot stays as it is, and null gives null.
        assertEquals("clip.mp4", SkinStartupHelper.getBaseName("a/b/clip.mp4"));
        assertEquals("clip", SkinStartupHelper.getBaseName("clip.mp4"));
        assertEquals("", SkinStartupHelper.getBaseName("a/b/"));
        assertEquals("clip", SkinStartupHelper.getBaseName("clip"));
        assertNull(SkinStartupHelper.getBaseName(null));
    }
}
