/*
 * Checks HexCodec: encoding writes two uppercase digits per byte, decoding accepts either case,
 * and odd-length or non-hex input throws IllegalArgumentException with exact messages.
 */
package bluetooth.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexCodecTest {
    @Test
    public void encodesUpperCaseAndDecodesEitherCase() {
        // The byte -1 is 0xFF, so it encodes as "FF".
        byte[] bytes = {0, (byte) 0xA7, -1};
        assertEquals("00A7FF", HexCodec.encode(bytes));
        assertArrayEquals(bytes, HexCodec.decode("00a7Ff"));
        assertArrayEquals(new byte[0], HexCodec.decode(""));
    }

    @Test
    public void rejectsOddLengthAndNonHexInput() {
        // The message names the actual length, 3 here; the next check names the offending
        // character.
        assertEquals("Input string must have an even length, not 3",
                assertThrows(IllegalArgumentException.class, () -> HexCodec.decode("A7F")).getMessage());
        assertEquals("Invalid Hexadecimal Character: G",
                assertThrows(IllegalArgumentException.class, () -> HexCodec.decode("0G")).getMessage());
    }
}
