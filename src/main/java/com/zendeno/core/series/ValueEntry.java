/*
 * Couples a ThreadData value with the sample buffer: each setValue renames the entry after the
 * value and appends the value's states and sample counts to storage.
 */
package com.zendeno.core.series;

import com.zendeno.core.heap.ThreadData;

public class ValueEntry<H extends ThreadData> extends NamedEntry {

    private H value;

    public ValueEntry(H value) {
        super(null);
        setValue(value);
    }

    /**
     * Leaves value null and the name empty; setValue has to run before getValue is used, as
     * ProbeEntry.read does.
     */
    protected ValueEntry() {
        super("");
    }

    public synchronized void setValue(H value) {
        this.value = value;

        setName(value.getThreadName2());

        byte[] states = value.getStates();

        int deviation = 0;
        int currentTotal = getStorage().getSize();

        // Example: if the last stored time is 3 and the new states are 3, 5, deviation becomes 1.
        if (currentTotal > 0 && states.length > 0 && getStorage().getTimes()[currentTotal - 1] == states[0]) {
            // skip the first new state if it repeats the last stored one
            deviation = 1;
        }

        addBytes(states, value.getSampleCounts(), deviation);
    }

    public H getValue() {
        return value;
    }

    /**
     * Chooses between keys[index] and keys[index + 1] when a third state exists and is non-zero: a
     * larger left gap picks the left key, otherwise the right key. Example: states 10, 12, 13 give
     * left 2 and right 1, so keys[index] is returned.
     */
    @Override
    protected int interpolate(int index, int[] keys, int[] states) {
        if (index <= states.length - 3 && states[index + 2] != 0) {
            int left = states[index + 1] - states[index];
            int right = states[index + 2] - states[index + 1];
            if (left > right) {
                return keys[index];
            } else {
                return keys[index + 1];
            }
        } else {
            // use the one more left
            return keys[index];
        }
    }

    /**
     * A negative search result r becomes -r - 2 (for example, -4 becomes 2 and -1 becomes -1), and
     * the result is then clamped to the range 0 to length.
     */
    public int searchIndex(int index, int[] array, int length) {
        index = SampleBuffer.binarySearch(array, index, length);
        if (index < 0) {
            index = -index - 2;
        }
        return Math.min(Math.max(0, index), length);
    }
}
