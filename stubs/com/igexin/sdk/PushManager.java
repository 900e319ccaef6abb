// Stand-in for the Getui push SDK's PushManager (the SDK and its push server can't be had here): a local client id per install, and deliver() as the server's side.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private String clientId;
    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Makes (once per install) and keeps the client id. */
    public synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE);
        clientId = prefs.getString("cid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", clientId).apply();
        }
    }

    /** Remembers the service; once initialized, it gets the client id through onReceiveClientId. */
    public synchronized void registerPushIntentService(Context ctx, Class<? extends GTIntentService> cls) {
        serviceClass = cls;
        if (clientId == null) return;
        Context app = context;
        String cid = clientId;
        GTIntentService service = newService();
        new Handler(Looper.getMainLooper()).post(() -> service.onReceiveClientId(app, cid));
    }

    /** Null until initialize() has run. */
    public synchronized String getClientid(Context ctx) {
        return clientId;
    }

    private GTIntentService newService() {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The push server's side: hands a transmitted message (GTTransmitMessage) or a clicked
     * notification (GTNotificationMessage) to the registered service. Returns false when
     * nothing is registered yet.
     */
    public static boolean deliver(Object message) {
        Context ctx;
        GTIntentService service;
        synchronized (INSTANCE) {
            if (INSTANCE.clientId == null || INSTANCE.serviceClass == null) return false;
            ctx = INSTANCE.context;
            service = INSTANCE.newService();
        }
        if (message instanceof GTTransmitMessage) {
            service.onReceiveMessageData(ctx, (GTTransmitMessage) message);
        } else {
            GTNotificationMessage n = (GTNotificationMessage) message;
            service.onNotificationMessageArrived(ctx, n);
            service.onNotificationMessageClicked(ctx, n);
        }
        return true;
    }
}
