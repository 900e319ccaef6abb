/*
 * Turns bytes into upper-case hex through a 256-entry table built once at class load, and parses
 * hex strings back into bytes, taking letters in either case.
 */
package bluetooth.support;

// Converts between byte arrays and upper-case hexadecimal strings.
public abstract class HexCodec {
    // For each byte value: high hex character << 8 | low hex character.
    public static final int[] HEX_PAIRS;

    static {
        int[] pairs = new int[256];
        for (int i = 0; i < 256; i++) {
            // Packs both characters into one int; for i = 0xA7 the entry is 'A' << 8 | '7'.
            pairs[i] = "0123456789ABCDEF".charAt(i >> 4) << 8 | "0123456789ABCDEF".charAt(i & 0xf);
        }
        HEX_PAIRS = pairs;
    }

    public static final String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int pos = 0;
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte into 0 to 255, so -1 reads entry 255 and
            // gives "FF".
            int pair = HEX_PAIRS[b & 0xff];
            chars[pos] = (char) (pair >> 8);
            chars[pos + 1] = (char) (pair & 0xff);
            pos += 2;
        }
        return new String(chars);
    }

    public static final byte[] decode(String s) {
        if (s.equals("")) {
            return new byte[0];
        }
        // Each byte needs two characters, so an odd length cannot be split into pairs.
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Input string must have an even length, not " + s.length());
        }
        int count = s.length() / 2;
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            int start = i * 2;
            String pair = s.substring(start, start + 2);
            // For "3F" this is (3 << 4) + 15 = 63.
            bytes[i] = (byte) ((digitValue(pair.charAt(0)) << 4) + digitValue(pair.charAt(1)));
        }
        return bytes;
    }

    public static final int digitValue(char c) {
        int digit = Character.digit(c, 16);
        // Character.digit returns -1 for any character that is not a hex digit.
        if (digit == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + c);
        }
        return digit;
    }
}
