// Stand-in for Capacitor's official Keyboard plugin; e() is its load step, which has no keyboard to attach to here.
package com.capacitorjs.plugins.keyboard;

import com.getcapacitor.Plugin;

public class KeyboardPlugin extends Plugin {
    public static void e(KeyboardPlugin plugin) {
    }
}
