/*
 * Exercises AbstractFontUtils under Robolectric in four independent tests. The first builds the
 * bridge JavaScript and a trailing JSON header array from stub plugin handles. The others check
 * choosing a FontRecord for a Typeface style, finding the last element of an arithmetic
 * progression, and reading a stream to its end. Anonymous subclasses of PluginHandle and
 * PluginMethodHandle supply fixed ids, names and return types, so the generated text can be
 * matched exactly. No state is shared between tests.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import font.FontRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractFontUtilsTest {
    /**
     * The handle wraps the reflective Object.toString method, but the overridden getters report
     * the given name and return type instead, so the generated script depends only on these two
     * strings.
     */
    private static PluginMethodHandle method(String name, String returnType) throws Exception {
        return new PluginMethodHandle(Object.class.getMethod("toString")) {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getReturnType() {
                return returnType;
            }
        };
    }

    @Test
    public void buildsPluginScriptsAndHeaders() throws Exception {
        List<PluginMethodHandle> methods = new ArrayList<>();
        methods.add(method("echo", "promise"));
        methods.add(method("watch", "callback"));
        // A method with return type "none" still gets a nativeCallback wrapper, but one that
        // passes only _options.
        methods.add(method("fire", "none"));
        // addListener gets no wrapper in the script, yet it is still listed in the headers as the
        // fourth method.
        methods.add(method("addListener", "none"));
        // The handle is built with a null first argument and Plugin.class; only its overridden id
        // and method list reach the script builder.
        PluginHandle handle = new PluginHandle(null, Plugin.class) {
            @Override
            public String getId() {
                return "Demo";
            }

            @Override
            public Collection<PluginMethodHandle> getMethods() {
                return methods;
            }
        };
        List<PluginHandle> plugins = new ArrayList<>();
        plugins.add(handle);

        String js = AbstractFontUtils.buildPluginScripts(plugins);

        assertTrue(js.startsWith("// Begin: Capacitor Plugin JS\n(function(w) {"));
        assertTrue(js.contains("var t = (p['Demo'] = {});"));
        assertTrue(js.contains("t['echo'] = function(_options) {\nreturn w.Capacitor.nativePromise('Demo', 'echo', _options)\n}"));
        assertTrue(js.contains("t['watch'] = function(_options, _callback) {\nreturn w.Capacitor.nativeCallback('Demo', 'watch', _options, _callback)\n}"));
        assertTrue(js.contains("t['fire'] = function(_options) {\nreturn w.Capacitor.nativeCallback('Demo', 'fire', _options)\n}"));
        assertFalse(js.contains("t['addListener']"));

        String prefix = "\nwindow.Capacitor.PluginHeaders = ";
        // The header JSON runs from just after this prefix to the final character, which must be a
        // semicolon and is cut off before parsing.
        int at = js.indexOf(prefix);
        assertTrue(js.endsWith(";"));
        JSONArray headers = new JSONArray(js.substring(at + prefix.length(), js.length() - 1));
        assertEquals(1, headers.length());
        JSONObject header = headers.getJSONObject(0);
        assertEquals("Demo", header.getString("name"));
        JSONArray methodHeaders = header.getJSONArray("methods");
        assertEquals(4, methodHeaders.length());
        assertEquals("promise", methodHeaders.getJSONObject(0).getString("rtype"));
        assertEquals("callback", methodHeaders.getJSONObject(1).getString("rtype"));
        assertEquals("fire", methodHeaders.getJSONObject(2).getString("name"));
        // A "none" method's header carries a name but no rtype key, unlike the promise and
        // callback entries.
        assertFalse(methodHeaders.getJSONObject(2).has("rtype"));
        assertEquals("addListener", methodHeaders.getJSONObject(3).getString("name"));
    }

    private static FontRecord font(int weight, boolean italic) {
        FontRecord record = new FontRecord();
        record.weight = weight;
        record.italic = italic;
        return record;
    }

    @Test
    public void findBestFontMatchWeighsWeightOverItalic() {
        // The loader instance is the shared static IMPL, so findBestFontMatch is tested through
        // that concrete subclass.
        AbstractFontUtils loader = fontloading.TypefaceLoader.IMPL;
        FontRecord regular = font(400, false);
        FontRecord italic = font(400, true);
        FontRecord bold = font(700, false);
        FontRecord semiBold = font(600, true);
        FontRecord[] fonts = {regular, italic, bold, semiBold};
        assertSame(regular, loader.findBestFontMatch(fonts, Typeface.NORMAL));
        assertSame(italic, loader.findBestFontMatch(fonts, Typeface.ITALIC));
        // For BOLD_ITALIC the 700 non-italic font is expected rather than the 600 italic one, so
        // closeness in weight outranks matching the italic flag.
        assertSame(bold, loader.findBestFontMatch(fonts, Typeface.BOLD_ITALIC));
        // A tie keeps the earlier font.
        FontRecord other = font(300, false);
        // The NORMAL target is weight 400; 300 and 500 are both 100 away, and the first in the
        // array is returned.
        assertSame(other, loader.findBestFontMatch(new FontRecord[]{other, font(500, false)}, Typeface.NORMAL));
        // An empty array yields null rather than throwing.
        assertNull(loader.findBestFontMatch(new FontRecord[0], Typeface.NORMAL));
    }

    @Test
    public void lastProgressionElement() {
        // Steps of 3 from 0 toward 10 give 0, 3, 6, 9, so the last element is 9; from 10 toward 0
        // by -3 gives 10, 7, 4, 1.
        assertEquals(9, AbstractFontUtils.getLastProgressionElement(0, 10, 3));
        assertEquals(1, AbstractFontUtils.getLastProgressionElement(10, 0, -3));
        // From -10 toward -7 by 2 gives -10 and -8; the next step, -6, overshoots, so -8 is the
        // result.
        assertEquals(-8, AbstractFontUtils.getLastProgressionElement(-10, -7, 2));
        // When the step points away from the end (7 to 3 by +2, or 3 to 7 by -2), the end value
        // itself is returned.
        assertEquals(3, AbstractFontUtils.getLastProgressionElement(7, 3, 2));
        assertEquals(7, AbstractFontUtils.getLastProgressionElement(3, 7, -2));
        // A zero step is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AbstractFontUtils.getLastProgressionElement(0, 10, 0));
    }

    @Test
    public void readAllBytesJoinsShortReadsAcrossChunks() throws Exception {
        byte[] data = new byte[5000];
        // The fixed seed 7 makes the 5000 bytes the same on every run.
        new Random(7).nextBytes(data);
        InputStream trickle = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read hands back at most 100 bytes, so readAllBytes must keep looping over
                // about fifty short reads instead of trusting a single read to fill its buffer.
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertArrayEquals(data, AbstractFontUtils.readAllBytes(trickle));
        // An empty stream yields an empty array, not null.
        assertArrayEquals(new byte[0], AbstractFontUtils.readAllBytes(new ByteArrayInputStream(new byte[0])));
    }
}
