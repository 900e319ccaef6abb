// Stand-in for EmojiCompat's FontProviderHelper, used only as a type.
package emoji;

public class FontRequestLoader {
}
