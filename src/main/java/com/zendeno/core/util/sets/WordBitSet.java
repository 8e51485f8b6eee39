package com.zendeno.core.util.sets;

import com.zendeno.core.nativearray.NativeLongStore;

/*
 * An adaptation of java.util.BitSet whose words are held in a NativeLongStore
 */

public class WordBitSet implements AutoCloseable {

    /**
     * A bit index splits into a word index (index >> 6) and a position in that word (its low 6
     * bits); bit 130 is word 2, position 2.
     */
    private static final int ADDRESS_BITS_PER_WORD = 6;
    private static final int BITS_PER_WORD = 1 << ADDRESS_BITS_PER_WORD;
    private static final long WORD_MASK = 0xffffffffffffffffL;

    private NativeLongStore words;
    /**
     * Count of words up to and including the highest non-zero word; every word at or above it is
     * zero, and reads stop there.
     */
    private transient int wordsInUse = 0;

    private static int wordIndex(int bitIndex) {
        return bitIndex >> ADDRESS_BITS_PER_WORD;
    }

    /**
     * These checks run only when assertions are enabled.
     */
    private void checkInvariants() {
        assert (wordsInUse == 0 || words.get(wordsInUse - 1) != 0);
        assert (wordsInUse >= 0 && wordsInUse <= words.length());
        assert (wordsInUse == words.length() || words.get(wordsInUse) == 0);
    }

    private void recalculateWordsInUse() {
        // Traverse the bitset until a used word is found
        int i;
        // Scans down from the old top, so it only shrinks wordsInUse; clearing the only set bit in
        // word 3, with words 0 to 2 zero, leaves 0.
        for (i = wordsInUse - 1; i >= 0; i--)
            if (words.get(i) != 0)
                break;

        wordsInUse = i + 1; // The new logical size
    }

    /**
     * Creates a new bit set. All bits are initially {@code false}.
     */
    public WordBitSet() {
        initWords(BITS_PER_WORD);
    }

    /**
     * Creates a bit set whose initial size is large enough to explicitly
     * represent bits with indices in the range {@code 0} through
     * {@code nbits-1}. All bits are initially {@code false}.
     *
     * @param nbits the initial size of the bit set
     * @throws NegativeArraySizeException if the specified initial size
     *                                    is negative
     */
    public WordBitSet(int nbits) {
        // nbits can't be negative; size 0 is OK
        if (nbits < 0)
            throw new NegativeArraySizeException("nbits < 0: " + nbits);

        initWords(nbits);
    }

    private synchronized void initWords(int nbits) {
        // nbits 0 gives wordIndex(-1) + 1 = 0 words, 64 gives 1 and 65 gives 2.
        words = new NativeLongStore(wordIndex(nbits - 1) + 1);
    }

    /**
     * Ensures that the BitSet can hold enough words.
     *
     * @param wordsRequired the minimum acceptable number of words.
     */
    private void ensureCapacity(int wordsRequired) {
        if (words.length() < wordsRequired) {
            // Allocate larger of doubled size or required size
            int request = Math.max(2 * (int) words.length(), wordsRequired);
            // Locked together with close(), which also holds this monitor.
            synchronized (this) {
                words = words.resize(request);
            }
        }
    }

    /**
     * Ensures that the BitSet can accommodate a given wordIndex,
     * temporarily violating the invariants.  The caller must
     * restore the invariants before returning to the user,
     * possibly using recalculateWordsInUse().
     *
     * @param wordIndex the index to be accommodated.
     */
    private void expandTo(int wordIndex) {
        int wordsRequired = wordIndex + 1;
        if (wordsInUse < wordsRequired) {
            ensureCapacity(wordsRequired);
            // wordsInUse now counts a word that may still be zero; set() restores the rule by
            // setting a bit in it.
            wordsInUse = wordsRequired;
        }
    }

    public void set(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        int wordIndex = wordIndex(bitIndex);
        expandTo(wordIndex);

        // Java shifts a long by the low 6 bits of the count, so 1L << bitIndex picks the position
        // within the word.
        words.set(wordIndex, words.get(wordIndex) | (1L << bitIndex)); // Restores invariants

        checkInvariants();
    }

    /**
     * Sets the bit at the specified index to the specified value.
     *
     * @param bitIndex a bit index
     * @param value    a boolean value to set
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public void set(int bitIndex, boolean value) {
        if (value)
            set(bitIndex);
        else
            clear(bitIndex);
    }

    /**
     * Clears the bit specified by the index.
     *
     * @param bitIndex the index of the bit to be cleared
     * @throws IndexOutOfBoundsException if the specified index is negative
     */
    public void clear(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        int wordIndex = wordIndex(bitIndex);
        if (wordIndex >= wordsInUse)
            return;

        words.set(wordIndex, words.get(wordIndex) & ~(1L << bitIndex));

        // Clearing may zero the top word, so wordsInUse is recomputed.
        recalculateWordsInUse();
        checkInvariants();
    }

