/*
 * Rebuilds a recorder's state from a DataReader rather than from live events: readFrom fills the
 * active descriptors, hotspot queue, hotspot events, per-id long values, pending group,
 * telemetries, removed trackers and payloads in a fixed stream order. Payloads go into a separate
 * list that storePayload appends to and getPayloads returns, and getTagForId answers from the long
 * values read.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ExtendedPayloadInfo;
import com.zendeno.agent.probe.payload.StoredPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.EventSchema;
import com.zendeno.agent.probe.structures.HotspotCollection;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TrackerInfo;
import com.zendeno.agent.util.collections.LongLongMap;
import com.zendeno.agent.util.collections.SimpleList;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.api.agent.probe.Probe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Recorder whose data is read back from a data stream.
 */
public class ProbeRecording extends ProbeRecorder {

  private List<BasePayloadInfo> payloads2 = new ArrayList<BasePayloadInfo>();

  private IdKeyedMap<Long> longValues = new IdKeyedHashMap<Long>();

  public ProbeRecording(Probe probe, MetaDataImpl metaData, ProbeContext2 context) {
    super(probe, metaData, context, new HashMap());
  }

  @Override
  public void storePayload(BasePayloadInfo payloadInfo) {
    this.payloads2.add(payloadInfo);
  }

  @Override
  public long getTagForId(int id) {
    // Ids absent from the stream give 0.
    Long val = longValues.get(id);
    return val == null ? 0 : val.longValue();
  }

  /**
   * Each section is a list in which a true boolean precedes every element and a false one ends it,
   * so sections must be read in exactly this order; the version decides which optional sections
   * exist.
   */
  public void readFrom(DataReader reader, LongLongMap idToOffsetInBank, ProbeNameByKey probeNameByKey, int version) throws IOException {
    // Hotspot structures are replaced, not merged, so a second readFrom discards earlier hotspots,
    // while active descriptors, trackers and payloads are only added to.
    hotspotQueue = new SimpleList<ControlObject>();
    hotspots = new HotspotCollection();
    EventSchema eventSchema = new EventSchema(reader, version);
    while (reader.readBoolean()) {
      ControlObject controlObject = new ControlObject();
      controlObject.read(reader, probeNameByKey, eventSchema, version);
      activeDescriptors.put(controlObject.getId(), controlObject);
    }
    while (reader.readBoolean()) {
      ControlObject controlObject = new ControlObject();
      controlObject.read(reader, probeNameByKey, eventSchema, version);
      hotspotQueue.add(controlObject);
    }
    while (reader.readBoolean()) {
      BaseProbeEvent event = BaseProbeEvent.readEvent(reader, idToOffsetInBank, probeNameByKey, eventSchema, version);
      hotspots.add(event);
    }
    // From version 38 an outer boolean says whether the long-value list is present at all.
    if (version >= 38) {
      if (reader.readBoolean()) {
        while (reader.readBoolean()) {
          int key = reader.readInt();
          long id2 = reader.readLong();
          longValues.put(key, id2);
        }
      }
    }
    pendingGroup = reader.readInt();
    telemetries = readTelemetries(reader);
    if (version >= 32) {
      while (reader.readBoolean()) {
        removedTrackers.add(new TrackerInfo(reader, version));
      }
    }

    while (reader.readBoolean()) {
      // The schema read at the start decides whether each payload is read in extended form.
      StoredPayloadInfo payload = eventSchema.hasExtendedPayloads() ? new ExtendedPayloadInfo() : new StoredPayloadInfo();
      payload.read(reader, idToOffsetInBank, probeNameByKey, version);
      payloads2.add(payload);
    }
  }

  @Override
  public Collection<BasePayloadInfo> getPayloads() {
    return payloads2;
  }
}
