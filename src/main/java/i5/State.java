/*
 * Holds one candidate encoding as an immutable node: its current mode, the count of an open binary
 * shift, the running bit total, and a backward-linked chain of Code pieces for what is already
 * fixed. Each transition returns a new State that shares the earlier chain, so many candidates
 * branch from one prefix without copying. Bits are charged when a step is taken, so getBitCount
 * already includes the headers of an open binary shift. The Code for that shift is linked in only
 * by endBinaryShift, which toBitArray calls on the final state before walking the chain from its
 * start.
 */
package i5;

import com.google.zxing.common.BitArray;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One immutable state of the HighLevelEncoder: the mode it is in (the numbers of MODE_NAMES),
 * the codes written so far, the bytes of a binary shift still open and the bits all that takes.
 */
final class State {
    /**
     * The start: UPPER mode, nothing written.
     */
    static final State INITIAL = new State(null, 0, 0, 0);

    private static final int UPPER = 0;
    private static final int DIGIT = 2;
    private static final int PUNCT = 4;
    /**
     * The code written at the start of each binary-shift segment by Code.write.
     */
    private static final int BINARY_SHIFT = 31;

    /**
     * The newest Code; it stays null until a code or a closed binary shift is linked in.
     */
    private final Code last;
    private final int mode;
    private final int shiftBytes;
    private final int bits;

    private State(Code last, int mode, int shiftBytes, int bits) {
        this.last = last;
        this.mode = mode;
        this.shiftBytes = shiftBytes;
        this.bits = bits;
    }

    int getMode() {
        return mode;
    }

    /**
     * How many bytes the open binary shift holds.
     */
    int getBinaryShiftByteCount() {
        return shiftBytes;
    }

    /**
     * The bits written so far, the open binary shift included.
     */
    int getBitCount() {
        return bits;
    }

    /**
     * Latches to mode, when not in it already, and writes code in that mode.
     */
    State latchAndAppend(int mode, int code) {
        State latched = latch(mode);
        int size = codeSize(mode);
        // Callers close any binary shift first: shiftBytes is set to 0 here, so an open count
        // would never get its Code.
        return new State(new Code(latched.last, code, size), mode, 0, latched.bits + size);
    }

    /**
     * Shifts to mode for one code, then stays in the mode it was in.
     */
    State shiftAndAppend(int mode, int code) {
        // The shift code is sized for the mode being left, while the shifted code is always 5
        // bits; for example, from mode 2 to mode 4 it costs 4 + 5 = 9 bits.
        int size = codeSize(this.mode);
        Code shift = new Code(last, HighLevelEncoder.SHIFT_TABLE[this.mode][mode], size);
        return new State(new Code(shift, code, 5), this.mode, 0, bits + size + 5);
    }

    /**
     * Adds the byte at index to the binary shift, opening one when none is open.
     */
    State addBinaryShiftChar(int index) {
        // PUNCT and DIGIT have no binary shift: latch to UPPER first.
        State from = mode == PUNCT || mode == DIGIT ? latch(UPPER) : this;
        // A byte costs 8 bits; the first and the 32nd also open a header of 10 bits (B/S and a
        // 5-bit length), and the 63rd joins the two headers into one of 21 bits.
        int added = shiftBytes == 0 || shiftBytes == 31 ? 18 : shiftBytes == 62 ? 9 : 8;
        // The new state keeps from's chain and mode, so a latch to UPPER taken here is already in
        // the chain while the shift bytes stay pending.
        State next = new State(from.last, from.mode, shiftBytes + 1, from.bits + added);
        // 11 bits hold at most 2047 + 31 bytes in one binary shift.
        return next.shiftBytes == 2047 + 31 ? next.endBinaryShift(index + 1) : next;
    }

