/*
 * Runs one of several deferred tasks that each need two inputs. The constructor stores an integer
 * kind, a target and an argument. run() switches on the kind, casts both objects to the types that
 * branch needs and performs one action, mostly handing the argument to a method on the target. A
 * few branches carry their own logic: single-use provider setup, lazy value collection, thread
 * priority setup, future completion, serial task chaining, Bluetooth timeout cleanup and download
 * results. The branches share no state, and any kind other than 0 to 20 passes the argument to the
 * target as a Typeface.
 */
package androidx.activity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.media.MediaScannerConnection;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import bluetooth.support.BleConnection;
import bluetooth.support.DeviceScanner;

import org.apache.cordova.NativeToJsMessageQueue;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.alteria.home.SafeAreaInsetsHandler;
import com.alteria.home.SkinProactivePlugin;
import com.alteria.home.SkinPushPlugin;
import com.alteria.home.SkinStartupRecoveryActivity;
import com.alteria.home.SkinVoicePlugin;

import common.IntentHandler;
import common.TaskSupplier;

import completion.ResultHolder;

import concurrent.PendingFuture;
import concurrent.PriorityThreadConfig;

import futures.FutureState;

import inject.ValueSource;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import layout.LayoutRequest;

import providers.LazyValueSet;
import providers.OnceProvider;

import support.DeferredHandler;

import typeface.TypefaceReceiver;

import ui.window.HostActivity;
import ui.window.SerialTaskExecutor;

/**
 * Runs one of several deferred actions, selected by {@link #kind}, on {@link #target} and
 * {@link #argument}.
 */
public final class DeferredArgumentAction implements Runnable {
    /**
     * Selects the branch; values 0 to 20 have cases and any other value reaches the default, which
     * treats the target as a typeface receiver.
     */
    public final int kind;
    public final Object target;
    /**
     * Second input for the branch; the type it must have depends on kind, and a wrong type fails
     * at that branch's cast.
     */
    public final Object argument;

