/*
 * Finds a shortest Aztec high-level bit stream for a byte array by keeping a set of candidate
 * States and stepping through the input one byte, or one recognised two-byte pair, at a time. Each
 * step expands every candidate into the ways the next input can be written (latch, shift or binary
 * shift) through updateStateForChar or updateStateForPair. simplifyStates then prunes candidates
 * that another one dominates. The static tables are shared with State, which reads SHIFT_TABLE and
 * LATCH_TABLE to price and write mode changes. Only after the whole input is consumed is the
 * cheapest surviving State turned into bits.
 */
package i5;

import com.google.zxing.common.BitArray;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Lookup tables indexed by the mode numbers 0 to 4, whose names are listed in MODE_NAMES.
 */
public final class HighLevelEncoder
{
    /**
     * The same array the caller passed, not a copy, so changing it before encode changes the
     * output.
     */
    private final byte[] text;
    
    /**
     * CHAR_MAP[mode][ch] is the code of byte ch in that mode, or 0 when the mode cannot encode it.
     */
    private static final int[][] CHAR_MAP;
    /**
     * SHIFT_TABLE[from][to] is the code that shifts from one mode to another for a single
     * character, or -1 when no such shift exists; State.shiftAndAppend writes it in the code size
     * of the mode it leaves.
     */
    static final int[][] SHIFT_TABLE;
    
    static {
        (CHAR_MAP = (int[][])Array.newInstance(Integer.TYPE, new int[] { 5, 256 }))[0][32] = 1;
        // 'A' to 'Z' become codes 2 to 27; for example 'C' (67) gives 67 - 65 + 2 = 4.
        for (int ch = 65; ch <= 90; ++ch) {
            HighLevelEncoder.CHAR_MAP[0][ch] = ch - 65 + 2;
        }
        // Lower case mirrors upper case: space is 1 and 'a' to 'z' are 2 to 27.
        HighLevelEncoder.CHAR_MAP[1][32] = 1;
        for (int ch = 97; ch <= 122; ++ch) {
            HighLevelEncoder.CHAR_MAP[1][ch] = ch - 97 + 2;
        }
        HighLevelEncoder.CHAR_MAP[2][32] = 1;
        for (int ch = 48; ch <= 57; ++ch) {
            HighLevelEncoder.CHAR_MAP[2][ch] = ch - 48 + 2;
        }
        // ',' and '.' follow the ten digits, which take codes 2 to 11.
        HighLevelEncoder.CHAR_MAP[2][44] = 12;
        HighLevelEncoder.CHAR_MAP[2][46] = 13;
        // A byte's position in this list is its code, so 64 gets 20.
        final int[] mixedTable = { 0, 32, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 27, 28, 29, 30, 31, 64, 92, 94, 95, 96, 124, 126, 127 };
        // Index 0 maps byte 0 to code 0, which updateStateForChar reads as not encodable, so byte
        // 0 can only go through a binary shift.
        for (int index = 0; index < mixedTable.length; ++index) {
            HighLevelEncoder.CHAR_MAP[3][mixedTable[index]] = index;
        }
        // Codes 2 to 5 sit at zero entries; they are the pair codes that encode passes to
        // updateStateForPair.
        final int[] punctTable = { 0, 13, 0, 0, 0, 0, 33, 39, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 91, 93, 123, 125 };
        for (int index = 0; index < punctTable.length; ++index) {
            // Zero entries are placeholders, so the codes they take stay unassigned.
            if (punctTable[index] > 0) {
                HighLevelEncoder.CHAR_MAP[4][punctTable[index]] = index;
            }
        }
        // Every entry stays -1 except the pairs set below; only those let updateStateForChar add
        // the shiftAndAppend(...) state.
        SHIFT_TABLE = (int[][])Array.newInstance(Integer.TYPE, new int[] { 6, 6 });
        for (final int[] row : HighLevelEncoder.SHIFT_TABLE) {
            Arrays.fill(row, -1);
        }
        // Mode 4 can be shifted to from modes 0 to 3, and mode 0 from modes 1 and 2; no row lets
        // mode 4 shift anywhere.
        HighLevelEncoder.SHIFT_TABLE[0][4] = 0;
        HighLevelEncoder.SHIFT_TABLE[1][4] = 0;
        HighLevelEncoder.SHIFT_TABLE[1][0] = 28;
        HighLevelEncoder.SHIFT_TABLE[3][4] = 0;
        HighLevelEncoder.SHIFT_TABLE[2][4] = 0;
        HighLevelEncoder.SHIFT_TABLE[2][0] = 15;
    }
    
