/*
 * Tagged multi-purpose holder whose int type, fixed by the constructor used, decides how payload,
 * generation and owner are read. Type 0 binds a plugin call and a generation number to
 * SkinVoicePlugin and drives one streaming recognition session through beginListening,
 * finishSession and failSession, each acting only while its generation still matches the plugin's
 * current counter. Type 1 wraps an ImageView for attribute loading and tint refresh, fromString
 * builds type 2 from encoded text, and toString formats type 3. Methods cast the fields without
 * checking type, so each must only be called on a holder whose constructor filled them
 * accordingly.
 */
package com.alteria.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.getcapacitor.PluginCall;
import com.google.firebase.installations.remote.TokenResult;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.TintInfo;

import okhttp3.WebSocket;

import okhttp3.MediaType;

import kotlin.jvm.internal.Intrinsics;

public final class MultiHolder {
    /**
     * Fixed tag read by toString; the other methods rely on callers to use the matching kind.
     */
    public final int type;
    public Object payload;
    /**
     * Session counter for type 0, byte count for fromString results, and the number printed after
     * the protocol by toString.
     */
    public int generation;
    public Object owner;

    @Override
    public String toString() {
        switch (type) {
            case 3: StringBuilder sb = new StringBuilder();
                // Only HTTP_1_0 prints as HTTP/1.0 and every other protocol prints as HTTP/1.1;
                // with generation 5 and owner "x" the result is "HTTP/1.1 5 x".
                String message = (((okhttp3.Protocol) payload) == okhttp3.Protocol.HTTP_1_0) ? "HTTP/1.0" : "HTTP/1.1";
                sb.append(message);
                sb.append(' ');
                sb.append(generation);
                sb.append(' ');
                sb.append((String) owner);
                String string = sb.toString();
                Intrinsics.checkNotNullExpressionValue(string, "StringBuilder().apply(builderAction).toString()");
                return string;
            default: return super.toString();
        }
    }

    /**
     * Encodes text with the media type's charset, defaulting to UTF-8, and returns a type 2 holder
     * carrying the possibly rewritten media type, the byte count and the bytes.
     */
    public static final MultiHolder fromString(String text, MediaType mediaType) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Charset charset = kotlin.text.Charsets.UTF_8;
        if (mediaType != null) {
            Charset resolved = mediaType.charset(null);
            // When the type names no charset, UTF-8 stays in force and the type is rewritten to
            // say so, e.g. "text/plain" becomes "text/plain; charset=utf-8".
            if (resolved == null) {
                // 没有字符集的媒体类型补上 utf-8
                String withCharset = mediaType + "; charset=utf-8";
                Intrinsics.checkNotNullParameter(withCharset, "<this>");
                // If the rewritten string fails to parse, the media type becomes null while the
                // text is still encoded as UTF-8.
                try {
                    mediaType = MediaType.get(withCharset);
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            } else {
                charset = resolved;
            }
        }
        byte[] bytes = text.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        int length = bytes.length;
        // Offset 0 with a count equal to the array length always passes this bounds check.
        okhttp3.internal.Util.checkOffsetAndCount(bytes.length, 0, length);
        return new MultiHolder(mediaType, length, bytes, 2);
    }

    public MultiHolder(int generation, PluginCall call, SkinVoicePlugin skinVoicePlugin) {
        this.type = 0;
        this.owner = skinVoicePlugin;
        this.generation = generation;
        this.payload = call;
    }

    public MultiHolder(ImageView view) {
        this.type = 1;
        this.generation = 0;
        this.payload = view;
    }

    public MultiHolder(Object payload, int generation, Serializable owner, int type) {
        this.type = type;
        this.payload = payload;
        this.generation = generation;
        this.owner = owner;
    }

    public MultiHolder() {
        this.type = 4;
    }

    /**
     * Builds a TokenResult from owner as a Long, generation, and payload as a String; an owner
     * that is not a Long or a payload that is not a String throws ClassCastException.
     */
    public TokenResult build() {
        if (!"".isEmpty()) {
            throw new IllegalStateException(("Missing required properties:".concat("")));
        }
        return new TokenResult((Long) owner, generation, (String) payload);
    }

    /**
     * Normal end of a streaming session: returns silently if a newer session has started,
     * otherwise releases audio, clears the stored socket, reports idle and emits the ended event,
     * in that order.
     */
    public void finishSession() {
        SkinVoicePlugin skinVoicePlugin = (SkinVoicePlugin) owner;
        if (generation != SkinVoicePlugin.getStreamingRecognitionGeneration(skinVoicePlugin).get()) {
            return;
        }
        SkinVoicePlugin.callCleanupStreamingAudio(skinVoicePlugin);
        SkinVoicePlugin.setStreamingRecognitionSocket(skinVoicePlugin, null);
        SkinVoicePlugin.postStreamingState(skinVoicePlugin, "idle");
        SkinVoicePlugin.callEmitStreamingEnded(skinVoicePlugin);
    }

