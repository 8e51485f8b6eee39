/*
 * Parses colon-separated descriptor strings whose numeric parts are base 36, with an optional
 * remote instance id for "R1:" strings. Instances come only from parse or fromMethod and compare
 * by all four numeric fields.
 */
package com.zendeno.core.heap;

import java.util.StringTokenizer;

public class ExecutionSiteDescriptor {
    public static ExecutionSiteDescriptor fromMethod(MethodEntry me) {
        String name = me.getMethodName();
        // Only method names with one of these two prefixes describe a site; any other name yields
        // null.
        if (name.startsWith("C1:") || name.startsWith("R1:")) {
            return parse(name);
        }

        return null;
    }

    /**
     * Only "R1:" is tested here; any other string is treated as local, and its first three
     * characters are dropped whatever they are. Example: "R1:a:b:1z:2" gives callSiteId 10,
     * remoteInstanceId 11, callSiteMethodId 71 and trackingType 2; "C1:a:1z:2" gives the same
     * values with remoteInstanceId 0. Missing trailing tokens leave their fields at 0.
     */
    public static ExecutionSiteDescriptor parse(String description) {
        boolean isRemote = description.startsWith("R1:");
        StringTokenizer tok = new StringTokenizer(description.substring(3), ":");
        ExecutionSiteDescriptor eis = new ExecutionSiteDescriptor();
        if (tok.hasMoreTokens()) {
            eis.callSiteId = Integer.parseInt(tok.nextToken(), 36);
        }
        if (isRemote && tok.hasMoreTokens()) {
            eis.remoteInstanceId = Long.parseLong(tok.nextToken(), 36);
        }
        if (tok.hasMoreTokens()) {
            eis.callSiteMethodId = Long.parseLong(tok.nextToken(), 36);
        }
        if (tok.hasMoreTokens()) {
            // Unlike the other tokens, the tracking type is parsed in base 10.
            eis.trackingType = Integer.parseInt(tok.nextToken());
        }
        return eis;
    }

    private ExecutionSiteDescriptor() {
    }

    private int callSiteId = 0;
    private long callSiteMethodId = 0;
    private int trackingType = 0;
    private long remoteInstanceId = 0;

    public int getCallSiteId() {
        return callSiteId;
    }

    public long getRemoteInstanceId() {
        return remoteInstanceId;
    }

    public long getCallSiteMethodId() {
        return callSiteMethodId;
    }

    public int getTrackingType() {
        return trackingType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExecutionSiteDescriptor that = (ExecutionSiteDescriptor) o;

        if (callSiteId != that.callSiteId) return false;
        if (callSiteMethodId != that.callSiteMethodId) return false;
        if (remoteInstanceId != that.remoteInstanceId) return false;
        if (trackingType != that.trackingType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal descriptors hash alike.
        int result = callSiteId;
        result = 31 * result + (int) (callSiteMethodId ^ (callSiteMethodId >>> 32));
        result = 31 * result + trackingType;
        result = 31 * result + (int) (remoteInstanceId ^ (remoteInstanceId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ExecutionSiteDescriptor{" +
                "callSiteId=" + callSiteId +
                ", callSiteMethodId=" + callSiteMethodId +
                ", trackingType=" + trackingType +
                ", remoteInstanceId=" + remoteInstanceId +
                '}';
    }
}
