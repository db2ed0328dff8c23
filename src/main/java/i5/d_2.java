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
 * Lookup tables indexed by the mode numbers 0 to 4, whose names are listed in b.
 */
public final class d_2
{
    private final byte[] a;
    
    /**
     * d[mode][ch] is the code of byte ch in that mode, or 0 when the mode cannot encode it.
     */
    private static final int[][] d;
    static final int[][] e;
    
    static {
        (d = (int[][])Array.newInstance(Integer.TYPE, new int[] { 5, 256 }))[0][32] = 1;
        // 'A' to 'Z' become codes 2 to 27; for example 'C' (67) gives 67 - 65 + 2 = 4.
        for (int ch = 65; ch <= 90; ++ch) {
            d_2.d[0][ch] = ch - 65 + 2;
        }
        d_2.d[1][32] = 1;
        for (int ch = 97; ch <= 122; ++ch) {
            d_2.d[1][ch] = ch - 97 + 2;
        }
        d_2.d[2][32] = 1;
        for (int ch = 48; ch <= 57; ++ch) {
            d_2.d[2][ch] = ch - 48 + 2;
        }
        // ',' and '.' follow the ten digits, which take codes 2 to 11.
        d_2.d[2][44] = 12;
        d_2.d[2][46] = 13;
        // A byte's position in this list is its code, so 64 gets 20.
        final int[] mixedTable = { 0, 32, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 27, 28, 29, 30, 31, 64, 92, 94, 95, 96, 124, 126, 127 };
        for (int index = 0; index < mixedTable.length; ++index) {
            d_2.d[3][mixedTable[index]] = index;
        }
        final int[] punctTable = { 0, 13, 0, 0, 0, 0, 33, 39, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 91, 93, 123, 125 };
        for (int index = 0; index < punctTable.length; ++index) {
            // Zero entries are placeholders, so the codes they take stay unassigned.
            if (punctTable[index] > 0) {
                d_2.d[4][punctTable[index]] = index;
            }
        }
        // Every entry stays -1 except the pairs set below; only those let c add the
        // shiftAndAppend(...) state.
        e = (int[][])Array.newInstance(Integer.TYPE, new int[] { 6, 6 });
        for (final int[] row : d_2.e) {
            Arrays.fill(row, -1);
        }
        d_2.e[0][4] = 0;
        d_2.e[1][4] = 0;
        d_2.e[1][0] = 28;
        d_2.e[3][4] = 0;
        d_2.e[2][4] = 0;
        d_2.e[2][0] = 15;
    }
    
    public d_2(final byte[] input) {
        this.a = input;
    }
    
    // Keeps only the states that no other state is better than or equal to.
    private static Collection b(final Iterable iterable) {
        final List<State> states = new LinkedList<State>();
        for (final State token : (Iterable<State>) iterable) {
            boolean add = true;
            for (final Iterator<State> iterator = states.iterator(); iterator.hasNext();) {
                final State token2 = iterator.next();
                if (token2.isBetterThanOrEqualTo(token)) {
                    add = false;
                    break;
                }
                if (token.isBetterThanOrEqualTo(token2)) {
                    iterator.remove();
                }
            }
            if (add) {
                states.add(token);
            }
        }
        return states;
    }
    
    private void c(final State token, final int index, final Collection collection) {
        // Masking maps the signed byte to 0..255, which keeps it inside the 256 columns of d.
        final char ch = (char)(this.a[index] & 0xFF);
        final boolean charInCurrentMode = d_2.d[token.getMode()][ch] > 0;
        State token_Current = null;
        for (int mode = 0; mode <= 4; ++mode) {
            final int charInMode = d_2.d[mode][ch];
            if (charInMode > 0) {
                if (token_Current == null) {
                    token_Current = token.endBinaryShift(index);
                }
                // If the current mode already holds the character, latchAndAppend(...) is added
                // only for that mode and mode 2.
                if (!charInCurrentMode || mode == token.getMode() || mode == 2) {
                    collection.add(token_Current.latchAndAppend(mode, charInMode));
                }
                if (!charInCurrentMode && d_2.e[token.getMode()][mode] >= 0) {
                    collection.add(token_Current.shiftAndAppend(mode, charInMode));
                }
            }
        }
        if (token.getBinaryShiftByteCount() > 0 || d_2.d[token.getMode()][ch] == 0) {
            collection.add(token.addBinaryShiftChar(index));
        }
    }
    
