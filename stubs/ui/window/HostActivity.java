// Stand-in for AndroidX Activity's ComponentActivity: the fully-drawn reporter and the queue its deferred work runs on.
package ui.window;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.FullyDrawnReporter;

import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.LazyKt;

public class HostActivity extends Activity {
    public final Lazy fullyDrawnReporter = LazyKt.lazyOf(new FullyDrawnReporter());
    // Runs each task on the main thread.
    public final Executor taskQueue = new Handler(Looper.getMainLooper())::post;
}
