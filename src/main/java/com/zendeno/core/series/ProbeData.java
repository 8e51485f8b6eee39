/*
 * Holds what was recorded for one probe (ProbeEntry values, markers, feed costs and events, and a
 * tracker map) and serialises it in a fixed order. write2 emits the probe metadata through
 * EventSchema and then five count-prefixed sections, and read builds an EventSchema from the
 * stream and reads the same sections back in that order, reading the tracking map only for version
 * 32 or later. write2 needs probeKey, so the no-argument constructor suits only instances that are
 * filled through read.
 */
package com.zendeno.core.series;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.heap.SampledCost;
import com.zendeno.core.telemetry.MultiProbeTelemetry;
import com.zendeno.core.telemetry.NamedTracker;
import com.zendeno.core.telemetry.TrackerType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeData {
    private List<ProbeEntry> entries = new ArrayList<ProbeEntry>();
    private List<MultiProbeTelemetry> markers = new ArrayList<MultiProbeTelemetry>();
    private FrontendProbeMetaData probeKey;
    /**
     * Null until set or read; the writers then emit a zero count, so null and an empty list
     * produce the same bytes.
     */
    private ArrayList<SampledCost> feedData;
    private ArrayList<BaseProbeEvent> feedList;

    /**
     * Insertion-ordered, so writeTrackingMap emits trackers in the order they were first added.
     */
    private LinkedHashMap<TrackingInfo, NamedTracker> trackingMap = new LinkedHashMap<TrackingInfo, NamedTracker>();

    public ProbeData() {
    }

    public ProbeData(FrontendProbeMetaData probeKey) {
        this.probeKey = probeKey;
    }

    public FrontendProbeMetaData getProbeKey() {
        return probeKey;
    }

    public List<ProbeEntry> getEntries() {
        return entries;
    }

    public List<MultiProbeTelemetry> getMarkers() {
        return markers;
    }

    public ArrayList<SampledCost> getFeedData() {
        return feedData;
    }

    public void setFeedData(ArrayList<SampledCost> feedData) {
        this.feedData = feedData;
    }

    public ArrayList<BaseProbeEvent> getFeedList() {
        return feedList;
    }

    public void setFeedList(ArrayList<BaseProbeEvent> feedList) {
        this.feedList = feedList;
    }

    /**
     * Merges into the existing map instead of replacing it; a key already present keeps its
     * position but takes the new tracker.
     */
    public void putTracking(LinkedHashMap<TrackingInfo, NamedTracker> map) {
        this.trackingMap.putAll(map);
    }

    public LinkedHashMap<TrackingInfo, NamedTracker> getTrackingMap() {
        return trackingMap;
    }

    /**
     * Stream layout is metadata, entries, markers, feed data, feed list, tracking map; no section
     * carries a tag, only its item count, so read must take them in exactly this order.
     */
    public void write2(DataOutput out) throws IOException {
        if (probeKey == null)
            throw new IllegalStateException("Meta data has not been set");

        // The metadata comes first because read opens with new EventSchema(in, version) at this
        // point, and every cost and event reader after it receives that schema.
        EventSchema.write(probeKey, out);

        writeEntries(out);
        writeMarkers(out);
        writeFeedData(out);
        writeFeedList(out);
        writeTrackingMap(out);
    }

    private void writeEntries(DataOutput out) throws IOException {
        out.writeInt(entries.size());
        for (ProbeEntry entry : entries)
            entry.write(out);
    }

    private void writeMarkers(DataOutput out) throws IOException {
        out.writeInt(markers.size());
        for (MultiProbeTelemetry marker : markers)
            marker.writeTo(out);
    }

    private void writeFeedData(DataOutput out) throws IOException {
        if (feedData != null) {
            out.writeInt(feedData.size());
            // Each cost is written with this probe's metadata as its probe argument, the same
            // metadata that heads the stream.
            for (SampledCost entry : feedData)
                entry.write(out, probeKey, null, false);
        } else
            out.writeInt(0);
    }

    private void writeFeedList(DataOutput out) throws IOException {
        if (feedList != null) {
            out.writeInt(feedList.size());
            for (BaseProbeEvent entry : feedList)
                entry.writeTo(out, null, probeKey, null);
        } else
            out.writeInt(0);
    }

    /**
     * For each pair the key comes first, then the tracker's type, then its body; readTrackingMap
     * needs the type before the body so that TrackerType.read can create the tracker that readFrom
     * then fills.
     */
    private void writeTrackingMap(DataOutput out) throws IOException {
        out.writeInt(trackingMap.size());
        for (Map.Entry<TrackingInfo, NamedTracker> entry : trackingMap.entrySet()) {
            entry.getKey().write(out);
            NamedTracker tracker = entry.getValue();
            tracker.getType().writeTo(out);
            tracker.writeTo(out);
        }
    }

    /**
     * Calling read on a populated instance appends to entries, markers and the tracking map but
     * replaces both feed lists. The map and connection are only passed through to the event,
     * thread and tracker readers.
     */
    public void read(DataInput in, int version, LongLongMap map, AgentConnection connection) throws IOException {
        EventSchema schema = new EventSchema(in, version);

        readEntries(in, version, connection, schema);
        readMarkers(in, version, connection);
        readFeedData(in, version, connection, schema);
        readFeedList(in, version, map, connection, schema);
        // Streams older than version 32 end after the feed list, and the tracking map keeps
        // whatever it already held.
        if (version >= 32)
            readTrackingMap(in, version, connection);
    }

    private void readEntries(DataInput in, int version, AgentConnection connection, EventSchema schema) throws IOException {
        int count = in.readInt();
        for (int N = 0; N < count; N++) {
            // Each ProbeEntry reads its own cost followed by its sample data.
            ProbeEntry entry = new ProbeEntry();
            entry.read(in, version, connection, schema);
            entries.add(entry);
        }
    }

    private void readMarkers(DataInput in, int version, AgentConnection connection) throws IOException {
        int count = in.readInt();
        for (int N = 0; N < count; N++)
            markers.add(MultiProbeTelemetry.read(in, version, connection));
    }

    private void readFeedData(DataInput in, int version, AgentConnection connection, EventSchema schema) throws IOException {
        int count = in.readInt();
        // Replaces any earlier feed data; a count of zero gives an empty list rather than null,
        // and a negative count makes the ArrayList constructor throw IllegalArgumentException.
        this.feedData = new ArrayList<SampledCost>(count);
        for (int N = 0; N < count; N++) {
            SampledCost e = new SampledCost(0);
            e.read(in, connection, schema, version);
            feedData.add(e);
        }
    }

    private void readFeedList(DataInput in, int version, LongLongMap map, AgentConnection connection, EventSchema schema) throws IOException {
        int count = in.readInt();
        this.feedList = new ArrayList<BaseProbeEvent>(count);
        for (int N = 0; N < count; N++)
            feedList.add(BaseProbeEvent.readEvent(in, map, connection, schema, version));
    }

    private void readTrackingMap(DataInput in, int version, AgentConnection connection) throws IOException {
        int count = in.readInt();
        for (int N = 0; N < count; N++) {
            TrackingInfo info = new TrackingInfo();
            info.read(in, version);

            // TrackerType.read consumes the type that writeTrackingMap wrote before each body and
            // returns the tracker object that readFrom then fills.
            NamedTracker tracker = TrackerType.read(in, connection);
            tracker.readFrom(in, version);

            // Equal TrackingInfo keys overwrite earlier trackers, so the map can end up with fewer
            // than count new pairs.
            trackingMap.put(info, tracker);
        }
    }
}
