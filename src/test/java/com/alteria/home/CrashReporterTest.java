/*
 * Checks that setting up MainActivity installs a CrashReporter as the JVM-wide default
 * uncaught-exception handler, and that a second setup does not wrap it again. A crash on a worker
 * thread is saved in the diagnostics preferences as a pending report and also passed to the
 * handler that was in place before.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * The default handler is global to the JVM, so the one present at construction is put back
     * after the test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedToThePreviousHandler() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashReporter);
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second setup leaves the same instance in place, so each crash reaches the earlier
        // handler once, not through nested wrappers.
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // Joining the thread ensures the default handler has finished before the report and
        // forwarded list are checked.
        worker.join();
        assertEquals(1, handedOn.size());
        SharedPreferences prefs = SkinStartupHelper.getDiagnosticsPrefs(RuntimeEnvironment.getApplication());
        String report = prefs.getString("report", "");
        // The report opens with a reason line naming an uncaught Java exception, followed by the
        // exception's type and message.
        assertTrue(report.startsWith("reason=uncaught_java\n"));
        assertTrue(report.contains("IllegalStateException: boom"));
        assertTrue(prefs.getBoolean("pending", false));
    }
}