    private static void d(final State token, final int index, final int pairCode, final Collection collection) {
        State token_Current = token.endBinaryShift(index);
        collection.add(token_Current.latchAndAppend(4, pairCode));
        if (token.getMode() != 4) {
            collection.add(token_Current.shiftAndAppend(4, pairCode));
        }
        if (pairCode == 3 || pairCode == 4) {
            // 16 - pairCode gives 13 for ". " and 12 for ", ", the mode 2 codes of '.' and ','.
            // The following 1 is the mode 2 space.
            token_Current = token_Current.latchAndAppend(2, 16 - pairCode);
            token_Current = token_Current.latchAndAppend(2, 1);
            collection.add(token_Current);
        }
        if (token.getBinaryShiftByteCount() > 0) {
            // Both bytes of the pair go through addBinaryShiftChar(...).
            token_Current = token.addBinaryShiftChar(index).addBinaryShiftChar(index + 1);
            collection.add(token_Current);
        }
    }
    
    private Collection e(final Iterable iterable, final int index) {
        final LinkedList linkedList = new LinkedList();
        final Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            final State token = (State) iterator.next();
            this.c(token, index, linkedList);
        }
        return b(linkedList);
    }
    
    private static Collection f(final Iterable iterable, final int index, final int pairCode) {
        final LinkedList linkedList = new LinkedList();
        final Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            final State token = (State) iterator.next();
            d(token, index, pairCode, linkedList);
        }
        return b(linkedList);
    }
    
    public BitArray a() {
        Collection linkedList = Collections.singletonList(State.INITIAL);
        int index = 0;
        
        while (index < a.length) {
            // At the last byte the next byte counts as 0, so no pair can start there.
            byte b_Next = index + 1 < a.length ? a[index + 1] : 0;
            byte b_Cur = a[index];
            
            // Pairs "\r\n", ". ", ", " and ": " are encoded as a single code.
            int pairCode = 0;
            if (b_Cur == 13) {
                pairCode = b_Next == 10 ? 2 : 0;
            } else if (b_Cur == 46) {
                pairCode = b_Next == 32 ? 3 : 0;
            } else if (b_Cur == 44) {
                pairCode = b_Next == 32 ? 4 : 0;
            } else if (b_Cur == 58) {
                pairCode = b_Next == 32 ? 5 : 0;
            }
            
            if (pairCode > 0) {
                linkedList = f(linkedList, index, pairCode);
                // Skips the second byte of the pair, which the pair code already covers.
                ++index;
            } else {
                linkedList = e(linkedList, index);
            }
            ++index;
        }
        
        // The state with the smallest getBitCount() wins.
        State token_Min = (State)Collections.min(linkedList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((State)lhs).getBitCount() - ((State)rhs).getBitCount();
            }
        });
        
        return token_Min.toBitArray(a);
    }


    static final String[] b;
    static final int[][] c;

    static {
        b = new String[] { "UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT" };
        // Indexed [from][to] by the same mode numbers as b. Every diagonal entry is 0.
        c = new int[][] {
                { 0, 327708, 327710, 327709, 656318 },
                { 590318, 0, 327710, 327709, 656318 },
                { 262158, 590300, 0, 590301, 932798 },
                { 327709, 327708, 656318, 0, 327710 },
                { 327711, 656380, 656382, 656381, 0 }
        };
    }
}
