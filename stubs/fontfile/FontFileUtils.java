// Stand-in for androidx.core's TypefaceCompatUtil file helpers.
package fontfile;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FontFileUtils {
    public static File createTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        try {
            // The name comes from File.createTempFile in the cache directory, where androidx.core
            // builds it from ".font", the process and thread ids and a counter, trying up to 100
            // names.
            return File.createTempFile(".font", null, cacheDir);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean copyToFile(InputStream in, File file) {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeToFile(File file, Resources res, int resId) {
        try (InputStream in = res.openRawResource(resId)) {
            return copyToFile(in, file);
        } catch (IOException | Resources.NotFoundException e) {
            return false;
        }
    }
}
