// Stand-in for the Getui push SDK's ServiceManager: its posted connection call has nothing to bind here.
package com.igexin.push.core;

import android.content.ServiceConnection;

public class ServiceManager {
    public static void bindConnection(ServiceConnection connection) {
    }
}
