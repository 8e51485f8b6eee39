/*
 * Records file I/O on FileInputStream, FileOutputStream and RandomAccessFile as control objects
 * with read and write events. An open hook adds an open event named after the path, and a close
 * hook adds a close event. Each read or write is split in two: the enter handler stores a timed
 * payload in the thread's FileState, and the exit handler takes it back, emits an event carrying
 * the byte count and records the payload. A failure in between clears the stored payload. Every
 * handler goes through getState, which gives null while not recording, so nothing is kept then.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * This is an implementation of a probe for file streams and random access files, in the form of
 * the socket probe: one control object per opened file, read and write events with the byte count.
 */
public class FileProbe extends AbstractInterceptorProbe {
    public static final String FILE_INPUT_STREAM_CLASS = "java/io/FileInputStream";
    public static final String FILE_OUTPUT_STREAM_CLASS = "java/io/FileOutputStream";
    public static final String RANDOM_ACCESS_FILE_CLASS = "java/io/RandomAccessFile";

    /**
     * Custom event types; they index customTypeNames, so 0 is shown as Read and 1 as Write.
     */
    public static final int READ_TYPE = 0;
    public static final int WRITE_TYPE = 1;

    /**
     * Custom open types, also the owner suffix of the open hooks: open_0, open_1, open_2.
     */
    public static final int INPUT_STREAM_OPEN_TYPE = 0;
    /**
     * Order matches customOpenTypeNames: 0 is FileInputStream, 1 is FileOutputStream and 2 is
     * RandomAccessFile.
     */
    public static final int OUTPUT_STREAM_OPEN_TYPE = 1;
    public static final int RANDOM_ACCESS_OPEN_TYPE = 2;

