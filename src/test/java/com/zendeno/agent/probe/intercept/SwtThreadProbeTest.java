package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.callee.PM6Callee;
import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.connection.ConnectionFactory;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.heap.ThreadStatus;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;

/**
 * The UI thread asleep in a real SWT Display.sleep, which the JVM sees as runnable, is listed as
 * waiting on the core side while it is between the probe's hooks (the Display.sleep interception
 * and the annotated status override alike), and as runnable without them and after them. Needs an
 * X display: .ci/run starts Xvfb.
 */
public class SwtThreadProbeTest {

    private Connection connection;
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    /**
     * Matches the thread by id and reads only the first of its states. A thread missing from the
     * connection's list fails the test rather than returning a default.
     */
    private ThreadStatus stateOf(Thread thread) {
        for (ThreadInfo info : connection.getThreadInfos()) {
            if (((ThreadDetails) info).getThreadId() == thread.getId()) {
                return ThreadStatus.byId(((ThreadDetails) info).getStates()[0]);
            }
        }
        throw new AssertionError("no thread " + thread.getName());
    }

    /**
     * Sleeps between the named hooks of the probe's callee (none for null) until another thread has read this
     * thread's state, and returns that state.
     */
    private ThreadStatus stateWhileAsleep(final Display display, String hook) throws Throwable {
        final Thread ui = Thread.currentThread();
        final AtomicBoolean read = new AtomicBoolean();
        Future<ThreadStatus> asleep = reader.submit(new Callable<ThreadStatus>() {
            public ThreadStatus call() throws Exception {
                // Polls until the UI thread is inside Display.sleep, so the state is read while it
                // sleeps and not while it dispatches.
                while (!Arrays.toString(ui.getStackTrace()).contains("Display.sleep")) {
                    Thread.sleep(10);
                }
                try {
                    return stateOf(ui);
                } finally {
                    // Set before the wake, so the UI loop sees it as soon as sleep returns.
                    read.set(true);
                    // In the finally block so the UI thread is woken even when reading fails;
                    // otherwise it would sleep on.
                    display.wake();
                }
            }
        });
        if (hook != null) {
            PM6Callee.class.getMethod("__ejt_i_enter_" + hook, Class.class, Object.class).invoke(null, Display.class, display);
        }
        // Dispatches pending events and sleeps only when there are none, until the reader has
        // taken the state.
        while (!read.get()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The exit hook runs only after the read, so the read always falls between enter and exit.
        if (hook != null) {
            PM6Callee.class.getMethod("__ejt_i_exit_" + hook, Class.class).invoke(null, Display.class);
        }
        return asleep.get();
    }

    @Test
    public void displaySleepListedAsWaiting() throws Throwable {
        ProbeAgent.start();
        connection = ConnectionFactory.getLocalConnection();
        Display display = new Display();
        try {
            // A hookless check both before and after the hooked ones shows the hooks leave no
            // lasting waiting state.
            assertEquals(ThreadStatus.RUNNABLE, stateWhileAsleep(display, null));
            assertEquals(ThreadStatus.WAITING, stateWhileAsleep(display, "swtSleep"));
            assertEquals(ThreadStatus.WAITING, stateWhileAsleep(display, "sleep"));
            assertEquals(ThreadStatus.RUNNABLE, stateWhileAsleep(display, null));
        } finally {
            display.dispose();
            reader.shutdown();
        }
    }
}
