/*
 * Extends a call site with the id of a thread, and includes that thread id in equality, hashing
 * and the string forms built by getRemoteString. parse reads back strings that start with "R1:"
 * followed by three base-36 fields, id, thread id and method id, each ended by a colon. It returns
 * null for a missing prefix, a missing colon or any parse failure. The type is not part of the
 * parsed form and keeps the value the id constructor gives it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeHandler;

/**
 * A call site combined with a thread id, with a parseable remote string form.
 */
public class InterceptionMethodDescriptor extends ProbeHandler.CallSite {
    private long threadId;

    public InterceptionMethodDescriptor(ProbeHandler.CallSite t, long threadId) {
        super(t);
        this.threadId = threadId;
    }

    public InterceptionMethodDescriptor(int id, long threadId) {
        super(id);
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }

    @Override
    public String toString() {
        return getRemoteString(getId(), threadId, getMethodId(), getType());
    }

    public String toShortString() {
        // The short form passes 0 for both the method id and the type.
        return getRemoteString(getId(), threadId, 0, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InterceptionMethodDescriptor that = (InterceptionMethodDescriptor) o;
        if (threadId != that.threadId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the high and low halves of the 64-bit thread id into the hash.
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        return result;
    }

    public static InterceptionMethodDescriptor parse(String s) {
        try {
            if (s == null || !s.startsWith("R1:")) {
                return null;
            }
            // start points at the prefix's colon, so each field is read from just after one colon
            // up to the next. Example: "R1:a:1z:5:" gives id 10, thread id 71 and method id 5.
            int start = "R1:".length() - 1;
            int firstColon = s.indexOf(':', start + 1);
            if (firstColon <= -1) {
                return null;
            }
            int id = Integer.parseInt(s.substring(start + 1, firstColon), 36);
            start = firstColon;
            int secondColon = s.indexOf(':', start + 1);
            if (secondColon <= -1) {
                return null;
            }
            long threadId = Long.parseLong(s.substring(start + 1, secondColon), 36);
            start = secondColon;
            int thirdColon = s.indexOf(':', start + 1);
            if (thirdColon <= -1) {
                return null;
            }

            // Text after the third colon is ignored.
            long methodId = Long.parseLong(s.substring(start + 1, thirdColon), 36);

            InterceptionMethodDescriptor result = new InterceptionMethodDescriptor(id, threadId);
            result.setMethodId(methodId);
            return result;

        } catch (Throwable t) {
            return null;
        }
    }
}