    /**
     * Failure path for the same session; the generation check keeps an old socket's error from
     * tearing down a newer session.
     */
    public void failSession(Exception e) {
        SkinVoicePlugin skinVoicePlugin = (SkinVoicePlugin) owner;
        if (generation != SkinVoicePlugin.getStreamingRecognitionGeneration(skinVoicePlugin).get()) {
            return;
        }
        SkinVoicePlugin.callCleanupStreamingAudio(skinVoicePlugin);
        SkinVoicePlugin.setStreamingRecognitionSocket(skinVoicePlugin, null);
        // The pending start call is read and then cleared, so it is settled at most once here; it
        // is rejected only if it is this holder's call, otherwise the message goes out as a
        // streaming error event, and a null exception message falls back to a fixed
        // connection-failure text.
        PluginCall startCall = SkinVoicePlugin.getStreamingRecognitionStartCall(skinVoicePlugin);
        SkinVoicePlugin.clearStreamingRecognitionStartCall(skinVoicePlugin);
        String message = e.getMessage() == null ? "ElevenLabs 实时识别连接失败" : e.getMessage();
        if (startCall == ((PluginCall) payload)) {
            startCall.reject(message, null, null);
        } else {
            SkinVoicePlugin.postStreamingError(skinVoicePlugin, message);
        }
        SkinVoicePlugin.postStreamingState(skinVoicePlugin, "idle");
        SkinVoicePlugin.callEmitStreamingEnded(skinVoicePlugin);
    }

    /**
     * Runs with an opened socket; a holder from an older generation closes it with code 1000 and
     * reason "stale" so it cannot feed a newer session.
     */
    public void beginListening(WebSocket socket) {
        PluginCall call = (PluginCall) payload;
        SkinVoicePlugin skinVoicePlugin = (SkinVoicePlugin) owner;
        if (generation != SkinVoicePlugin.getStreamingRecognitionGeneration(skinVoicePlugin).get()) {
            socket.close(1000, "stale");
            return;
        }
        // The socket is stored before audio capture starts, and the start call is resolved only
        // after capture returned without throwing; the listening state is posted last.
        try {
            SkinVoicePlugin.setStreamingRecognitionSocket(skinVoicePlugin, socket);
            SkinVoicePlugin.captureStreamingAudio(skinVoicePlugin, socket, generation);
            PluginCall startCall = SkinVoicePlugin.getStreamingRecognitionStartCall(skinVoicePlugin);
            SkinVoicePlugin.clearStreamingRecognitionStartCall(skinVoicePlugin);
            if (startCall == call) {
                startCall.resolve();
            }
            SkinVoicePlugin.postStreamingState(skinVoicePlugin, "listening");
        } catch (Exception e) {
            PluginCall startCall = SkinVoicePlugin.getStreamingRecognitionStartCall(skinVoicePlugin);
            SkinVoicePlugin.clearStreamingRecognitionStartCall(skinVoicePlugin);
            if (startCall == call) {
                startCall.reject(e.getMessage() == null ? "麦克风启动失败" : e.getMessage(), null, null);
            }
            socket.close(1011, "microphone_failed");
        }
    }

    /**
     * Applies AppCompatImageView styled attributes to the wrapped view: the attribute data is
     * saved on the view, a drawable from index 1 is set only when the view has none, then index 2
     * gives the tint list and index 3 the tint mode when present.
     */
    public void loadAttributes(AttributeSet attributeSet, int defStyleAttr) {
        ImageView imageView = (ImageView) payload;
        Context context = imageView.getContext();
        int[] styleable = androidx.appcompat.R.styleable.AppCompatImageView;
        androidx.emoji2.text.TintTypedArrayOrDownloadCallback tintArray = androidx.emoji2.text.TintTypedArrayOrDownloadCallback.obtainStyledAttributes(context, attributeSet, styleable, defStyleAttr);
        TypedArray typedArray = (TypedArray) tintArray.wrappedOrDirectory;
        imageView.saveAttributeDataForStyleable(imageView.getContext(), styleable, attributeSet, typedArray, defStyleAttr, 0);
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                // -1 marks a missing resource id, so a view with no drawable and no such attribute
                // stays empty.
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1 && (drawable = imageView.getContext().getDrawable(resourceId)) != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
            if (drawable != null) {
                DrawableUtils.fixDrawable(drawable);
            }
            if (typedArray.hasValue(2)) {
                imageView.setImageTintList(tintArray.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                imageView.setImageTintMode(DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycling in finally releases the typed array even if a lookup throws; tintArray
            // must not be used after this.
            tintArray.recycle();
        }
    }

    /**
     * Re-applies the TintInfo held in owner to the current drawable using the view's drawable
     * state; with no drawable or no TintInfo nothing is tinted.
     */
    public void refreshTint() {
        ImageView imageView = (ImageView) payload;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtils.fixDrawable(drawable);
        }
        if (drawable != null) {
            TintInfo tint = (TintInfo) owner;
            if (tint != null) {
                androidx.appcompat.widget.AppCompatDrawableManager.tintDrawable(drawable, tint, imageView.getDrawableState());
            }
        }
    }
}
