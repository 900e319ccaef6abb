// Stand-in for AndroidX core's TypefaceCompat: IMPL is the font loader that builds typefaces from font records.
package fontloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import app.util.AbstractFontUtils;

import font.FontRecord;

import fontres.FontRequest;

import java.io.InputStream;

public final class TypefaceLoader {
    public static final AbstractFontUtils IMPL = new Impl();

    static final class Impl extends AbstractFontUtils {
        @Override
        public boolean isFontSupported() {
            return true;
        }

        @Override
        public Typeface createTypefaceFromFonts(Context context, FontRecord[] fonts, int style) {
            if (fonts.length == 0) {
                return null;
            }
            FontRecord font = findBestFontMatch(fonts, style);
            try (InputStream in = context.getContentResolver().openInputStream(font.uri)) {
                return in == null ? null : createTypefaceFromStream(context, in);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Typeface createTypefaceFromRequest(Context context, FontRequest request, Resources resources, int idx) {
            return null;
        }

        @Override
        public View createView(int resourceId) {
            return null;
        }

        @Override
        public String decodeResponse(int response, byte[] textString, int len) throws InvalidProtocolBufferException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int readCode(String text, byte[] textString, int offset, int length) {
            throw new UnsupportedOperationException();
        }
    }
}
