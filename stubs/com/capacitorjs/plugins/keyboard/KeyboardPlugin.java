// Stand-in for Capacitor's official Keyboard plugin; loadKeyboard() is its load step, which has no keyboard to attach to here.
package com.capacitorjs.plugins.keyboard;

import com.getcapacitor.Plugin;

public class KeyboardPlugin extends Plugin {
    public static void loadKeyboard(KeyboardPlugin plugin) {
    }
}
