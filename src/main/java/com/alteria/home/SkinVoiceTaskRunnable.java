package com.alteria.home;

import com.getcapacitor.PluginCall;

import java.io.File;

/**
 * Plays a downloaded or cached audio file on the main thread. Kind 0 is ElevenLabs speech, kind 1
 * a cached MiniMax preview and kind 2 MiniMax speech.
 */
public final class SkinVoiceTaskRunnable implements Runnable {
    public final SkinVoicePlugin plugin;
    public final PluginCall call;
    public final int generation;
    public final File file;
    public final int kind;

    public SkinVoiceTaskRunnable(SkinVoicePlugin plugin, PluginCall call, int generation, File file, int kind) {
        this.plugin = plugin;
        this.call = call;
        this.generation = generation;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SkinVoicePlugin.runPlayElevenFile(this.plugin, this.call, this.generation, this.file);
                break;
            case 1:
                SkinVoicePlugin.runPlayMinimaxTempFile(this.plugin, this.call, this.generation, this.file);
                break;
            default:
                SkinVoicePlugin.runPlayMinimaxFile(this.plugin, this.call, this.generation, this.file);
                break;
        }
    }
}
