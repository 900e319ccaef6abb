package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.alteria.home.SkinVoicePlugin;

import completion.ResultHolder;

import delivery.IndexedReceiver;

import dispatch.DispatchMessage;

import results.CallbackRecord;
import results.OutcomeCallback;

/** Delivers a result or payload, selected by {@link #kind}, with the code {@link #code}. */
public final class ResultDelivery implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int code;

    /**
     * This constructor always selects kind 2.
     */
    public ResultDelivery(SkinVoicePlugin plugin, byte[] audio, int length) {
        this.kind = 2;
        this.owner = plugin;
        this.payload = audio;
        this.code = length;
    }

    public ResultDelivery(Object owner, int code, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ActivityResultRegistry registry = (ActivityResultRegistry) this.owner;
                Object result = ((ResultHolder) this.payload).value;
                // The request code maps to a key; an unknown code drops the result.
                String key = registry.rcToKey.get(this.code);
                if (key != null) {
                    CallbackRecord record = registry.keyToCallback.get(key);
                    OutcomeCallback callback = record != null ? record.callback : null;
                    // Without a callback the result is parked in parsedPendingResults for later
                    // delivery. With one, it is delivered only if the key was still in
                    // launchedKeys, and removing it there ensures a single delivery.
                    if (callback == null) {
                        registry.pendingResults.remove(key);
                        registry.parsedPendingResults.put(key, result);
                    } else if (registry.launchedKeys.remove(key)) {
                        callback.onResult(result);
                    }
                }
                break;
            case 1:
                ActivityResultRegistry senderRegistry = (ActivityResultRegistry) this.owner;
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) this.payload;
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException);
                // The send exception travels in the intent's extra.
                senderRegistry.dispatchResult(this.code, Activity.RESULT_CANCELED, intent);
                break;
            case 2:
                SkinVoicePlugin.callFinishElevenLabsFallbackRecognition((SkinVoicePlugin) this.owner, (byte[]) this.payload, this.code);
                break;
            default:
                ((IndexedReceiver) ((DispatchMessage) this.owner).target).deliver(this.code, this.payload);
                break;
        }
    }
}
