// Stand-in for the Capacitor community Bluetooth LE plugin (its Kotlin lambda bodies, settling the call with the callback response).
package com.capacitorjs.community.plugins.bluetoothle;

import bluetooth.support.DeviceContext;
import bluetooth.support.FlaggedValue;
import bluetooth.support.OperationData;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import model.Payload;

public class BluetoothLe extends Plugin {
    // A successful response resolves (with {"value": value} when there is one); a failed one rejects with its value.
    private static Object settle(PluginCall call, FlaggedValue response) {
        if (!response.flag) {
            call.reject(response.value, null, null);
        } else if (response.value == null || response.value.isEmpty()) {
            call.resolve();
        } else {
            JSObject result = new JSObject();
            result.put("value", response.value);
            call.resolve(result);
        }
        return null;
    }

    // The device entry for an address.
    public static Object deviceFor(BluetoothLe plugin, String address) {
        // A new DeviceContext is built on every call, so nothing about a device is kept between
        // calls. The Capacitor Bluetooth LE plugin instead keeps its devices in a map keyed by
        // address.
        return new DeviceContext(address);
    }

    public static Object g(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object s(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object h(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object q(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object n(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object j(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object i(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object p(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object e(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object r(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object f(BluetoothLe plugin, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }

    public static Object o(BluetoothLe plugin, PluginCall call, OperationData data) {
        call.resolve();
        return null;
    }

    public static Object c(BluetoothLe plugin, PluginCall call, OperationData data) {
        call.resolve();
        return null;
    }

    // Notification payloads carry no call to settle.
    public static Object k(BluetoothLe plugin, DeviceContext device, Payload payload, FlaggedValue response) {
        return null;
    }

    public static Object m(BluetoothLe plugin, DeviceContext device, PluginCall call, FlaggedValue response) {
        return settle(call, response);
    }
}
