/*
 * Holds one recorded snapshot (threads, telemetry feeds, per-probe data, heap records, markers,
 * object attributes and monitor stats) and converts it to and from a versioned binary stream.
 * readSnapshot first installs fresh feeds, then reads either a short saved header or the full
 * body; commit and seal likewise reset the feeds and mark the snapshot saved, and all three end in
 * listener.onLoaded. write always emits a full, unsaved body whose section order readBody mirrors,
 * and when a listener exists it resets the feeds and lets onSaving fill data first.
 */
package com.zendeno.core.series;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.data.MonitorOwnerLoader;
import com.zendeno.core.data.SampleContainer;
import com.zendeno.core.heap.CallTreeHolder;
import com.zendeno.core.heap.HeapRecord;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.telemetry.AbstractTelemetry;
import com.zendeno.core.telemetry.ProbeTracking;
import com.zendeno.core.telemetry.TelemetryType;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Snapshot {
    /**
     * Set by commit or seal, or taken from the stream's leading boolean; when that boolean is true
     * only time, description and flags follow it.
     */
    private boolean saved = false;
    private int time;
    private String description;
    private int flags;
    private List<HeapRecord> records;
    private boolean stopped;
    private boolean paused;
    private boolean dirty;
    private List<ThreadEntry> threads;
    /**
     * Indexed by TelemetryType ordinal and sized by TelemetryType.defaults(); the slots stay null
     * until resetFeeds fills them, and readFeeds and writeFeeds both need every slot filled.
     */
    private AbstractTelemetry[] feeds;
    /**
     * HashMap iteration order decides the order in which writeProbeData emits the probes.
     */
    private Map<String, ProbeData> probeData;
    private CallTreeHolder metadata;
    /**
     * Null means no markers: writeMarkers then writes a false flag, and readMarkers leaves the
     * field as it was.
     */
    private List<ProbeTracking> markers;
    private ObjectRecord[] attributes;
    /**
     * Never replaced; mergeStats and the body reader both work on this one instance.
     */
    private MonitorOwnerLoader stats = new MonitorOwnerLoader();
    private ConfigSource context;
    private SnapshotListener listener;

    /**
     * The collections start empty and every feed slot starts null, so resetFeeds (through
     * readSnapshot, commit, seal or write with a listener) must run before the feeds are used.
     */
    public Snapshot(SnapshotListener listener, ConfigSource context) {
        this.listener = listener;
        this.context = context;
        records = new LinkedList<HeapRecord>();
        threads = new LinkedList<ThreadEntry>();
        probeData = new HashMap<String, ProbeData>();
        feeds = new AbstractTelemetry[TelemetryType.defaults().length];
    }

    public boolean isSaved() {
        return saved;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public List<ThreadEntry> getThreads() {
        return threads;
    }

    /**
     * Returns the stored data for key; a new entry is created and stored only when none exists and
     * meta is non-null, so a null meta returns null for an unknown key.
     */
    public ProbeData getOrCreateProbeData(String key, FrontendProbeMetaData meta) {
        ProbeData value = probeData.get(key);
        if (value == null && meta != null) {
            value = new ProbeData(meta);
            probeData.put(key, value);
        }
        return value;
    }

    /**
     * Linear search comparing each thread's id with key through equals; returns null when nothing
     * matches.
     */
    public ThreadEntry findThread(Long key) {
        for (ThreadEntry thread : threads)
            if (thread.getThread().getThreadId().equals(key))
                return thread;
        return null;
    }

    public AbstractTelemetry[] getFeeds() {
        return feeds;
    }

    public List<ProbeTracking> getMarkers() {
        return markers;
    }

    public void setMarkers(List<ProbeTracking> markers) {
        this.markers = markers;
    }

    public ObjectRecord[] getAttributes() {
        return attributes;
    }

    public void setAttributes(ObjectRecord[] attributes) {
        this.attributes = attributes;
    }

    public MonitorOwnerLoader getStats() {
        return stats;
    }

    /**
     * Passes the given stats to copyFrom on the held instance instead of swapping references, so
     * callers holding getStats() see the merged result.
     */
    public void mergeStats(MonitorOwnerLoader stats) {
        this.stats.copyFrom(stats);
    }

    public List<HeapRecord> getRecords() {
        return records;
    }

    /**
     * Because resetFeeds also clears threads and records, a committed snapshot keeps no thread or
     * heap-record data, only its header fields, probe data, markers and attributes.
     */
    public void commit() throws IOException {
        resetFeeds();
        saved = true;
        if (listener != null)
            listener.onLoaded(this);
    }

    /**
     * Runs the same steps as commit: reset the feeds, mark saved and notify the listener.
     */
    public void seal() throws IOException {
        resetFeeds();
        saved = true;
        if (listener != null)
            listener.onLoaded(this);
    }

    /**
     * The reset must come first so that readBody appends threads and records to empty lists and
     * readFeeds finds a non-null feed in every slot.
     */
    public void readSnapshot(DataInput in, int version, LongLongMap map, AgentConnection connection) throws IOException {
        resetFeeds();
        saved = in.readBoolean();

        if (saved)
            readHeader(in, version);
        else
            readBody(in, version, map, connection);

        if (listener != null)
            listener.onLoaded(this);
    }

    private void readBody(DataInput in, int version, LongLongMap map, AgentConnection connection) throws IOException {
        // From version 39 the description is length-prefixed UTF-8 bytes, which avoids the
        // 65535-byte limit of the readUTF format; earlier versions use readUTF.
        if (version > 38) {
            int len = in.readInt();
            byte[] buf = new byte[len];
            in.readFully(buf);
            description = new String(buf, "UTF-8");
        } else
            description = in.readUTF();
        flags = in.readInt();

        // Attributes and monitor stats exist only from version 16 on.
        if (version > 15) {
            readAttributes(in, map, version);
            stats.readFrom(in, map, version);
        }

        // Markers exist only from version 13 on.
        if (version > 12)
            readMarkers(in, version);

        // The state flags, threads, feeds and heap records appear in every version; probe data
        // appears only from version 30.
        readFlags(in, version);
        readThreads(in, version, map);
        if (version > 29)
            readProbeData(in, version, map, connection);
        readFeeds(in, version);

        // Heap records come last; each one reads its own content after being created empty.
        int count = in.readInt();
        for (int N = 0; N < count; N++) {
            HeapRecord record = new HeapRecord();
            record.readFrom(in, version);
            records.add(record);
        }
    }

    /**
     * A saved stream carries only the time, the length-prefixed UTF-8 description and the flags.
     */
    private void readHeader(DataInput in, int version) throws IOException {
        time = in.readInt();
        byte[] buf = new byte[in.readInt()];
        in.readFully(buf);
        description = new String(buf, "UTF-8");

        // ignore anything before the XML header
        int offset = description.indexOf("<?xml");
        // An offset of 0 (text that already starts with the header) or -1 (no header) leaves the
        // text unchanged; for example "ab<?xml ..." becomes "<?xml ...".
        if (offset > 0)
            description = description.substring(offset);

        flags = in.readInt();
    }

    /**
     * A count of zero or less leaves attributes untouched; writeAttributes writes a null array as
     * a count of 0.
     */
    private void readAttributes(DataInput in, LongLongMap map, int version) throws IOException {
        int count = in.readInt();
        if (count > 0) {
            this.attributes = new ObjectRecord[count];
            SampleContainer.SampleSeriesFactory factory = SampleContainer.getFactory();
            for (int N = 0; N < count; N++) {
                ObjectRecord entry = factory.create();
                entry.readFrom(in, map, version);
                attributes[N] = entry;
            }
        }
    }

    /**
     * A leading false leaves markers as they were; otherwise a new list replaces them, and each
     * marker is built with this snapshot's context before reading itself.
     */
    private void readMarkers(DataInput in, int version) throws IOException {
        boolean flag = in.readBoolean();
        if (flag) {
            markers = new ArrayList<ProbeTracking>();
            int count = in.readInt();
            for (int N = 0; N < count; N++) {
                ProbeTracking marker = new ProbeTracking(context);
                marker.readFrom(in, version);
                markers.add(marker);
            }
        }
    }

    /**
     * The order stopped, paused, dirty must match writeFlags.
     */
    private void readFlags(DataInput in, int version) throws IOException {
        stopped = in.readBoolean();
        paused = in.readBoolean();
        dirty = in.readBoolean();
    }

    private void readThreads(DataInput in, int version, LongLongMap map) throws IOException {
        if (version < 30) {
            // older formats carry two longs that are skipped
            in.readLong();
            in.readLong();
        }
        int count = in.readInt();
        for (int N = 0; N < count; N++) {
            // The stream id is translated through map, and the entry starts with placeholder
            // details named unknown before its sample data is read.
            long id = map.get(in.readLong());
            ThreadEntry entry = new ThreadEntry(id);
            entry.read(in, version);
            threads.add(entry);
        }
    }

    private void readProbeData(DataInput in, int version, LongLongMap map, AgentConnection connection) throws IOException {
        // From version 38 a call tree comes before the probe data; it is read into the
        // connection's event filter object, which then becomes this snapshot's metadata.
        if (version >= 38) {
            metadata = connection.getEventFilter();
            VersionedDataInput input = new VersionedDataInput(in, 8);
            metadata.readTree(input, version, map);
        }

        // Each ProbeData is stored under its UTF key, and a repeated key replaces the earlier one.
        int count = in.readInt();
        for (int N = 0; N < count; N++) {
            String key = in.readUTF();
            ProbeData value = new ProbeData();
            value.read(in, version, map, connection);
            probeData.put(key, value);
        }
    }

    /**
     * A feed whose type is not supported at this version reads nothing and keeps the instance
     * resetFeeds created.
     */
    private void readFeeds(DataInput in, int version) throws IOException {
        for (AbstractTelemetry feed : feeds)
            if (feed.getTelemetryType().isSupported(version))
                feed.read(in, version);
    }

    /**
     * Without a listener the current feeds, threads and records are written as they are; with one,
     * they are reset first and onSaving can fill them before any byte is written.
     */
    public void write(DataOutput out) throws IOException {
        if (listener != null) {
            resetFeeds();
            listener.onSaving(this);
        }
        writeHeader(out);
        writeAttributes(out);
        stats.writeTo(out);
        writeMarkers(out);
        writeFlags(out);
        writeThreads(out);
        writeProbeData(out);
        writeFeeds(out);
        writeRecords(out);
    }

    /**
     * The leading false sends readSnapshot to readBody; description must be non-null, and it is
     * always written in the length-prefixed UTF-8 form that readers use from version 39.
     */
    private void writeHeader(DataOutput out) throws IOException {
        out.writeBoolean(false);
        byte[] buf = description.getBytes("UTF-8");
        out.writeInt(buf.length);
        out.write(buf);
        out.writeInt(flags);
    }

    private void writeAttributes(DataOutput out) throws IOException {
        int count = this.attributes == null ? 0 : this.attributes.length;
        out.writeInt(count);
        if (count > 0) {
            for (ObjectRecord attribute : this.attributes)
                attribute.writeTo(out);
        }
    }

    /**
     * The boolean presence flag lets readMarkers tell a null list from an empty one.
     */
    private void writeMarkers(DataOutput out) throws IOException {
        if (markers == null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            out.writeInt(markers.size());
            for (ProbeTracking marker : markers)
                marker.writeTo(out);
        }
    }

    private void writeFlags(DataOutput out) throws IOException {
        out.writeBoolean(stopped);
        out.writeBoolean(paused);
        out.writeBoolean(dirty);
    }

    /**
     * Each thread is preceded by the id from getThreadId2; readThreads passes that id through its
     * LongLongMap before building the entry.
     */
    private void writeThreads(DataOutput out) throws IOException {
		out.writeInt(threads.size());
		for (ThreadEntry thread : threads) {
            long threadId = thread.getValue().getThreadId2();
			out.writeLong(threadId);
            thread.write(out);
        }
    }

    /**
     * Either CallTreeHolder's empty flag or the full tree precedes the probe count, matching the
     * tree that readProbeData reads for version 38 and later.
     */
    private void writeProbeData(DataOutput out) throws IOException {
        if (metadata == null)
            CallTreeHolder.writeEmptyFlag(out);
        else {
            VersionedDataOutput output = new VersionedDataOutput(out, 8);
            metadata.writeTree(output);
        }

        out.writeInt(probeData.size());
        for (Map.Entry<String, ProbeData> entry : probeData.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write2(out);
        }
    }

    private void writeRecords(DataOutput out) throws IOException {
		out.writeInt(records.size());
        for (HeapRecord record : records)
            record.writeTo(out);
    }

    /**
     * Writes every slot in ordinal order without any version check, so every slot must hold a
     * feed.
     */
    private void writeFeeds(DataOutput out) throws IOException {
        for (AbstractTelemetry feed : feeds)
            feed.write(out);
    }

    /**
     * Also clears threads and records, so each reset drops previously loaded thread and heap data.
     * Each of the seven types fills its ordinal slot, and the check then requires every slot to be
     * filled; any slot left empty, such as one for a type counted by defaults() but not created
     * here, raises AssertionError.
     */
    private void resetFeeds() {
        threads.clear();
        registerFeed(TelemetryType.HEAP_STATISTICS.create(context));
        registerFeed(TelemetryType.OBJECT_STATISTICS.create(context));
        registerFeed(TelemetryType.RECORDED_THROUGHPUT.create(context));
        registerFeed(TelemetryType.CLASS_STATISTICS.create(context));
        registerFeed(TelemetryType.THREAD_STATISTICS.create(context));
        registerFeed(TelemetryType.GC_STATISTICS.create(context));
        registerFeed(TelemetryType.CPU_LOAD.create(context));

        for (AbstractTelemetry feed : feeds)
            if (feed == null)
                throw new AssertionError("feed cannot be null");
        records.clear();
    }

    /**
     * Stores the feed at its type's ordinal, replacing any earlier feed of the same type.
     */
    private void registerFeed(AbstractTelemetry create) {
        feeds[create.getTelemetryType().ordinal()] = create;
    }

    /**
     * Sets the context only while none is set, so the first non-null config stays; feeds and
     * markers created afterwards receive it.
     */
    public void setContext(ConfigSource config) {
        if (context == null)
            context = config;
    }

    public CallTreeHolder getMetadata() {
        return metadata;
    }

    public void setMetadata(CallTreeHolder metadata) {
        this.metadata = metadata;
    }
}
