/*
 * Opens a dump file as a two-pass session that uses this package's readers, with GcRootReader for
 * root entries. After the analysis loads, and only with an id size of 36 or more, it reads an
 * address table from the index. It then changes each pending root's id from a remote to a local
 * address and replaces the root's stored allocation-time value with the matching thread's id. When
 * the agent has tree data, each loaded item that is not an object array gets its primitive values
 * from the agent, written into the item's data.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.core.session.JvmtiVersion;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.data.ObjectValuesResponse;
import com.zendeno.core.report.request.ReferenceEntryRequest;
import com.zendeno.core.decode.LongMapper;
import com.zendeno.core.d.reader.FileDumpReader;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ThreadDetails;
import com.zendeno.core.util.collections.primitive.LongHashMap;
import com.zendeno.core.util.collections.primitive.LongMap;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HeapDumpReader extends FileDumpReader {
    public HeapDumpReader(File file, long fileOffset, long fileSize, boolean retainSource,
                      AgentConnection progressReporter, LongMapper remoteAddrMapper,
                      int compatVersion, boolean reachableOnly, int compatVersion2, File analysisFile,
                      boolean verify) throws IOException {
        super(file, fileOffset, fileSize, retainSource, progressReporter, remoteAddrMapper,
            compatVersion, new DumpReaderSet(), reachableOnly, compatVersion2, analysisFile, verify);
    }

    @Override
    protected void onAnalysisLoaded() throws IOException {
        if (getIdSize() >= 36) {
            // remote address -> local address
            LongHashMap localAddresses = new LongHashMap();
            // The table is a run of pointer pairs, each preceded by true and the run ended by
            // false. Java evaluates arguments left to right, so the first pointer of each pair is
            // the key and the second is mapped to a local address.
            while (heapIndex.readBoolean()) {
                localAddresses.put(heapIndex.readPointer(), toLocalAddress(heapIndex.readPointer()));
            }
            ObjectLookup threadsBySerial = new DefaultObjectLookup<>();
            for (ThreadDetails details : progressReporter.getThreadDumps().values()) {
                // Thread details are keyed by their getAllocationTime value so that a root's
                // stored value can find its thread.
                threadsBySerial.put(details.getAllocationTime(), details);
            }
            for (com.zendeno.core.decode.HeapItem root : getPendingItems()) {
                // A root with zero stays zero, and a root whose value matches no thread is set to
                // zero.
                if (root.getAllocationTime() != 0L) {
                    ThreadDetails td = (ThreadDetails) threadsBySerial.get(root.getAllocationTime());
                    root.setAllocationTime(td != null ? td.getThreadId().longValue() : 0L);
                }
                root.setId(localAddresses.get(root.getId()));
            }
        }
    }

    @Override
    protected com.zendeno.core.decode.HeapItem createItemFactory() {
        return new GcRootReader();
    }

    @Override
    protected void onItemLoaded(HeapItem item) {
        if (item != null && createTempSetFile() && item.getValueType() != HeapValueType.OBJECT_ARRAY) {
            ObjectValuesResponse data;
            try {
                // The request carries the item and getRetainedSizeOf of its length. If sending
                // fails, the error is printed and the item keeps the values read from the dump.
                data = (ObjectValuesResponse) progressReporter.sendCommandAndWait(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new ReferenceEntryRequest(
                        item, getRetainedSizeOf((int) item.getLength())));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                if (data != null && data.getValues() != null) {
                    item.setFlagged(true);
                    if (item.getValueType() == HeapValueType.CONCRETE_CLASS ||
                            item.getValueType() == HeapValueType.INSTANCE_OF_CLASS) {
                        ArrayList<Field2> fields;
                        if (item.getValueType() == HeapValueType.CONCRETE_CLASS) {
                            fields = item.getInfo().getStaticFields();
                        } else {
                            fields = item.getInfo().getAllFields();
                        }
                        // The response holds only primitive values, in field order, so j advances
                        // only on non-object fields. For fields [int, Object, long], values v0 and
                        // v1 go to slots 0 and 2.
                        for (int j = 0, i = 0; i < fields.size(); i++) {
                            if (!fields.get(i).isObjectType()) {
                                item.getData().set(i, data.getValues().get(j++));
                            }
                        }
                    } else {
                        // For any other kind of item, the response replaces the data list as a
                        // whole.
                        item.getData().clear();
                        item.getData().addAll(data.getValues());
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean createTempSetFile() {
        // Fetching also needs a non-JVMTI11 agent, or a dump that does not use ids.
        return isSupportedLive() && (progressReporter.getAgentType() != JvmtiVersion.JVMTI11 || !usesIds);
    }

    @Override
    public boolean isSupportedLive() {
        return progressReporter.hasTreeData();
    }

    @Override
    public boolean isTwoPass() {
        return true;
    }
}