    /**
     * Nothing is checked here; a null array throws a NullPointerException in encode when its
     * length is read.
     */
    public HighLevelEncoder(final byte[] input) {
        this.text = input;
    }
    
    // Keeps only the states that no other state is better than or equal to.
    private static Collection simplifyStates(final Iterable iterable) {
        final List<State> states = new LinkedList<State>();
        for (final State state : (Iterable<State>) iterable) {
            boolean add = true;
            for (final Iterator<State> iterator = states.iterator(); iterator.hasNext();) {
                final State oldState = iterator.next();
                // The kept state is tested first, so of two states that are each at least as good
                // as the other, the earlier one stays and the new one is dropped.
                if (oldState.isBetterThanOrEqualTo(state)) {
                    add = false;
                    break;
                }
                if (state.isBetterThanOrEqualTo(oldState)) {
                    iterator.remove();
                }
            }
            if (add) {
                states.add(state);
            }
        }
        return states;
    }
    
    /**
     * Adds to collection every successor of state that writes the byte at index: a latch into each
     * mode that has a code for it, a shift when the current mode lacks it, and a binary-shift
     * step. Any open binary shift is closed once, lazily, before the first mode-based successor,
     * so all of them share that closed shift.
     */
    private void updateStateForChar(final State state, final int index, final Collection collection) {
        // Masking maps the signed byte to 0..255, which keeps it inside the 256 columns of
        // CHAR_MAP.
        final char ch = (char)(this.text[index] & 0xFF);
        final boolean charInCurrentMode = HighLevelEncoder.CHAR_MAP[state.getMode()][ch] > 0;
        State nextState = null;
        for (int mode = 0; mode <= 4; ++mode) {
            final int charInMode = HighLevelEncoder.CHAR_MAP[mode][ch];
            if (charInMode > 0) {
                if (nextState == null) {
                    nextState = state.endBinaryShift(index);
                }
                // If the current mode already holds the character, latchAndAppend(...) is added
                // only for that mode and mode 2.
                if (!charInCurrentMode || mode == state.getMode() || mode == 2) {
                    collection.add(nextState.latchAndAppend(mode, charInMode));
                }
                // For example 'a' while in mode 0 gets no shift successor, because
                // SHIFT_TABLE[0][1] is left at -1; it gets only the latch to mode 1.
                if (!charInCurrentMode && HighLevelEncoder.SHIFT_TABLE[state.getMode()][mode] >= 0) {
                    collection.add(nextState.shiftAndAppend(mode, charInMode));
                }
            }
        }
        // The test is on the original state: an open binary shift may always grow, and a new one
        // opens only when the current mode has no code. A byte such as 0x80, found in no mode,
        // gets only this successor.
        if (state.getBinaryShiftByteCount() > 0 || HighLevelEncoder.CHAR_MAP[state.getMode()][ch] == 0) {
            collection.add(state.addBinaryShiftChar(index));
        }
    }
    
    /**
     * Adds the successors for a two-byte pair starting at index: the pair as one mode-4 code by
     * latch, or by shift when not already in mode 4. For ". " and ", " it also adds the two
     * characters spelled in mode 2, and with a binary shift open it adds both bytes to it. Static
     * because no input byte is read.
     */
    private static void updateStateForPair(final State state, final int index, final int pairCode, final Collection collection) {
        State nextState = state.endBinaryShift(index);
        collection.add(nextState.latchAndAppend(4, pairCode));
        if (state.getMode() != 4) {
            collection.add(nextState.shiftAndAppend(4, pairCode));
        }
        if (pairCode == 3 || pairCode == 4) {
            // 16 - pairCode gives 13 for ". " and 12 for ", ", the mode 2 codes of '.' and ','.
            // The following 1 is the mode 2 space.
            nextState = nextState.latchAndAppend(2, 16 - pairCode);
            nextState = nextState.latchAndAppend(2, 1);
            collection.add(nextState);
        }
        // A pair never starts a new binary shift; only one already open takes both bytes.
        if (state.getBinaryShiftByteCount() > 0) {
            // Both bytes of the pair go through addBinaryShiftChar(...).
            nextState = state.addBinaryShiftChar(index).addBinaryShiftChar(index + 1);
            collection.add(nextState);
        }
    }
    
