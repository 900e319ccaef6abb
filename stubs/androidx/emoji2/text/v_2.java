// Stand-in for EmojiCompat's FontRequestMetadataLoader (R8-renamed): a context, c helper, d lock, h callback; c() gives the font, b() cleans up.
package androidx.emoji2.text;

import android.content.Context;

import com.alteria.home.EmojiLoadCallback;

import emoji.FontRequestLoader;

import font.FontRecord;

public class v_2 {
    public Context a;
    public FontRequestLoader c;
    public final Object d = new Object();
    public EmojiLoadCallback h;
    // The font the provider answered with; no font provider runs here.
    public FontRecord font;

    /** retrieveFontInfo: the fetched font, or a RuntimeException when there is none. */
    public FontRecord c() {
        if (font == null) {
            throw new RuntimeException("fetchFonts failed (no font)");
        }
        return font;
    }

    /** cleanUp: drops the callback. */
    public void b() {
        synchronized (d) {
            h = null;
        }
    }
}
