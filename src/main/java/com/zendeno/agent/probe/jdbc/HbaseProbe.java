/*
 * Times HTable get, exists, put, delete and getScanner calls, each mapped by its owner suffix to
 * one of four types. onEnter enters the thread's timer and starts a payload only for the outermost
 * call while recording. onExit pops the frame and, if a payload was started, records it together
 * with a custom event. onFailure pops and discards the payload, so failed operations leave no
 * payload or event.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ThreadTimers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Reflection;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Times HBase client table operations; the payload is the operation with its table, for example
 * "[users] get". The client classes are only known by name and read by reflection.
 */
public class HbaseProbe extends AbstractInterceptorProbe {

    private static final String TABLE_CLASS = "org/apache/hadoop/hbase/client/HTable";

    /**
     * Custom types, also the owner suffix of the hooks: get_0, put_1, delete_2, scan_3.
     */
    public static final int GET_TYPE = 0;
    /**
     * The type indexes both OPERATION_NAMES and customTypeNames, so the constants and both lists
     * must keep the same order.
     */
    public static final int PUT_TYPE = 1;
    public static final int DELETE_TYPE = 2;
    public static final int SCAN_TYPE = 3;

    private static final String[] OPERATION_NAMES = {"get", "put", "delete", "scan"};

    /**
     * Per-thread nesting of entered calls, shared by onEnter, onExit and onFailure.
     */
    private ThreadTimers timers = new ThreadTimers();

    public InterceptionMethod[] getInterceptionMethods() {
        // exists counts as a get, and the List overloads share the single-item types. For scans
        // only the getScanner call is timed, since calls on the returned scanner are not listed.
        int flags = 8224;
        return new InterceptionMethod[] {
                new InterceptionDefinition(TABLE_CLASS, "get", "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", flags).setOwner("get_0"),
                new InterceptionDefinition(TABLE_CLASS, "get", "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", flags).setOwner("get_0"),
                new InterceptionDefinition(TABLE_CLASS, "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", flags).setOwner("get_0"),
                new InterceptionDefinition(TABLE_CLASS, "put", "(Lorg/apache/hadoop/hbase/client/Put;)V", flags).setOwner("put_1"),
                new InterceptionDefinition(TABLE_CLASS, "put", "(Ljava/util/List;)V", flags).setOwner("put_1"),
                new InterceptionDefinition(TABLE_CLASS, "delete", "(Lorg/apache/hadoop/hbase/client/Delete;)V", flags).setOwner("delete_2"),
                new InterceptionDefinition(TABLE_CLASS, "delete", "(Ljava/util/List;)V", flags).setOwner("delete_2"),
                new InterceptionDefinition(TABLE_CLASS, "getScanner", "(Lorg/apache/hadoop/hbase/client/Scan;)Lorg/apache/hadoop/hbase/client/ResultScanner;", flags).setOwner("scan_3"),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("HBase")
                .payload(true)
                .events(true)
                .telemetry(true);
        result.customTypeNames(new String[] {"Get", "Put", "Delete", "Scan"});
        // The count and the average duration cover all four types together.
        int[] all = {GET_TYPE, PUT_TYPE, DELETE_TYPE, SCAN_TYPE};
        result.addCountTelemetry("Executed Operations", all, "eo", true);
        result.startTelemetryGroup("Operation Duration");
        result.addAverageDurationTelemetry("Average Operation Execution Time", all, "at", true);
        return result;
    }

    /**
     * The timer is entered even when not recording, so the exit always pops a matching frame; an
     * HTable calling its own overloads is recorded once.
     */
    public void onEnter(int type, Class callingClass, Object table) {
        ThreadTimers.ThreadTimer timer = timers.get();
        if (timer.enter() && contextImpl.isRecording()) {
            // For example, type 3 on a table named orders gives "[orders] scan".
            HbasePayloadInfo payloadInfo = new HbasePayloadInfo(contextImpl, "[" + getTableName(table) + "] " + OPERATION_NAMES[type], type);
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            timer.start(payloadInfo);
        }
    }

    public void onExit(int type, Class callingClass) {
        // Null for a frame where nothing was started, such as a nested call or one entered while
        // not recording; such frames emit nothing.
        HbasePayloadInfo payloadInfo = (HbasePayloadInfo) timers.pop();
        if (payloadInfo != null) {
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            // The event uses the type kept in the payload, that is, the outermost call's type, not
            // this exit's type argument.
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, payloadInfo.operationType, null));
        }
    }

    public void onFailure(int type, Throwable t, Class callingClass) {
        // Popping keeps the nesting balanced; the popped payload is dropped, so the failed call is
        // not recorded.
        timers.pop();
    }

    /**
     * HTable.getName() gives a TableName whose text is the table name; any failure gives "?".
     */
    private static String getTableName(Object table) {
        try {
            // Throwable is caught so that a null table, a missing method or a failing getName
            // gives "?" rather than breaking the intercepted call.
            return String.valueOf(Reflection.getMethod(table.getClass(), "getName").invoke(table));
        } catch (Throwable t) {
            return "?";
        }
    }

    private static class HbasePayloadInfo extends BasePayloadInfo {
        /**
         * Kept so onExit can build the event without the hook's type argument.
         */
        private final int operationType;

        public HbasePayloadInfo(ProbeContext2 context, String description, int operationType) {
            super(context, description);
            this.operationType = operationType;
        }

        @Override
        public int getType() {
            return -37;
        }
    }
}
