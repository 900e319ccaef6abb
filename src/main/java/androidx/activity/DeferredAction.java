/*
 * Runs one of several small deferred tasks through a single Runnable. The constructor stores an
 * integer kind and a target object. run() switches on the kind, casts the target to the type that
 * branch expects and performs one action on it. The branches share no state beyond the fields each
 * one reads. Kind 3 also needs the operation that only the two-argument constructor sets. The
 * emoji font loading, process lifecycle, runtime heartbeat, activity recreation and queue
 * persistence branches carry their own logic, while most other branches hand off to a method on
 * the target.
 */
package androidx.activity;

import actions.WorkAction;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.SpecialEffectsController;

import callbacks.PostedAction;

import com.capacitorjs.plugins.keyboard.KeyboardPlugin;
import com.getcapacitor.plugin.SystemBars;
import com.google.firebase.messaging.SharedPreferencesQueue;
import com.igexin.push.core.ServiceManager;
import com.alteria.home.EmojiLoadCallback;
import com.alteria.home.RendererGoneListener;
import com.alteria.home.SkinAppLockActivity;
import com.alteria.home.SkinContinuousRuntimePlugin;
import com.alteria.home.SkinContinuousRuntimeService;

import common.MetadataHolder;
import common.PendingIntentJob;

import emoji.FontRequestLoader;

import fontloading.TypefaceLoader;

import font.FontRecord;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Iterator;

import metadata.MetadataReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import restart.ActivityRestarter;
import restart.RecreateCallbacks;

import scheduling.WorkScheduler;

import support.FileMapping;

import typeface.TypefaceReceiver;

import work.WorkTarget;