    /**
     * Sets all of the bits in this BitSet to {@code false}.
     */
    public void clear() {
        // Zeroes words from the top down and keeps the allocated words.
        while (wordsInUse > 0)
            words.set(--wordsInUse, 0L);
    }

    public boolean get(int bitIndex) {
        if (bitIndex < 0)
            throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

        checkInvariants();

        int wordIndex = wordIndex(bitIndex);
        return (wordIndex < wordsInUse)
                && ((words.get(wordIndex) & (1L << bitIndex)) != 0);
    }

    public int nextSetBit(int fromIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

        checkInvariants();

        int u = wordIndex(fromIndex);
        if (u >= wordsInUse)
            return -1;

        // Masks off bits below fromIndex in the first word; the shift again uses only the low 6
        // bits.
        long word = words.get(u) & (WORD_MASK << fromIndex);

        while (word == 0) {
            if (++u == wordsInUse)
                return -1;
            word = words.get(u);
        }
        return (u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word);
    }

    public int nextClearBit(int fromIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

        checkInvariants();

        int u = wordIndex(fromIndex);
        // Past the last word in use every bit is clear, so fromIndex itself is the answer.
        if (u >= wordsInUse)
            return fromIndex;

        long word = ~words.get(u) & (WORD_MASK << fromIndex);

        while (word == 0) {
            // The first bit past the words in use is clear.
            if (++u == wordsInUse)
                return wordsInUse * BITS_PER_WORD;
            word = ~words.get(u);
        }
        return (u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word);
    }

    public int previousSetBit(int fromIndex) {
        if (fromIndex < 0) {
            if (fromIndex == -1)
                return -1;
            throw new IndexOutOfBoundsException(
                    "fromIndex < -1: " + fromIndex);
        }

        checkInvariants();

        int u = wordIndex(fromIndex);
        // Beyond the words in use the answer is the highest set bit overall, or -1 if empty.
        if (u >= wordsInUse)
            return length() - 1;

        // The unsigned shift by -(fromIndex + 1) keeps bits 0 through fromIndex % 64; for
        // fromIndex 5 it shifts by 58, leaving the low 6 bits.
        long word = words.get(u) & (WORD_MASK >>> -(fromIndex + 1));

        while (true) {
            if (word != 0)
                return (u + 1) * BITS_PER_WORD - 1 - Long.numberOfLeadingZeros(word);
            if (u-- == 0)
                return -1;
            word = words.get(u);
        }
    }

    public int previousClearBit(int fromIndex) {
        if (fromIndex < 0) {
            if (fromIndex == -1)
                return -1;
            throw new IndexOutOfBoundsException(
                    "fromIndex < -1: " + fromIndex);
        }

        checkInvariants();

        int u = wordIndex(fromIndex);
        if (u >= wordsInUse)
            return fromIndex;

        long word = ~words.get(u) & (WORD_MASK >>> -(fromIndex + 1));

        while (true) {
            if (word != 0)
                return (u + 1) * BITS_PER_WORD - 1 - Long.numberOfLeadingZeros(word);
            if (u-- == 0)
                return -1;
            word = ~words.get(u);
        }
    }

    public int length() {
        if (wordsInUse == 0)
            return 0;

        // Bits below the top word plus the top set bit's position + 1: wordsInUse 2 with top word
        // 4 gives 64 + 3 = 67.
        return BITS_PER_WORD * (wordsInUse - 1) + (BITS_PER_WORD - Long.numberOfLeadingZeros(words.get(wordsInUse - 1)));
    }

    public boolean isEmpty() {
        return wordsInUse == 0;
    }

    public int cardinality() {
        int sum = 0;
        for (int i = 0; i < wordsInUse; i++)
            sum += Long.bitCount(words.get(i));
        return sum;
    }

    public int capacity() {
        // Bits allocated, not bits in use.
        return (int) (words.length() * 64);
    }

    /**
     * Closes its word store when finalized, for sets not closed explicitly.
     */
    public static class FinalizingBitSet extends WordBitSet {

        public FinalizingBitSet() {
        }

        public FinalizingBitSet(int nbits) {
            super(nbits);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }
    }

    @Override
    public synchronized void close() {
        words.close();
    }
}
