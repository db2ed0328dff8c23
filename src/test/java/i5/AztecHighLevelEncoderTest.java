/*
 * Checks the encoder by decoding its output with the ZXing Aztec decoder and by requiring its bit
 * length to equal that of ZXing's own Aztec high-level encoder. The texts touch every mode, the
 * two-byte pairs, and binary shifts around the header boundaries.
 */
package i5;

import static org.junit.Assert.assertEquals;

import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.BitArray;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * HighLevelEncoder encodes bytes into the Aztec high-level bit stream; a served Aztec decoder
 * reads it back, and a served encoder's stream is no shorter.
 */
public class AztecHighLevelEncoderTest {

    @Test
    public void theBitStreamDecodesBackToTheInput() throws Exception {
        assertRoundTrip("Caller ID 555-123");
        // Every mode and the latches between them: upper, lower, digit, mixed, punctuation.
        assertRoundTrip("abcDEFGHIJ12345678@@~~abc!?{}xyzABC");
        // The pairs ". ", ", ", ": " and CR LF, inside digits too.
        assertRoundTrip("Tbilisi, 12. 5: ok.\r\nEND");
    }

    @Test
    public void bytesOutsideTheModesGoInBinaryShiftsOfEveryLength() throws Exception {
        // 31, 32 and 63 bytes reach the three header forms: one 5-bit length, a split at byte 31,
        // and the 11-bit length.
        for (int length : new int[]{31, 32, 63}) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                // Bytes from 0x80 up are in no mode, so every one must go through a binary shift.
                bytes[i] = (byte) (0x80 + i);
            }
            assertRoundTrip(new String(bytes, StandardCharsets.ISO_8859_1));
            // A binary shift that opens after digits (which have none) and after punctuation.
            assertRoundTrip("12" + new String(bytes, StandardCharsets.ISO_8859_1) + "!!a");
        }
    }

    private static void assertRoundTrip(String text) throws Exception {
        // ISO-8859-1 maps each char to one byte and back, so the decoded String can be compared
        // with text.
        byte[] input = text.getBytes(StandardCharsets.ISO_8859_1);
        BitArray bits = new HighLevelEncoder(input).encode();
        boolean[] stream = new boolean[bits.getSize()];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = bits.get(i);
        }
        assertEquals(text, Decoder.highLevelDecode(stream));
        int served = new com.google.zxing.aztec.encoder.HighLevelEncoder(input).encode().getSize();
        // The input bytes label the failure when the lengths differ.
        assertEquals(Arrays.toString(input), served, stream.length);
    }
}
