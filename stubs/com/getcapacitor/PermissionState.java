// Stand-in for Capacitor's PermissionState (Capacitor is not served by any registry here).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