    /**
     * One FileState per thread, created on first use; an enter and its exit run on the same
     * thread, so this slot pairs them without locking.
     */
    private ThreadLocal<FileState> stateLocal = new ThreadLocal<FileState>() {
        @Override
        protected FileState initialValue() {
            // FileProbe.this is needed because a bare this here would be the anonymous
            // ThreadLocal.
            return new FileState(FileProbe.this);
        }
    };

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl)ProbeMetaData.create("Files")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);

        md.openTypeName("File opened")
                .closeTypeName("File closed");
        md.customTypeNames(new String[]{"Read", "Write"});
        md.customOpenTypeNames(new String[]{"FileInputStream", "FileOutputStream", "RandomAccessFile"});
        // Each telemetry covers a single custom type; the telemetries and the sum groups reuse
        // these two arrays.
        int[] writeGroup = {WRITE_TYPE};
        int[] readGroup = {READ_TYPE};
        md.startTelemetryGroup("Invocation Count");
        md.addCountTelemetry("Write Operations", writeGroup, "wo", false);
        md.addCountTelemetry("Read Operations", readGroup, "ro", false);
        md.startTelemetryGroup("Throughput");
        md.addThroughputTelemetry("Write Throughput", writeGroup, "wt", false);
        md.addThroughputTelemetry("Read Throughput", readGroup, "rt", false);
        md.startTelemetryGroup("Open Files");
        md.addOpenControlObjectTelemetry("Recorded Open Files", "of");
        md.addSumGroup("read", readGroup);
        md.addSumGroup("write", writeGroup);
        return md;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Open hooks pass argument 0, the path, at exit, after open has returned. Write passes
        // argument 2, the len of write(byte[], int, int), at exit and nothing on enter. Only the
        // ([BII) overloads of read and write are listed, so single-byte and whole-array calls have
        // no hook here.
        return new InterceptionMethod[]{
                new InterceptionDefinition(FILE_INPUT_STREAM_CLASS, "open", "(Ljava/lang/String;)V",
                        70912).setOwner("open_0").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(FILE_OUTPUT_STREAM_CLASS, "open", "(Ljava/lang/String;Z)V",
                        70912).setOwner("open_1").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "open", "(Ljava/lang/String;I)V",
                        70912).setOwner("open_2").setExitParameterIndices(new int[]{0}),

                new InterceptionDefinition(FILE_INPUT_STREAM_CLASS, "close", "()V", 70656).setOwner("close"),
                new InterceptionDefinition(FILE_OUTPUT_STREAM_CLASS, "close", "()V", 70656).setOwner("close"),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "close", "()V", 70656).setOwner("close"),

                new InterceptionDefinition(FILE_INPUT_STREAM_CLASS, "read", "([BII)I", 65536).setOwner("read"),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "read", "([BII)I", 65536).setOwner("read"),
                new InterceptionDefinition(FILE_OUTPUT_STREAM_CLASS, "write", "([BII)V", 65536)
                        .setOwner("write").setEnterParameterIndices(new int[0]).setExitParameterIndices(new int[]{2}),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "write", "([BII)V", 65536)
                        .setOwner("write").setEnterParameterIndices(new int[0]).setExitParameterIndices(new int[]{2}),
        };
    }

    public void onReadEnter(Class c, Object object) {
        recordEnter(object, READ_TYPE);
    }

    /**
     * count is the value read returned: the number of bytes read, or -1 at end of file, which
     * recordExit records as 0.
     */
    public void onReadExit(int count, Class c, Object object) {
        recordExit(object, READ_TYPE, count);
    }

    public void onWriteEnter(Class c, Object object) {
        recordEnter(object, WRITE_TYPE);
    }

    /**
     * count is the len argument, the number of bytes asked to be written.
     */
    public void onWriteExit(Class c, Object object, int count) {
        recordExit(object, WRITE_TYPE, count);
    }

    /**
     * A failed read or write drops the pending payload so a later exit cannot pair with it.
     */
    public void onIoException(Throwable t, Class c, Object object) {
        FileState state = getState();
        if (state != null) {
            state.payload = null;
        }
    }

    /**
     * The open type is the owner suffix; the file name becomes the control object's name.
     */
    public void onOpen(int type, Class c, Object file, String name) {
        FileState state = getState();
        // An open event is added only when the lookup finds no descriptor for this file object, so
        // an object that is already known gets no second open event.
        if (state != null && contextImpl.getEventDescriptor(state.manager, file, -1, false) == null) {
            contextImpl.addEvent(contextImpl.createEventWithArgs(state.manager, name, file, type, null));
        }
    }

    public void onClose(Class c, Object file) {
        FileState state = getState();
        if (state != null) {
            // The event is built for the file object even when it has no control object; its id
            // decides below whether the event is kept.
            ProbeEvent evt = contextImpl.createProbeEventFor(state.manager, file);
            // Files opened before recording started have no control object and get no close event.
            if (evt.getControlObjectId() > 0) {
                contextImpl.addEvent(evt);
            }
        }
    }

    private void recordEnter(Object obj, int type) {
        FileState state = getState();
        if (state != null) {
            // The descriptor found for this file and event type becomes the payload's control
            // object.
            Object controlObjectId = contextImpl.getEventDescriptor(state.manager, obj, type, true);
            FilePayload payload = new FilePayload(controlObjectId);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.setPayload(payload);
        }
    }

    private void recordExit(Object obj, int type, int bytesTransferred) {
        FileState state = getState();
        if (state != null) {
            // Null when no enter stored a payload on this thread or a failure cleared it; in that
            // case no event is emitted.
            BasePayloadInfo payload = state.takePayload();
            if (payload != null) {
                BaseProbeEvent evt = (BaseProbeEvent)contextImpl.createCustomEventWithPayload(state.manager, payload, type, obj);
                // As for sockets, the byte count is the event's measured value; end of file (-1)
                // counts as 0.
                evt.setDuration(bytesTransferred < 0 ? 0 : bytesTransferred);
                contextImpl.addEvent(evt);
                payload.calculateTime(contextImpl);
                contextImpl.recordPayload(state.manager, payload);
            }
        }
    }

    private FileState getState() {
        // Returning null while not recording makes every handler a no-op, and stateLocal is not
        // touched, so idle threads get no FileState.
        return contextImpl.isRecording() ? stateLocal.get() : null;
    }

    /**
     * Built from the control-object id instead of a text description; getType returns the same
     * fixed value for every file payload.
     */
    protected static class FilePayload extends BasePayloadInfo {
        private FilePayload(Object controlObjectId) {
            super(controlObjectId);
        }

        @Override
        public int getType() {
            return -10;
        }
    }

    private static class FileState extends PayloadSlot<FilePayload> {
        private FileState(AbstractInterceptorProbe probe) {
            super(probe);
        }
    }
}
