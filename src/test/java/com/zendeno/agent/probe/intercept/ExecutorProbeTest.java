package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.PM9Callee;
import com.zendeno.agent.probe.ProbeAgent;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;

/**
 * Cross-thread tracking through a real executor: the submit hook registers the submitting call
 * site for the task, and the task's call hook on the worker thread enters an interception for it.
 */
public class ExecutorProbeTest {

    /** Reports how many interceptions are open on its worker thread between its call hooks. */
    static class Task implements Callable<Integer> {
        public Integer call() throws Exception {
            try {
                PM9Callee.__ejt_i_enter_call(Task.class, this);
                ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
                // Refreshes the request state so the count reflects the interception entered by
                // the call hook above.
                manager.initRequestState();
                int open = manager.getRequestCount();
                PM9Callee.__ejt_i_exit_call(Task.class);
                return open;
            } catch (Throwable t) {
                throw new Exception(t);
            }
        }
    }

    @Test
    public void submittedTaskTrackedOnWorker() throws Throwable {
        ProbeAgent.start();
        // Only the executor tracking type is recorded, and it is stopped in the finally block so
        // later tests in this JVM do not run with it.
        ControllerImpl.startCPURecording(false, Arrays.asList(ExecutorProbe.TYPE_EXECUTORS));
        // A single worker thread runs every task, so all counts come from the same thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Task tracked = new Task();
            // The submit hook around the real submit registers this task's call site.
            PM9Callee.__ejt_i_enter_submit(executor.getClass(), executor, tracked);
            Future<Integer> first = executor.submit(tracked);
            PM9Callee.__ejt_i_exit_submit(executor.getClass());

            // One interception is open on the worker while the submitted task runs.
            assertEquals(1, (int) first.get());
            // a submitted task keeps its site for every later run; a task never submitted through
            // the hook has none
            assertEquals(1, (int) executor.submit(tracked).get());
            assertEquals(0, (int) executor.submit(new Task()).get());
        } finally {
            executor.shutdown();
            ControllerImpl.stopCPURecording();
        }
    }
}
