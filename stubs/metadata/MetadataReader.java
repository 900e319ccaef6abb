// Stand-in for EmojiCompat's MetadataListReader; it keeps the mapped font buffer instead of parsing its emoji table.
package metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MetadataReader {
    public static Object read(ByteBuffer buffer) throws IOException {
        return buffer;
    }
}
