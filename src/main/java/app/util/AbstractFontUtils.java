package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethodHandle;
import com.getcapacitor.JSObject;

import font.FontRecord;

import fontres.FontRequest;

import typeface.TypefaceLoader;

import com.getcapacitor.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import errors.PluginError;

import okhttp3.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.VersionInfo;

import prefs.PreferencesStore;
import prefs.Key;

import reflection.ReflectionCache;

import assets.AssetReader;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractFontUtils implements TypefaceLoader {
    public AbstractFontUtils() {
        new ConcurrentHashMap<>();
    }

    public AbstractFontUtils(int ignored) {
    }

    public abstract boolean isFontSupported();

    /**
     * Returns the last value reached from first toward last in steps of step, e.g. (0, 10, 3)
     * gives 9 and (10, 0, -3) gives 1. If first is already at or past last, last itself is
     * returned; a zero step throws.
     */
    public static final int getLastProgressionElement(int first, int last, int step) {
        if (step > 0) {
            if (first >= last)
                return last;
            return last - AbstractFontUtils.myMod(AbstractFontUtils.myMod(last, step) - AbstractFontUtils.myMod(first, step), step);
        } else if (step < 0) {
            if (first <= last)
                return last;
            return last + AbstractFontUtils.myMod(AbstractFontUtils.myMod(first, -step) - AbstractFontUtils.myMod(last, -step), -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }

    /**
     * Reads the asset at the specified path and returns its content as a string;
     * a directory is read recursively, skipping ".map" files
     */
    public static String readAssetText(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] children = context.getAssets().list(path);
            // AssetManager.list returns an empty array for a plain file, which is then read as a
            // leaf. Directory contents are concatenated in listing order with no separator.
            if (children.length > 0) {
                for (String child : children) {
                    if (!child.endsWith(".map")) {
                        sb.append(AbstractFontUtils.readAssetText(context, path + "/" + child));
                    }
                }
            } else {
                sb.append(AssetReader.readAsset(context.getAssets(), path));
            }
        } catch (IOException ex) {
            // The failure is logged and whatever was appended so far is returned; a failing nested
            // entry drops only that entry.
            Logger.warn("Unable to read file at path " + path);
        }
        return sb.toString();
    }

    /**
     * Reads the specified files from the "public" directory
     */
    public static String readPublicFiles(ArrayList<String> includePaths, Context context) {
        ArrayList<String> paths = new ArrayList<>();

        // Unreadable paths are logged and left out; the rest are joined with newlines.
        for (String path : includePaths) {
            try {
                paths.add(AssetReader.readAsset(context.getAssets(), "public/" + path));
            } catch (IOException ex) {
                Logger.error("Unable to read public/" + path);
            }
        }

        return TextUtils.join("\n", paths);
    }

    /**
     * Builds the Capacitor Plugin JS scripts and returns the whole string
     */
    public static String buildPluginScripts(Collection<PluginHandle> plugins) {
        ArrayList<String> pluginScripts = new ArrayList<>();

        JSONArray pluginHeaders = new JSONArray();

        pluginScripts.add("// Begin: Capacitor Plugin JS");

        // Each plugin gets its own function taking window, which creates Capacitor and
        // Capacitor.Plugins if absent and replaces any earlier entry for this id.
        for (PluginHandle plugin : plugins) {
            pluginScripts.add(
                    "(function(w) {\n" +
                            "var a = (w.Capacitor = w.Capacitor || {});\n" +
                            "var p = (a.Plugins = a.Plugins || {});\n" +
                            "var t = (p['" +
                            plugin.getId() +
                            "'] = {});\n" +
                            "t.addListener = function(eventName, callback) {\n" +
                            "  return w.Capacitor.addListener('" +
                            plugin.getId() +
                            "', eventName, callback);\n" +
                            "}"
            );

            // addListener is already defined on every plugin object above, so those methods get no
            // generated stub.
            for (PluginMethodHandle method : plugin.getMethods()) {
                String key = method.getName();

                // Skip the listener methods
                if (key.equals("addListener") || key.equals("removeListener")) {
                    continue;
                }

                ArrayList<String> methodStub = new ArrayList<>();
                ArrayList<String> methodParams = new ArrayList<>();
                methodParams.add("_options");
                // Only "callback" methods take a second _callback parameter; "none" methods call
                // nativeCallback with the options alone.
                if (method.getReturnType().equals("callback")) {
                    methodParams.add("_callback");
                }
                methodStub.add("t['" + key + "'] = function(" + TextUtils.join(", ", methodParams) + ") {");
                // A return type other than these three leaves the stub with an empty body.
                switch (method.getReturnType()) {
                    case "promise":
                        methodStub.add(
                                "return w.Capacitor.nativePromise('" + plugin.getId() + "', '" + key + "', _options)"
                        );
                        break;
                    case "callback":
                        methodStub.add(
                                "return w.Capacitor.nativeCallback('" + plugin.getId() + "', '" + key + "', _options, _callback)"
                        );
                        break;
                    case "none":
                        methodStub.add(
                                "return w.Capacitor.nativeCallback('" + plugin.getId() + "', '" + key + "', _options)"
                        );
                        break;
                }
                methodStub.add("}");
                pluginScripts.add(TextUtils.join("\n", methodStub));
            }

            pluginScripts.add("})(window);\n");

            JSONObject pluginHeader = pluginHeader(plugin);

            pluginHeaders.put(pluginHeader);
        }

        String pluginScriptsString = TextUtils.join("\n", pluginScripts);
        // The headers are assigned after all plugin scripts, as one array with an entry per plugin
        // in iteration order.
        pluginScriptsString += "\nwindow.Capacitor.PluginHeaders = " + pluginHeaders.toString() + ";";

        return pluginScriptsString;
    }

    /// Create an object representation of the plugin headers
    private static JSONObject pluginHeader(PluginHandle plugin) {
        JSONObject pluginHeader = new JSONObject();

        JSONArray methodHeaders = new JSONArray();

        try {
            pluginHeader.put("name", plugin.getId());

            for (PluginMethodHandle method : plugin.getMethods()) {
                JSONObject methodHeader = new JSONObject();

                try {
                    String name = method.getName();
                    String rtype = method.getReturnType();

                    methodHeader.put("name", name);

                    // rtype is left out for "none" methods. Unlike the scripts, the headers also
                    // list addListener and removeListener.
                    if (!rtype.equals("none")) {
                        methodHeader.put("rtype", rtype);
                    }
                } catch (JSONException ex) {
                    // Keep whatever was set so far
                }

                // A method header is added even if filling it failed, so every method gets an
                // entry.
                methodHeaders.put(methodHeader);
            }

            pluginHeader.put("methods", methodHeaders);
        } catch (JSONException ignore) {
        }

        return pluginHeader;
    }

    /**
     * Keeps the remainder in 0..n-1 for positive n, e.g. myMod(-7, 3) is 2 where -7 % 3 is -1.
     */
    private static int myMod(int m, int n) {
        int rem = m % n;
        return rem < 0 ? rem + n : rem;
    }

    public static String makeLogTag(String className) {
        // Below API 26 the tag is cut to 23 characters; "TRuntime." takes 9, leaving 14 for
        // className.
        if (Build.VERSION.SDK_INT < 26) {
            String tag = "TRuntime." + className;
            if (tag.length() > 23) {
                return tag.substring(0, 23);
            } else {
                return tag;
            }
        } else {
            return "TRuntime." + className;
        }
    }

    public static void logError(String tag, String msg, Exception ex) {
        tag = AbstractFontUtils.makeLogTag(tag);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, ex);
        }
    }

    public static void logDebug(String tag, String format, Object arg) {
        tag = AbstractFontUtils.makeLogTag(tag);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            // String.format runs only when debug logging is enabled for the tag.
            Log.d(tag, String.format(format, arg));
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onCleanup() {
    }

    public Typeface createTypefaceWithFallback(Context context, List families, int textStyle) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public Typeface createTypefaceFromStream(Context context, InputStream in) {
        File tmpFile = fontfile.FontFileUtils.createTempFile(context);
        if (tmpFile == null) {
            return null;
        } else {
            try {
                if (fontfile.FontFileUtils.copyToFile(in, tmpFile)) {
                    return Typeface.createFromFile(tmpFile.getPath());
                }
                return null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                // The temp file is deleted in every case, including after a successful load.
                tmpFile.delete();
            }
        }
    }

    public abstract Typeface createTypefaceFromFonts(Context context, FontRecord[] allFiles, int textStyle);

    public Typeface createTypefaceFromResource(
            Context context,
            Resources res,
            int resId,
            String family,
            int textStyle
    ) {
        File tmpFile = fontfile.FontFileUtils.createTempFile(context);
        if (tmpFile == null) {
            return null;
        } else {
            try {
                if (fontfile.FontFileUtils.writeToFile(tmpFile, res, resId)) {
                    return Typeface.createFromFile(tmpFile.getPath());
                }
                return null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                tmpFile.delete();
            }
        }
    }

    public FontRecord findBestFontMatch(FontRecord[] fonts, int style) {
        // Only the BOLD and ITALIC bits of style are read; 400 and 700 are the regular and bold
        // weights.
        final int wantedWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        final boolean wantedItalic = (style & Typeface.ITALIC) != 0;

        FontRecord match = null;
        int matchScore = Integer.MAX_VALUE;
        for (FontRecord font : fonts) {
            // Weight distance counts double, a mismatched italic flag adds one
            int score = (font.italic == wantedItalic ? 0 : 1) + 2 * Math.abs(font.weight - wantedWeight);

            // The strict comparison keeps the earliest font on a tie; an empty array gives null.
            if (match == null || matchScore > score) {
                match = font;
                matchScore = score;

                // No score can beat zero, so the scan stops early.
                if (score == 0) {
                    return match;
                }
            }
        }

        return match;
    }

    public abstract Typeface createTypefaceFromRequest(
            Context context,
            FontRequest request,
            Resources resources,
            int idx
    );

    public abstract View createView(int resourceId);

    public static final Object getValueOrDefault(PreferencesStore preferencesStore, Key key, Serializable defaultVal) {
        Intrinsics.checkNotNullParameter(preferencesStore, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = preferencesStore.map.get(key);
        // Stored byte arrays are handed out as copies, so changing the result cannot change the
        // stored value.
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            Object copyOf = Arrays.copyOf(bytes, bytes.length);
            Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(this, size)");
            value = copyOf;
        }
        // A missing key and a stored null both give defaultVal.
        return value != null ? value : defaultVal;
    }


    public static final Key createKey(String key) {
        Intrinsics.checkNotNullParameter(key, "name");
        return new Key(key);
    }

    public static byte[] joinChunks(ArrayDeque<byte[]> chunks, int totalSize) {
        int count;
        if (chunks.isEmpty()) {
            return new byte[0];
        }
        byte[] first = chunks.remove();
        // A lone chunk of exactly the right size is returned without copying.
        if (first.length == totalSize) {
            return first;
        }
        byte[] result = Arrays.copyOf(first, totalSize);
        int remaining = totalSize - first.length;
        // Copies only the bytes still owed, so a partly filled last chunk adds just its used
        // prefix. The deque must hold enough bytes to cover totalSize, or remove() throws.
        while (remaining > 0) {
            byte[] chunk = chunks.remove();
            count = Math.min(remaining, chunk.length);
            System.arraycopy(chunk, 0, result, totalSize - remaining, count);
            remaining -= count;
        }
        return result;
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ArrayDeque<byte[]> chunks = new ArrayDeque<>(20);
        // Integer.highestOneBit(0) is 0, so the first chunk is 128 bytes; chunk sizes then run
        // 128, 512, 2048, 8192, 16384 and keep doubling.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int length = 0;
        // BUFSZ is Integer.MAX_VALUE - 8; reading stops at that many bytes or at end of stream,
        // whichever comes first.
        while (length < BUFSZ) {
            int chunkSize = Math.min(bufferSize, BUFSZ - length);
            byte[] chunk = new byte[chunkSize];
            chunks.add(chunk);
            int offset = 0;
            while (offset < chunkSize) {
                int read = inputStream.read(chunk, offset, chunkSize - offset);
                if (read == -1) {
                    // At end of stream the chunks hold exactly length bytes in order, and the last
                    // chunk may be only partly filled. An empty stream yields an empty array.
                    return AbstractFontUtils.joinChunks(chunks, length);
                }
                length += read;
                offset += read;
            }
            long nextSize = bufferSize;
            // Multiplied as a long so the growth cannot wrap around before the clamp below.
            nextSize = nextSize * (bufferSize < 4096 ? 4 : 2);
            if (nextSize > Integer.MAX_VALUE) {
                bufferSize = Integer.MAX_VALUE;
            } else if (nextSize < Integer.MIN_VALUE) {
                bufferSize = Integer.MIN_VALUE;
            } else {
                bufferSize = (int) nextSize;
            }
        }
        // Once BUFSZ bytes are read, one more byte means the data cannot fit in an array, so it is
        // reported as out of memory rather than silently cut short.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return AbstractFontUtils.joinChunks(chunks, BUFSZ);
    }

    private static final int BUFSZ = 2147483639;

    public static void addSuppressedException(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed rejects a throwable suppressing itself, so that case is skipped.
        if (throwable != exception) {
            Integer sdkVersion = VersionInfo.sdkVersion;
            // An unknown SDK version is treated as new enough for the direct call. Older versions
            // go through reflection, and if no method is cached the exception is simply not
            // recorded.
            if (sdkVersion == null || sdkVersion.intValue() >= 19) {
                throwable.addSuppressed(exception);
                return;
            }
            Method method = ReflectionCache.addSuppressed;
            if (method != null) {
                try {
                    method.invoke(throwable, exception);
                } catch (Exception e) {
                    // Any reflection failure propagates as the same exception object, without
                    // being declared.
                    throw AbstractFontUtils.<RuntimeException>sneakyThrow(e);
                }
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static void findRootView(EditorInfo outAttrs, InputConnection ic, TextView textView) {
        if (ic != null && outAttrs.hintText == null) {
            for (ViewParent parent = textView.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }

    }

    public static void finishCall(PluginCall call, JSObject result, int defaultsMask) {
        // Bit 0 of defaultsMask means no result was supplied, so any result passed in is ignored
        // and the no-result path runs.
        if ((defaultsMask & 1) != 0) {
            result = null;
        }
        Intrinsics.checkNotNullParameter(call, "<this>");
        call.setKeepAlive(false);
        if (result != null) {
            call.resolve(result);
        } else {
            call.resolve();
        }
    }

    public static final void rejectCall(PluginCall pluginCall, PluginError error) {
        Intrinsics.checkNotNullParameter(pluginCall, "<this>");
        Intrinsics.checkNotNullParameter(error, "error");
        pluginCall.reject(error.message, error.code, null);
    }

    public static Protocol parseProtocol(String str) throws IOException {
        // Matching is exact and case-sensitive; any string not listed here throws IOException.
        if (str.equals("http/1.0")) {
            return Protocol.HTTP_1_0;
        }
        if (str.equals("http/1.1")) {
            return Protocol.HTTP_1_1;
        }
        if (str.equals("h2_prior_knowledge")) {
            return Protocol.H2_PRIOR_KNOWLEDGE;
        }
        // Plain "h2" maps to HTTP_2; "h2_prior_knowledge" is matched separately above.
        if (str.equals("h2")) {
            return Protocol.HTTP_2;
        }
        if (str.equals("spdy/3.1")) {
            return Protocol.SPDY_3;
        }
        if (!str.equals("quic")) {
            throw new IOException("Unexpected protocol: ".concat(str));
        }
        return Protocol.QUIC;
    }

    public abstract String decodeResponse(int response, byte[] textString, int len) throws InvalidProtocolBufferException;

    public abstract int readCode(String text, byte[] textString, int offset, int length);

}
