package capture;

import android.media.AudioRecord;

import com.alteria.home.SkinVoicePlugin;

import okhttp3.WebSocket;

/**
 * Thread body that sends microphone audio of one streaming session over its socket.
 */
public final class StreamingAudioPump implements Runnable {
    public final SkinVoicePlugin plugin;
    public final int generation;
    public final AudioRecord recorder;
    public final WebSocket socket;

    public StreamingAudioPump(SkinVoicePlugin plugin, int generation, AudioRecord recorder, WebSocket socket) {
        this.plugin = plugin;
        this.generation = generation;
        this.recorder = recorder;
        this.socket = socket;
    }

    @Override
    public final void run() {
        SkinVoicePlugin.runStreamAudioChunks(this.plugin, this.generation, this.recorder, this.socket);
    }
}
