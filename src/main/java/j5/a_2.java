package j5;

import java.util.Arrays;

/**
 * A growing array of bits, appended most significant bit first.
 */
public final class a_2 {
    private long[] words = new long[4];
    private int size;

    /**
     * Appends the low count bits of value, the highest of them first.
     */
    public void appendBits(int value, int count) {
        for (int bit = count - 1; bit >= 0; bit--) {
            if (size == words.length * 64) {
                words = Arrays.copyOf(words, words.length * 2);
            }
            if (((value >> bit) & 1) != 0) {
                words[size / 64] |= 1L << (size % 64);
            }
            size++;
        }
    }

    public int getSize() {
        return size;
    }

    public boolean get(int index) {
        return (words[index / 64] & (1L << (index % 64))) != 0;
    }

    @Override
    public String toString() {
        StringBuilder bits = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            bits.append(get(i) ? '1' : '0');
        }
        return bits.toString();
    }
}
