// Stand-in for Capacitor's SystemBars plugin; reapplyBarStyle() re-applies the bar style, which the host here does not draw.
package com.getcapacitor.plugin;

import com.getcapacitor.Plugin;

public class SystemBars extends Plugin {
    public static void reapplyBarStyle(SystemBars plugin) {
    }
}
