// Stand-in for androidx.core's FontsContractCompat.FontInfo.
package font;

import android.net.Uri;

public class FontRecord {
    public Uri uri;
    public int weight;
    public boolean italic;
    public int statusCode;
}
