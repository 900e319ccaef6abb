/*
 * Runnable that forwards one plugin call to SkinRenderPlugin: kind 0 copies diagnostics, and any
 * other kind repaints.
 */
package com.alteria.home;

import com.getcapacitor.PluginCall;

public final class RenderTask implements Runnable {
    public final SkinRenderPlugin plugin;
    public final PluginCall call;
    /**
     * Any value other than 0 selects repaint, so no kind is rejected.
     */
    public final int kind;

    public RenderTask(SkinRenderPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: SkinRenderPlugin.copyDiagnosticsOnMain(plugin, call); return;
            default: SkinRenderPlugin.repaintOnMain(plugin, call); return;
        }
    }
}
