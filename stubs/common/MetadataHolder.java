// Stand-in for EmojiCompat's MetadataRepo (merged with another holder whose target field is used by DeferredAction kind 6).
package common;

import android.graphics.Typeface;

public class MetadataHolder {
    public Typeface typeface;
    public Object metadataList;
    public Object target;

    public MetadataHolder(Typeface typeface, Object metadataList) {
        this.typeface = typeface;
        this.metadataList = metadataList;
    }
}