    public DeferredArgumentAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                HostActivity hostActivity = (HostActivity) target;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) argument;
                // The observer is not run here but handed to the activity's task queue to execute.
                hostActivity.taskQueue.execute(new BackInvokerObserver(dispatcher, hostActivity));
                return;
            case 1:
                ViewGroup container = (ViewGroup) target;
                container.endViewTransition(null);
                throw null;
            case 2:
                JobService jobService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) argument;
                // Passing false reports the job finished without asking the scheduler to
                // reschedule it.
                jobService.jobFinished(jobParameters, false);
                return;
            case 3:
                ((WebView) target).evaluateJavascript((String) argument, null);
                return;
            case 4:
                SkinProactivePlugin.runCall((SkinProactivePlugin) target, (PluginCall) argument);
                return;
            case 5:
                SkinPushPlugin.initializePush((Context) target, (PluginCall) argument);
                return;
            case 6:
                Context context = (SkinStartupRecoveryActivity) target;
                String diagnostics = (String) argument;
                // Without a clipboard service nothing is copied and no toast appears.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                if (clipboardManager != null) {
                    // The diagnostics string becomes the primary clip as plain text, followed by a
                    // short toast.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Skin Android 诊断", diagnostics));
                    Toast.makeText(context, "已复制，不含聊天内容或密钥", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 7:
                SkinVoicePlugin.recordFallbackAsr((SkinVoicePlugin) target, (AudioRecord) argument);
                return;
            case 8:
                LayoutRequest layoutRequest = (LayoutRequest) target;
                SafeAreaInsetsHandler safeAreaInsetsHandler = (SafeAreaInsetsHandler) argument;
                ((androidx.emoji2.text.ViewOwner) layoutRequest.owner).getView().bringToFront();
                safeAreaInsetsHandler.handleResult(layoutRequest);
                return;
            case 9:
                OnceProvider onceProvider = (OnceProvider) target;
                ValueSource source = (ValueSource) argument;
                // The EMPTY marker means no source has been provided yet. The first call replaces
                // it with the source, so a second call sees a non-EMPTY delegate and throws.
                Object empty = OnceProvider.EMPTY;
                Object currentDelegate = onceProvider.delegate;
                if (currentDelegate != empty) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                DeferredHandler pendingHandler;
                // Taking and clearing the pending handler and setting the delegate happen together
                // under the provider's monitor.
                synchronized (onceProvider) {
                    pendingHandler = onceProvider.handler;
                    onceProvider.handler = null;
                    onceProvider.delegate = source;
                }
                pendingHandler.getClass();
                return;
            case 10:
                LazyValueSet valueSet = (LazyValueSet) target;
                ValueSource pendingSource = (ValueSource) argument;
                synchronized (valueSet) {
                    try {
                        // While values is null, the source is queued in pending. Once values
                        // exists, the source is resolved with get() straight away and its value is
                        // added.
                        Object values = valueSet.values;
                        if (values == null) {
                            valueSet.pending.add(pendingSource);
                        } else {
                            valueSet.values.add(pendingSource.get());
                        }
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return;
            case 11:
                PriorityThreadConfig threadConfig = (PriorityThreadConfig) target;
                Runnable runnable = (Runnable) argument;
                // Priority and StrictMode policy are applied to the current thread before the
                // wrapped runnable runs, so they are in effect while it runs; a null policy leaves
                // the thread's existing policy.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 12:
                Callable callable = (Callable) target;
                ResultHolder resultHolder = (ResultHolder) argument;
                try {
                    Object result = callable.call();
                    PendingFuture future = (PendingFuture) resultHolder.value;
                    // A null result is stored as the FutureState.NULL marker, so it differs from
                    // the null that casValue expects to find in an unset future.
                    if (result == null) {
                        result = FutureState.NULL;
                    }
                    // Only the first completion takes effect; if the future already holds a value,
                    // the compare-and-set fails and complete() is not called.
                    if (FutureState.ATOMIC.casValue(future, null, result)) {
                        FutureState.complete(future);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // An exception from call() is stored in the holder rather than written to the
                    // future here.
                    resultHolder.setException(e);
                    return;
                }
            case 13:
                SerialTaskExecutor serialExecutor = (SerialTaskExecutor) target;
                Runnable task = (Runnable) argument;
                serialExecutor.getClass();
                // scheduleNext() sits in the finally, so the next queued task starts even when
                // this one throws.
                try {
                    task.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 14:
                BleConnection connection = (BleConnection) target;
                BluetoothGatt bluetoothGatt = (BluetoothGatt) argument;
                // The state is reset to 0, and the GATT link is disconnected and closed only when
                // one exists. Release and the "connect" timeout error follow in every case.
                connection.state = 0;
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                connection.release();
                connection.reportError("connect", "Connection timeout.");
                return;
            case 15:
                DeviceScanner scanner = (DeviceScanner) target;
                ScanResult scanResult = (ScanResult) argument;
                ArrayList deviceLabels = scanner.deviceLabels;
                String address = scanResult.getDevice().getAddress();
                String name = scanResult.getDevice().getName();
                // Each result adds a label such as "[address] name", using "Unknown" when the
                // device reports no name.
                deviceLabels.add("[" + address + "] " + (name != null ? name : "Unknown"));
                ArrayAdapter deviceAdapter = scanner.deviceAdapter;
                // The adapter is refreshed only if one has been attached.
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 16:
                androidx.emoji2.text.TintTypedArrayOrDownloadCallback downloadRequest = (androidx.emoji2.text.TintTypedArrayOrDownloadCallback) target;
                JSObject downloadResult = (JSObject) argument;
                FilesystemPlugin filesystemPlugin = (FilesystemPlugin) downloadRequest.plugin;
                // A media scan of the saved path runs only with the legacy implementation and a
                // DOCUMENTS or EXTERNAL_STORAGE directory; the call is resolved with the result
                // either way.
                if (filesystemPlugin.legacyImplementation != null && ("DOCUMENTS".equals((String) downloadRequest.wrappedOrDirectory) || "EXTERNAL_STORAGE".equals((String) downloadRequest.wrappedOrDirectory))) {
                    MediaScannerConnection.scanFile(filesystemPlugin.getContext(), new String[]{downloadResult.getString("path")}, null, null);
                }
                ((PluginCall) downloadRequest.call).resolve(downloadResult);
                return;
            case 17:
                androidx.emoji2.text.TintTypedArrayOrDownloadCallback failedRequest = (androidx.emoji2.text.TintTypedArrayOrDownloadCallback) target;
                Exception exc = (Exception) argument;
                ((PluginCall) failedRequest.call).reject("Error downloading file: " + exc.getLocalizedMessage(), null, exc);
                return;
            case 18:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode capacitorEvalBridgeMode = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) target;
                NativeToJsMessageQueue messageQueue = (NativeToJsMessageQueue) argument;
                capacitorEvalBridgeMode.getClass();
                // Queued messages are popped and encoded as one script; when this returns null,
                // nothing is evaluated.
                String messages = messageQueue.popAndEncodeAsJs();
                if (messages != null) {
                    capacitorEvalBridgeMode.webView.evaluateJavascript(messages, null);
                    return;
                }
                return;
            case 19:
                ((IntentHandler) target).handle((Intent) argument);
                return;
            case 20:
                TaskSupplier supplier = (TaskSupplier) target;
                TaskCompletionSource completion = (TaskCompletionSource) argument;
                try {
                    // setResult() sits inside the try, so an exception it throws is also routed to
                    // setException.
                    completion.setResult(supplier.produce());
                    return;
                } catch (Exception e2) {
                    // The exception is set on the completion's task field directly.
                    completion.task.setException(e2);
                    return;
                }
            default:
                ((TypefaceReceiver) target).onTypeface((Typeface) argument);
                return;
        }
    }
}
