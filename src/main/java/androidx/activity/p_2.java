package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import com.alteria.home.SkinVoicePlugin;

import completion.ResultHolder;

import delivery.IndexedReceiver;

import dispatch.DispatchMessage;

import results.CallbackRecord;
import results.OutcomeCallback;

/** Delivers a result or payload, selected by {@link #a}, with the code {@link #c}. */
public final class p_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object d;
    public final int c;

    /**
     * This constructor always selects kind 2.
     */
    public p_2(SkinVoicePlugin plugin, byte[] audio, int length) {
        this.a = 2;
        this.b = plugin;
        this.d = audio;
        this.c = length;
    }

    public p_2(Object owner, int code, Object payload, int kind) {
        this.a = kind;
        this.b = owner;
        this.c = code;
        this.d = payload;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                q_2 registry = (q_2) this.b;
                Object result = ((ResultHolder) this.d).value;
                // The request code maps to a key; an unknown code drops the result.
                String key = (String) registry.a.get(this.c);
                if (key != null) {
                    CallbackRecord record = (CallbackRecord) registry.e.get(key);
                    OutcomeCallback callback = record != null ? record.callback : null;
                    // Without a callback the result is parked in f for later delivery. With one,
                    // it is delivered only if the key was still in d, and removing it there
                    // ensures a single delivery.
                    if (callback == null) {
                        registry.g.remove(key);
                        registry.f.put(key, result);
                    } else if (registry.d.remove(key)) {
                        callback.onResult(result);
                    }
                }
                break;
            case 1:
                q_2 senderRegistry = (q_2) this.b;
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) this.d;
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException);
                // Result code 0 is Activity.RESULT_CANCELED; the send exception travels in the
                // intent's extra.
                senderRegistry.a(this.c, 0, intent);
                break;
            case 2:
                SkinVoicePlugin.callFinishElevenLabsFallbackRecognition((SkinVoicePlugin) this.b, (byte[]) this.d, this.c);
                break;
            default:
                ((IndexedReceiver) ((DispatchMessage) this.b).target).deliver(this.c, this.d);
                break;
        }
    }
}
