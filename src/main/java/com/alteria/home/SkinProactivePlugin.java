/*
 * Exposes the proactive-message scheduler to JS. sync stores the profiles, tick runs due profiles
 * on the shared executor, pending and status read the stored state, and ack removes handled events
 * by id. All work goes through ProactiveScheduler, and failures become rejections with fixed
 * messages.
 */
package com.alteria.home;

import android.content.Context;

import androidx.activity.DeferredArgumentAction;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "SkinProactive")
public class SkinProactivePlugin extends Plugin {
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            // A missing profiles array is treated as an empty one, and any exception from storing
            // it rejects the call.
            ProactiveScheduler.syncProfiles(getContext(), call.getArray("profiles", new JSArray()));
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("主动消息排期保存失败", null, null);
        }
    }

    @PluginMethod
    public void tick(PluginCall call) {
        // Queues the work with this plugin and call on ProactiveScheduler's executor instead of
        // running it on the calling thread.
        ProactiveScheduler.executor.execute(new DeferredArgumentAction(4, this, call));
    }

    public static void runCall(SkinProactivePlugin plugin, PluginCall call) {
        // Runs with a new ServiceState and no completion callback, then resolves with no data.
        ProactiveScheduler.runDueProfiles(plugin.getContext(), new ServiceState(), null);
        call.resolve();
    }

    @PluginMethod
    public void pending(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            Context context = getContext();
            JSONArray events;
            // Loads under the scheduler's lock, so the read does not interleave with other code
            // that holds the same lock.
            synchronized (ProactiveScheduler.lock) {
                events = ProactiveScheduler.loadState(context).getJSONArray("events");
            }
            ret.put("events", events);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("主动消息读取失败", null, null);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(ProactiveScheduler.getStatus(getContext())));
        } catch (Exception e) {
            call.reject("主动消息状态读取失败", null, null);
        }
    }

    @PluginMethod
    public void ack(PluginCall call) {
        try {
            // A missing ids array is treated as empty; any exception rejects with a fixed message.
            ProactiveScheduler.removeEvents(
                    getContext(),
                    call.getArray("ids", new JSArray())
            );
            call.resolve();
        } catch (Exception e) {
            call.reject("主动消息确认失败", null, null);
        }
    }
}
