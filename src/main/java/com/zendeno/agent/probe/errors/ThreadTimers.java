package com.zendeno.agent.probe.errors;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Per thread, the payload timed by the outermost of nested intercepted calls.
 */
public class ThreadTimers extends ThreadLocal<ThreadTimers.ThreadTimer> {

    @Override
    protected ThreadTimer initialValue() {
        return new ThreadTimer();
    }

    /**
     * Leaves one nesting level; returns the started payload only when the outermost level is left.
     */
    public BasePayloadInfo pop() {
        return get().exit();
    }

    public static class ThreadTimer {
        private int depth;
        private BasePayloadInfo payload;

        /**
         * Returns true only for the outermost entry of nested calls.
         */
        public boolean enter() {
            // Depth grows on every entry, so each enter needs a matching pop.
            return depth++ == 0;
        }

        /**
         * Replaces any earlier payload of the thread; pop hands it out once.
         */
        public void start(BasePayloadInfo payload) {
            this.payload = payload;
        }

        private BasePayloadInfo exit() {
            // A pop at depth 0 is ignored. Example: enter, enter, pop, pop returns null, then the
            // payload.
            if (depth > 0 && --depth == 0) {
                BasePayloadInfo ret = payload;
                payload = null;
                return ret;
            }
            return null;
        }
    }
}
