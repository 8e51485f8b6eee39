package com.zendeno.core.decode;

import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.event.ProgressStage;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A secondary thread is used to perform heavy tasks, while progress is checked in the main thread.
 */
public class ProgressReporter implements Runnable {
    
    /**
     * Phases are compared by ordinal in awaitState, so declaration order matters: a later constant
     * counts as further along.
     */
    public enum Phase {
        
        BLOCKING("blocking"),
        DOMINATOR_TREE("biggest object calculation"),
        STORING("analysis storage"),
        FINISHED("finished");

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    private final boolean tracking;
    private final Callable<Object> work;

    /** Last stage and progress that were reported. */
    private ProgressStage lastStage;
    private int lastProgress;

    /**
     * Volatile because the worker thread writes these while the thread in awaitState reads them to
     * relay progress.
     */
    private volatile ProgressStage pendingStage;
    private volatile int pendingProgress;

    private volatile Phase state = Phase.BLOCKING;
    private volatile Throwable failure;
    private volatile Phase failedState = Phase.BLOCKING;

    private final CountDownLatch doneLatch = new CountDownLatch(1);

    private HeapAnalysisSession owner;

    private AtomicBoolean started = new AtomicBoolean();

    private long startNanos = System.nanoTime();

    private static final boolean benchmark = Boolean.getBoolean("zendeno.benchmark");


    ProgressReporter(
            HeapAnalysisSession owner,
            boolean tracking,
            Callable<Object> work) {
        this.owner = owner;
        this.tracking = tracking;
        this.work = work;
    }


    /**
     * Reports stage and progress directly while blocking, otherwise keeps them
     * for the thread waiting in {@link #awaitState(Phase)}.
     */
    public void setProgress(ProgressStage stage, long progress) {
        // The cast keeps only the low 32 bits, so values beyond int range do not survive.
        setProgress(stage, (int) progress);
    }

    public void setProgress(ProgressStage stage, int progress) {
        // Unchanged values are dropped. lastStage and lastProgress are plain fields, so this check
        // assumes one reporting thread.
        if (stage != lastStage || progress != lastProgress) {
            this.lastStage = stage;
            this.lastProgress = progress;
            // While blocking, progress goes straight to the owner. After a state switch it is only
            // kept, and awaitState relays it every 100 ms.
            if (state == Phase.BLOCKING) {
                owner.reportProgress(stage, progress);
            } else {
                pendingStage = stage;
                pendingProgress = progress;
            }
        }
    }

    public Throwable getFailure() {
        return failure;
    }

    public Phase getFailedState() {
        return failedState;
    }


    /**
     * Starts the reporter and, when tracking, switches to the given phase and releases
     * threads waiting for the blocking phase.
     *
     * @param state - the new phase.
     * @throws IOException
     */
    public void setState(Phase state) throws IOException {
        // Runs even when not tracking, so initial stats are saved on the first setState call.
        start();
        
        if (tracking) {
            this.state = state;
            if (benchmark && state == Phase.DOMINATOR_TREE) {
                System.out.println("BLOCKING TIME: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            }
            // Releases awaitState(BLOCKING). Later countDown calls, including the one in run, have
            // no effect once the latch is at zero.
            doneLatch.countDown();
        }
    }

    void awaitState(Phase phase) {
        if (phase == Phase.BLOCKING) {
            try {
                doneLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            boolean changed = false;
            // Polls until the state is past the awaited phase or is FINISHED. For example, awaiting
            // DOMINATOR_TREE returns once the state is STORING or FINISHED. run always ends in
            // FINISHED, so a failed task still ends the loop.
            while (state.ordinal() <= phase.ordinal() && state != Phase.FINISHED) {
                changed = true;
                try {
                    if (pendingStage != null) {
                        owner.reportProgress(pendingStage, pendingProgress);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (NativeIoException e) {
                    throw e;
                }
            }
            // Progress is reset after an actual wait, except when waiting for FINISHED.
            if (changed && phase.ordinal() <= Phase.STORING.ordinal()) {
                owner.reportProgress(ProgressStage.COLLECTING_DATA, 0);
            }
        }
    }

    public void run() {
        try {
            work.call();
        } catch (Throwable e) {
            failure = e;
            // Keeps the phase that was active when the task failed, for getFailedState.
            failedState = state;
        } finally {
            // Set in finally so that waiters are released even when the task throws.
            state = Phase.FINISHED;
            if (benchmark) {
                System.out.println("TOTAL TIME: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            }
            doneLatch.countDown();
        }
    }

    public void start() throws IOException {
        // getAndSet ensures saveInitialStats runs at most once, even with concurrent callers.
        if (!started.getAndSet(true)) {
            owner.saveInitialStats();
        }
    }

}
