// Stand-in for EmojiCompat's FontRequestEmojiCompatConfig; only its FontRequestMetadataLoader is used.
package androidx.emoji2.text;

import android.content.Context;

import com.alteria.home.EmojiLoadCallback;

import emoji.FontRequestLoader;

import font.FontRecord;

public class FontRequestEmojiCompatConfig {
    // Stand-in for FontRequestMetadataLoader: mContext, mFontProviderHelper, mLock, mCallback; retrieveFontInfo() gives the font, cleanUp() cleans up.
    public static class FontRequestMetadataLoader {
        public Context mContext;
        public FontRequestLoader mFontProviderHelper;
        public final Object mLock = new Object();
        public EmojiLoadCallback mCallback;
        // The font the provider answered with; no font provider runs here.
        public FontRecord font;

        /** retrieveFontInfo: the fetched font, or a RuntimeException when there is none. */
        public FontRecord retrieveFontInfo() {
            if (font == null) {
                throw new RuntimeException("fetchFonts failed (no font)");
            }
            return font;
        }

        /** cleanUp: drops the callback. */
        public void cleanUp() {
            synchronized (mLock) {
                mCallback = null;
            }
        }
    }
}
