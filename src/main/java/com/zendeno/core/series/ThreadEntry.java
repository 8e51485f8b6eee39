/*
 * Tracks one thread's status samples, keeping only changes, and at the first dead status it
 * records the thread's end time and refuses every sample after it.
 */
package com.zendeno.core.series;

import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.heap.ThreadStatus;

public class ThreadEntry extends ValueEntry<ThreadDetails> {
    private boolean dead;

    public ThreadEntry(ThreadDetails thread) {
        super(thread);
    }

    public ThreadEntry(Long id) {
        this(new ThreadDetails(id, "unknown"));
    }

    /**
     * A status equal to the previous one is refused. Example: a dead status at offset 7 sets the
     * end time to 7 * 10 * 1000 = 70000, and every later sample returns false.
     */
    @Override
    protected boolean acceptSample(int index, int previous, int offset) {
        if (dead)
            return false;

        if (index == ThreadStatus.DEAD.getId()) {
            // stop recording status changes, the thread is gone
            dead = true;

            getThread().setEndTime(((long) offset) * 10 * 1000);
            return false;
        } else
            return index != previous;
    }

    public ThreadDetails getThread() {
        return getValue();
    }
}
