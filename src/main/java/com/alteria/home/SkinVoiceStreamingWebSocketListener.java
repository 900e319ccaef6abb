package com.alteria.home;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Listens to one ElevenLabs realtime transcription socket. The session (MultiHolder type 0) opens
 * the microphone, fails or ends the session; transcripts are passed on as text events.
 */
public final class SkinVoiceStreamingWebSocketListener extends WebSocketListener {
    public final int generation;
    public final SkinVoicePlugin plugin;
    public final MultiHolder session;

    public SkinVoiceStreamingWebSocketListener(int generation, PluginCall call, SkinVoicePlugin plugin) {
        this.generation = generation;
        this.plugin = plugin;
        this.session = new MultiHolder(generation, call, plugin);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        session.beginListening(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Messages of a session that was stopped or replaced are dropped.
        if (generation != SkinVoicePlugin.getStreamingRecognitionGeneration(plugin).get()) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception ignored) {
            return;
        }
        String type = message.optString("message_type", "");
        String error = message.optString("error", "");
        if ("error".equals(type) || !error.isEmpty()) {
            SkinVoicePlugin.postStreamingError(plugin, error.isEmpty() ? "ElevenLabs 实时识别出错" : error);
        } else if ("partial_transcript".equals(type)) {
            SkinVoicePlugin.relayStreamingText(plugin, "streamingRecognitionPartial", message.optString("text", ""));
        } else if ("committed_transcript".equals(type)) {
            String transcript = message.optString("text", "");
            if (!transcript.isEmpty()) {
                SkinVoicePlugin.relayStreamingText(plugin, "streamingRecognitionFinal", transcript);
            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        session.finishSession();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        session.failSession(t instanceof Exception ? (Exception) t : new Exception(t.getMessage(), t));
    }
}
