/*
 * Collects merged payloads per probe descriptor for one thread and serializes them as hotspot
 * data. Each thread gets its own instance through a ThreadLocal, so the map, the merger and the
 * output buffer are not shared between threads. The probe context is looked up from the collector
 * by class name and kept until reset. addUnrecorded and addPayload filter that context's payloads
 * by thread or by call tree and group them by descriptor id into PayloadEntry objects.
 * getHotspotRootsBytes and getHotspotOrigins then read those groups.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.MergedTreePayload;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PayloadHotspots {
   private static ThreadLocal<PayloadHotspots> payloadHotspots = new ThreadLocal<PayloadHotspots>() {

      protected PayloadHotspots createInstance() {
         return new PayloadHotspots();
      }

      @Override
      protected PayloadHotspots initialValue() {
         return createInstance();
      }
   };

   static PayloadHotspots getPayloadHotspots() {
      return payloadHotspots.get();
   }

   private IdKeyedHashMap<PayloadEntry> idToPayloadEntries = new IdKeyedHashMap<PayloadEntry>();

   private PayloadCollector payloadMerger = new PayloadCollector();
 
   private ByteArrayOutputStream bos = new ByteArrayOutputStream();
   private DataOutputStream dos = new DataOutputStream(bos);
 
   private ProbeContext2 probeContext;

   /**
    * Payloads are filtered by the given thread ids; an unknown class name leaves probeContext null
    * and adds nothing.
    */
   public void addUnrecorded(JavaCollector collector, String fqcn, long[] threadIdsDesc) {
      try {
         checkProbeContext(collector, fqcn);
         if (probeContext != null) {
            boolean isSecondary = probeContext.getMetaData().isSecondaryPayloads();
            for (BasePayloadInfo i : payloadMerger.filterByThread(probeContext.getCollector().getPayloads(), threadIdsDesc, isSecondary)) {
               MergedPayload reference = (MergedPayload)i;

               ProbeName descriptor = reference.getZendeNoDescriptor();
               PayloadEntry payloadEntry = idToPayloadEntries.get(descriptor.getId());
               if (payloadEntry == null) {
                  payloadEntry = new PayloadEntry();
                  idToPayloadEntries.put(descriptor.getId(), payloadEntry);
               }
               payloadEntry.add(reference, isSecondary);
            }
            // The merger is cleared after each pass so filtered results do not carry into the next
            // call.
            payloadMerger.clear();
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * Drops all groups and the cached context so the next add looks the context up again; the
    * merger and the byte buffer are kept.
    */
   public void reset() {
      try {
         idToPayloadEntries = new IdKeyedHashMap<PayloadEntry>();
         probeContext = null;
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   public void addPayload(JavaCollector collector, String fqcn, long startTime, long[] callTreeIdsDesc) {
      try {
         checkProbeContext(collector, fqcn);
         if (probeContext != null) {
            addPayloadEntries(startTime, callTreeIdsDesc, false);
            // second pass over the negated ids, these entries get no call tree id
            for (int i = 0; i < callTreeIdsDesc.length; i++) {
               // Negates the caller's array in place, so ids [5, 3] become [-5, -3] and stay
               // negated after return.
               callTreeIdsDesc[i] = -callTreeIdsDesc[i];
            }
            addPayloadEntries(startTime, callTreeIdsDesc, true);
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   private void addPayloadEntries(long startTime, long[] callTreeIdsDesc, boolean isUnrecorded) {
      boolean isSecondary = probeContext.getMetaData().isSecondaryPayloads();
      for (BasePayloadInfo i : payloadMerger.filterByCallTree(probeContext.getCollector().getPayloads(), callTreeIdsDesc, isSecondary)) {
         MergedPayload reference = (MergedPayload)i;

         reference.setStartTime(startTime);
         if (isUnrecorded) {
            // Payloads matched through the negated ids are marked as having no call tree.
            i.setCallTreeId(-1);
         }

         ProbeName descriptor = i.getZendeNoDescriptor();
         PayloadEntry payloadEntry = idToPayloadEntries.get(descriptor.getId());
         if (payloadEntry == null) {
            payloadEntry = new PayloadEntry();
            idToPayloadEntries.put(descriptor.getId(), payloadEntry);
         }
         payloadEntry.add(reference, isSecondary);
      }
      payloadMerger.clear();
   }

   private void checkProbeContext(JavaCollector collector, String fqcn) {
      // A failed lookup is retried on the next call, but a context once found is kept until reset,
      // even if a later call passes a different class name.
      if (probeContext == null) {
         probeContext = collector.getProbeContext(fqcn);
      }
   }

   public byte[] getHotspotRootsBytes(final int timeIndex) {
      try {
         // Output layout is a true flag plus merged data for each group, then a false end marker.
         // After that comes a true flag plus the descriptor for each descriptor not yet enabled,
         // then a final false marker.
         bos.reset();
         Set<ProbeName> heatmapDescriptorToName = new HashSet<ProbeName>();
         for (PayloadEntry payloadEntry : idToPayloadEntries.values()) {
            payloadEntry.write(dos, timeIndex, heatmapDescriptorToName);
         }
         dos.writeBoolean(false);
         for (ProbeName descriptor : heatmapDescriptorToName) {
            if (!descriptor.isEnabled()) {
               dos.writeBoolean(true);
               descriptor.write(dos);
               // Enabling the descriptor after writing it means it is sent only in the first byte
               // block that mentions it.
               descriptor.setEnabled(true);
            }
         }
         dos.writeBoolean(false);
         return bos.toByteArray();
      } catch (Throwable t) {
         t.printStackTrace();
         // Any failure, including an IOException from the stream, is printed and yields null.
         return null;
      }
   }

   public long[][] getHotspotOrigins(int id, int timeIndex) {
      try {
         PayloadEntry value = idToPayloadEntries.get(id);
         if (value != null) {
            List<MergedPayload> payloads = value.payloads;
            // Three rows per payload, holding start times, times at timeIndex and counts; with two
            // payloads the result is long[3][2].
            long[][] ret = new long[3][payloads.size()];
            for (int i = 0; i < payloads.size(); i++) {
               MergedPayload reference = payloads.get(i);
               ret[0][i] = reference.getStartTime();
               ret[1][i] = reference.getTime(timeIndex);
               // An inverted payload reports its count negated, so a count of 7 becomes -7.
               ret[2][i] = reference.isInverted() ? -reference.getCount() : reference.getCount();
            }
            return ret;
         } else {
            return null;
         }
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   private static class PayloadEntry {
      /**
       * All payloads that share one descriptor id, plus one aggregate of them.
       */
      ArrayList<MergedPayload> payloads = new ArrayList<MergedPayload>();

      MergedPayload merged;

      public void add(MergedPayload reference, boolean isSecondary) {
         payloads.add(reference);
         if (merged == null) {
            // The first payload seeds the aggregate, as a tree aggregate for secondary payloads;
            // later ones are merged into it.
            merged = isSecondary ? new MergedTreePayload(reference) : new MergedPayload(reference);
         } else {
            merged.merge(reference);
         }
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) return true;
         if (obj instanceof PayloadEntry) {
            PayloadEntry check = (PayloadEntry)obj;
            // Identity is the descriptor id of the aggregate, which exists once add has been
            // called at least once.
            return (merged.getZendeNoDescriptor().getId() == check.merged.getZendeNoDescriptor().getId());
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         return merged.getZendeNoDescriptor().getId();
      }

      public void write(DataOutputStream dos, int timeIndex, Set<ProbeName> heatmapDescriptorToName) throws IOException {
         dos.writeBoolean(true);
         merged.write(dos, timeIndex, heatmapDescriptorToName);
      }
   }
}