    /**
     * Expands every state for the single byte at index into one fresh list, then prunes it; the
     * iterable passed in is not changed.
     */
    private Collection updateStateListForChar(final Iterable iterable, final int index) {
        final LinkedList linkedList = new LinkedList();
        final Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            final State state = (State) iterator.next();
            this.updateStateForChar(state, index, linkedList);
        }
        return simplifyStates(linkedList);
    }
    
    /**
     * Same as updateStateListForChar but for a pair, with pairCode from encode.
     */
    private static Collection updateStateListForPair(final Iterable iterable, final int index, final int pairCode) {
        final LinkedList linkedList = new LinkedList();
        final Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            final State state = (State) iterator.next();
            updateStateForPair(state, index, pairCode, linkedList);
        }
        return simplifyStates(linkedList);
    }
    
    public BitArray encode() {
        // states is replaced, never changed in place, on every step, which the immutable singleton
        // list requires.
        Collection states = Collections.singletonList(State.INITIAL);
        int index = 0;
        
        // Each pass consumes one byte, or two for a pair. Every state yields at least one
        // successor, so the list never empties and Collections.min below always has a value. Empty
        // input skips the loop and gives the empty bit stream of INITIAL.
        while (index < text.length) {
            // At the last byte the next byte counts as 0, so no pair can start there.
            byte nextByte = index + 1 < text.length ? text[index + 1] : 0;
            byte currentByte = text[index];
            
            // Pairs "\r\n", ". ", ", " and ": " are encoded as a single code.
            int pairCode = 0;
            // For "a.b" the '.' is followed by 'b', so pairCode stays 0 and the '.' goes through
            // updateStateListForChar.
            if (currentByte == 13) {
                pairCode = nextByte == 10 ? 2 : 0;
            } else if (currentByte == 46) {
                pairCode = nextByte == 32 ? 3 : 0;
            } else if (currentByte == 44) {
                pairCode = nextByte == 32 ? 4 : 0;
            } else if (currentByte == 58) {
                pairCode = nextByte == 32 ? 5 : 0;
            }
            
            if (pairCode > 0) {
                states = updateStateListForPair(states, index, pairCode);
                // Skips the second byte of the pair, which the pair code already covers.
                ++index;
            } else {
                states = updateStateListForChar(states, index);
            }
            ++index;
        }
        
        // The state with the smallest getBitCount() wins.
        State minState = (State)Collections.min(states, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((State)lhs).getBitCount() - ((State)rhs).getBitCount();
            }
        });
        
        // toBitArray closes any binary shift still open at the end of the input before writing.
        return minState.toBitArray(text);
    }


    /**
     * Index i names mode i in CHAR_MAP, SHIFT_TABLE and LATCH_TABLE.
     */
    static final String[] MODE_NAMES;
    /**
     * Each LATCH_TABLE entry packs the number of bits in its upper 16 bits and the value written
     * in the lower 16, as State.latch unpacks them; 327708 gives 5 bits of value 28, and 656318
     * gives 10 bits.
     */
    static final int[][] LATCH_TABLE;

    static {
        MODE_NAMES = new String[] { "UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT" };
        // Indexed [from][to] by the same mode numbers as MODE_NAMES. Every diagonal entry is 0.
        LATCH_TABLE = new int[][] {
                { 0, 327708, 327710, 327709, 656318 },
                { 590318, 0, 327710, 327709, 656318 },
                { 262158, 590300, 0, 590301, 932798 },
                { 327709, 327708, 656318, 0, 327710 },
                { 327711, 656380, 656382, 656381, 0 }
        };
    }
}