    /**
     * Closes the open binary shift, whose last byte comes before index.
     */
    State endBinaryShift(int index) {
        // With no shift open this returns the same state, so callers may call it whether or not
        // one is open.
        if (shiftBytes == 0) {
            return this;
        }
        // index - shiftBytes is the first byte of the shift: with 3 bytes open and index 10 the
        // Code covers bytes 7 to 9. bits stays as it is because addBinaryShiftChar already charged
        // them.
        return new State(new Code(last, index - shiftBytes, -shiftBytes), mode, 0, bits);
    }

    /**
     * True when this state gets to wherever other gets in no more bits.
     */
    boolean isBetterThanOrEqualTo(State other) {
        // Adds to this state's bits the latch size to other's mode and any header bits needed to
        // catch up with other's shift, then compares with other's total. For example, both in mode
        // 0 with 50 bits, this with no shift and other with 3 bytes open: 50 + 0 + 10 = 60, not at
        // most 50, so false.
        int cost = bits + (HighLevelEncoder.LATCH_TABLE[mode][other.mode] >> 16);
        if (shiftBytes < other.shiftBytes) {
            cost += header(other.shiftBytes) - header(shiftBytes);
        } else if (shiftBytes > other.shiftBytes && other.shiftBytes > 0) {
            cost += 10;
        }
        return cost <= other.bits;
    }

    /**
     * Writes the bits of every code, in order, for the input bytes.
     */
    BitArray toBitArray(byte[] input) {
        Deque<Code> codes = new ArrayDeque<Code>();
        // Walks from newest to oldest and pushes each Code onto the deque, so the loop below runs
        // oldest first.
        for (Code code = endBinaryShift(input.length).last; code != null; code = code.previous) {
            codes.push(code);
        }
        BitArray bitArray = new BitArray();
        for (Code code : codes) {
            code.write(bitArray, input);
        }
        return bitArray;
    }

    /**
     * This state latched to mode, with nothing else written; this state when in mode already.
     */
    private State latch(int mode) {
        if (mode == this.mode) {
            return this;
        }
        int latch = HighLevelEncoder.LATCH_TABLE[this.mode][mode];
        return new State(new Code(last, latch & 0xFFFF, latch >> 16), mode, shiftBytes, bits + (latch >> 16));
    }

    private static int codeSize(int mode) {
        // Digit-mode codes are 4 bits; every other mode's are 5.
        return mode == DIGIT ? 4 : 5;
    }

    /**
     * The header bits of a binary shift of count bytes.
     */
    private static int header(int count) {
        // header(31) is 10, header(32) is 20 and header(63) is 21, matching what
        // addBinaryShiftChar has charged above 8 bits per byte: 10 at byte 1, 10 more at byte 32
        // and 1 more at byte 63.
        return count > 62 ? 21 : count > 31 ? 20 : count > 0 ? 10 : 0;
    }

    /**
     * One written piece: a code of size bits, or with a negative size a binary shift of -size
     * bytes of the input from value on.
     */
    private static final class Code {
        final Code previous;
        final int value;
        final int size;

        Code(Code previous, int value, int size) {
            this.previous = previous;
            this.value = value;
            this.size = size;
        }

        void write(BitArray bitArray, byte[] input) {
            if (size >= 0) {
                bitArray.appendBits(value, size);
                return;
            }
            int count = -size;
            for (int i = 0; i < count; i++) {
                // Up to 62 bytes, a second binary-shift header opens at byte 31; above 62, one
                // header holds the whole count. For example, count 40 writes the shift code,
                // length 31, 31 bytes, the shift code, length 9, then 9 bytes.
                if (i == 0 || (i == 31 && count <= 62)) {
                    bitArray.appendBits(BINARY_SHIFT, 5);
                    if (count > 62) {
                        // A 5-bit length of 0, then 11 bits of count - 31.
                        bitArray.appendBits(count - 31, 16);
                    } else if (i == 0) {
                        bitArray.appendBits(Math.min(count, 31), 5);
                    } else {
                        bitArray.appendBits(count - 31, 5);
                    }
                }
                // value is the index of the shift's first byte in input.
                bitArray.appendBits(input[value + i], 8);
            }
        }
    }
}