/** Runs one of several deferred actions, selected by {@link #kind}, on {@link #target}. */
public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 16 have their own cases and any other value reaches
     * the default branch. A target of the wrong type for its kind fails with ClassCastException at
     * that branch's cast.
     */
    public final int kind;
    /**
     * The object each branch casts and acts on; the type it must have depends on kind.
     */
    public final Object target;
    // The fragment operation that kind 3 applies; only the fragment constructor sets it.
    private SpecialEffectsController.Operation operation;

    /**
     * Kind 3 needs operation, which this constructor leaves null, so the Intrinsics check in run()
     * would throw for such an instance.
     */
    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Nonzero selects the reflective relaunch in kind 14; that branch clears it for API levels
        // other than 26 and 27.
        int relaunch = 1;
        switch (this.kind) {
            case 0:
                FullyDrawnExecutor frameExecutor = (FullyDrawnExecutor) this.target;
                // The pending runnable runs once and the field is then cleared, so a second run()
                // finds null and does nothing.
                Runnable runnable = frameExecutor.currentRunnable;
                if (runnable != null) {
                    runnable.run();
                    frameExecutor.currentRunnable = null;
                    return;
                }
                return;
            case 1:
                ComponentDialog.fallbackOnBackPressed((ComponentDialog) this.target);
                return;
            case 2:
                FontRequestEmojiCompatConfig.FontRequestMetadataLoader emojiLoader = (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) this.target;
                // The callback is read under mLock, the same lock it is later read and invoked
                // under; a null callback ends the task before any font is fetched.
                synchronized (emojiLoader.mLock) {
                    if (emojiLoader.mCallback == null) {
                        return;
                    }
                }
                try {
                    FontRecord fontResult = emojiLoader.retrieveFontInfo();
                    int statusCode = fontResult.statusCode;
                    if (statusCode == 2) {
                        synchronized (emojiLoader.mLock) {
                        }
                    }
                    // Any nonzero status, for example 2, is thrown as "fetchFonts result is not
                    // OK. (2)" and reported through onFailure by the catch below.
                    if (statusCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                    }
                    MetadataHolder metadata;
                    try {
                        // The trace sections nest, with buildTypeface enclosing createFromFontInfo
                        // and MetadataRepo.create. Each is closed in a finally so an exception
                        // still pairs every begin with an end.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontRequestLoader fontRequestLoader = emojiLoader.mFontProviderHelper;
                        Context context = emojiLoader.mContext;
                        fontRequestLoader.getClass();
                        // The one-element array passes the single fetched font to the typeface
                        // factory in normal style.
                        FontRecord[] fontResults = {fontResult};
                        Trace.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceLoader.IMPL.createTypefaceFromFonts(context, fontResults, Typeface.NORMAL);
                        } finally {
                            Trace.endSection();
                        }
                        // The font file at the result's URI is mapped read-only. Parsing needs
                        // both this buffer and the typeface, so either one being null fails the
                        // whole load.
                        MappedByteBuffer mappedBuffer = FileMapping.mapReadOnly(emojiLoader.mContext, fontResult.uri);
                        if (mappedBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new MetadataHolder(typeface, MetadataReader.read(mappedBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, so a callback cleared while
                    // loading ran is not invoked and the metadata is dropped.
                    synchronized (emojiLoader.mLock) {
                        EmojiLoadCallback callback = emojiLoader.mCallback;
                        if (callback != null) {
                            callback.onEvent(metadata);
                        }
                    }
                    // Cleanup via cleanUp() runs after both success and failure.
                    emojiLoader.cleanUp();
                    return;
                } catch (Throwable th) {
                    synchronized (emojiLoader.mLock) {
                        EmojiLoadCallback failureCallback = emojiLoader.mCallback;
                        if (failureCallback != null) {
                            failureCallback.onFailure(th);
                        }
                    }
                    emojiLoader.cleanUp();
                    return;
                }
            case 3:
                SpecialEffectsController controller = (SpecialEffectsController) this.target;
                // Both the controller and the stored operation must be non-null, otherwise these
                // checks throw before applyContainerChangesToOperation is reached.
                Intrinsics.checkNotNullParameter(controller, "this$0");
                Intrinsics.checkNotNullParameter(this.operation, "$operation");
                controller.applyContainerChangesToOperation(this.operation);
                return;
            case 4:
                Iterator iterator = ((FragmentManager) this.target).mBackStackChangeListeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                    throw new ClassCastException();
                }
                return;
            case 5:
                androidx.lifecycle.ProcessLifecycleOwner processOwner = (androidx.lifecycle.ProcessLifecycleOwner) this.target;
                androidx.lifecycle.LifecycleRegistry lifecycleRegistry = processOwner.registry;
                // With resumedCounter at zero the owner is marked paused and ON_PAUSE is
                // dispatched; ON_STOP follows only when startedCounter is also zero, so ON_PAUSE
                // always comes first.
                if (processOwner.resumedCounter == 0) {
                    processOwner.pauseSent = true;
                    lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP also requires pauseSent, which may have been set by an earlier run
                // rather than by the block above; stopSent records that the stop event was
                // dispatched.
                if (processOwner.startedCounter == 0 && processOwner.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    processOwner.stopSent = true;
                    return;
                }
                return;
            case 6:
                MetadataHolder metadataHolder = (MetadataHolder) this.target;
                ((WorkScheduler) ((WorkTarget) metadataHolder.target)).post(new WorkAction(3, metadataHolder));
                return;
            case 7:
                SystemBars.reapplyBarStyle((SystemBars) this.target);
                return;
            case 8:
                ServiceManager.bindConnection((ServiceConnection) this.target);
                return;
            case 9:
                ((RendererGoneListener) this.target).activity.recreate();
                return;
            case 10:
                SkinAppLockActivity skinAppLockActivity = (SkinAppLockActivity) this.target;
                // leaving is set and the pending recheck is removed from the handler before
                // finish(), so a queued recheckRunnable does not run once finishing has begun.
                skinAppLockActivity.leaving = true;
                skinAppLockActivity.handler.removeCallbacks(skinAppLockActivity.recheckRunnable);
                skinAppLockActivity.finish();
                return;
            case 11:
                SkinContinuousRuntimeService runtimeService = (SkinContinuousRuntimeService) this.target;
                // When the runtime is disabled, the service stops itself and sends no request.
                if (!SkinContinuousRuntimePlugin.enabled(runtimeService)) {
                    runtimeService.stopSelf();
                    return;
                }
                try {
                    // The id comes from the private preference file and defaults to "default" when
                    // none is stored.
                    String runtimeId = runtimeService.getSharedPreferences("skin_continuous_runtime", Context.MODE_PRIVATE).getString("runtime_id", "default");
                    JSONObject body = new JSONObject();
                    body.put("runtime_id", runtimeId);
                    OkHttpClient client = runtimeService.httpClient;
                    Request.Builder requestBuilder = runtimeService.buildRequest("/v1/tick");
                    // POSTs a JSON body such as {"runtime_id":"default"} to the tick path built by
                    // buildRequest.
                    requestBuilder.method("POST", RequestBody.create(body.toString(), SkinContinuousRuntimeService.JSON_MEDIA_TYPE));
                    Request request = requestBuilder.build();
                    client.getClass();
                    // execute() blocks the calling thread until a response arrives. The response
                    // is closed at once because its body is not read, and pollActions() runs only
                    // if the call did not throw.
                    client.newCall(request).execute().close();
                    runtimeService.pollActions();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 12:
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 13:
                KeyboardPlugin.loadKeyboard((KeyboardPlugin) this.target);
                return;
            case 14:
                // Recreates the activity; on API 26 and 27 the relaunch goes through the activity thread.
                Activity activity = (Activity) this.target;
                // Nothing happens for an activity that is already finishing.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = ActivityRestarter.HANDLER;
                Method relaunchMethod = ActivityRestarter.RELAUNCH_METHOD;
                int sdkInt = Build.VERSION.SDK_INT;
                // API 28 and later always use the public recreate().
                if (sdkInt >= 28) {
                    activity.recreate();
                    return;
                }
                // On API 26 and 27 the reflective path needs the relaunch method; if it was not
                // found, recreate() is used.
                if ((sdkInt == 26 || sdkInt == 27) && relaunchMethod == null) {
                    activity.recreate();
                    return;
                }
                // If neither stop method was found, reflection is skipped entirely.
                if (ActivityRestarter.STOP_METHOD_PRIMARY == null && ActivityRestarter.STOP_METHOD_FALLBACK == null) {
                    activity.recreate();
                    return;
                }
                try {
                    // The activity's token and activity thread are read through reflected fields;
                    // either being null falls back to recreate().
                    Object token = ActivityRestarter.TOKEN_FIELD.get(activity);
                    if (token == null) {
                        activity.recreate();
                        return;
                    }
                    Object activityThread = ActivityRestarter.THREAD_FIELD.get(activity);
                    if (activityThread == null) {
                        activity.recreate();
                        return;
                    }
                    Application application = activity.getApplication();
                    // The lifecycle callbacks are registered before anything is posted. The
                    // handler then receives a kind 18 action with the token, followed by a kind 19
                    // action with the application and callbacks. The second post sits in the
                    // finally, so it is queued even if the relaunch throws.
                    RecreateCallbacks recreateCallbacks = new RecreateCallbacks(activity);
                    application.registerActivityLifecycleCallbacks(recreateCallbacks);
                    handler.post(new PostedAction(recreateCallbacks, token, 18, false));
                    // relaunch stays 1 only on API 26 and 27. Other levels below 28, for example
                    // 25, reach recreate() inside this try instead.
                    if (sdkInt != 26 && sdkInt != 27) {
                        relaunch = 0;
                    }
                    try {
                        if (relaunch != 0) {
                            // Calls the activity thread's relaunch method for this token, with the
                            // remaining arguments null, zero or false.
                            relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                        } else {
                            activity.recreate();
                        }
                    } finally {
                        handler.post(new PostedAction(application, recreateCallbacks, 19, false));
                    }
                    return;
                } catch (Throwable th) {
                    // Any reflective failure, including one thrown by invoke after the finally has
                    // posted, falls back to a plain recreate().
                    activity.recreate();
                    return;
                }
            case 15:
                writeQueue();
                return;
            case 16:
                PendingIntentJob intentJob = (PendingIntentJob) this.target;
                // After the warning is logged, the job's result is completed with null through
                // trySetResult.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + intentJob.intent.getAction() + " finishing.");
                intentJob.result.trySetResult(null);
                return;
            default:
                ((TypefaceReceiver) this.target).getClass();
                return;
        }
    }

    /**
     * The operation argument is stored; run() applies it through the fragment controller.
     */
    public DeferredAction(SpecialEffectsController controller, SpecialEffectsController.Operation operation) {
        // Fixed to kind 3, so run() applies the stored operation through this controller.
        this.kind = 3;
        this.target = controller;
        this.operation = operation;
    }

    /** Stores the queued entries under the key, each entry followed by the separator. */
    private final void writeQueue() {
        // Iterating the items and committing the string both happen while holding the lock on
        // items.
        SharedPreferencesQueue queue = (SharedPreferencesQueue) this.target;
        synchronized (queue.items) {
            SharedPreferences.Editor editor = queue.preferences.edit();
            // Items "a" and "b" with separator "," produce "a,b,", and an empty queue stores an
            // empty string.
            StringBuilder builder = new StringBuilder();
            for (String item : queue.items) {
                builder.append(item);
                builder.append(queue.separator);
            }
            // commit() writes synchronously, so this call blocks until the preferences are stored.
            editor.putString(queue.key, builder.toString()).commit();
        }
    }
}
