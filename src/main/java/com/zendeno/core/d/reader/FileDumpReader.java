/*
 * Opens a heap dump file as an analysis session and reads its index. The static open methods fill
 * in defaults, including an identity address mapper when none is given, and create a
 * HeapDumpReader. runScan reads the index header, whose flags depend on the id size, then scans
 * the dump and computes references. scan walks the entries after that header, queuing root entries
 * as pending items and scanning the rest as objects. closeIndex either releases the index through
 * the session or only flushes it, depending on retainSource and failure.
 */
package com.zendeno.core.d.reader;

import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.decode.HeapItem;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.LongMapper;
import com.zendeno.core.decode.RecordReader;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.d.heapreader.HeapDumpReader;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.mapping.NoOpNameMapper;

import java.io.File;
import java.io.IOException;

public abstract class FileDumpReader extends HeapAnalysisSession {
    /**
     * Set at construction; the short open form always passes true.
     */
    private final boolean retainSource;

    public static HeapAnalysisSession open(File file, AgentConnection progressReporter,
                                           boolean reachableOnly) throws IOException {
        // Reads the whole file from offset 0 and uses the agent's version as the compat version.
        // No mapper is passed, so the identity mapper below is used.
        return open(file, 0, file.length(), true, progressReporter,
            null, progressReporter.getAgentVersion(), reachableOnly, 0, null, true);
    }

    public static HeapAnalysisSession open(File dumpFile, long fileOffset,
                                           long fileSize, boolean retainSource,
                                           AgentConnection progressReporter, LongMapper remoteAddrFactory,
                                           int compatVersion, boolean reachableOnly,
                                           int structure, File cacheFile, boolean verify) throws IOException {
        if (dumpFile == null) {
            return null;
        }
        if (remoteAddrFactory == null) {
            // With this mapper, a remote address and its local address are the same number.
            remoteAddrFactory = new LongMapper() {
                @Override
                public long encode(long remoteAddr) {
                    return remoteAddr;
                }

                @Override
                public long decode(long localAddr) {
                    return localAddr;
                }
            };
        }
        return new HeapDumpReader(dumpFile, fileOffset, fileSize, retainSource, progressReporter,
            remoteAddrFactory, compatVersion, reachableOnly, structure, cacheFile, verify);
    }

    protected FileDumpReader(File file, long fileOffset, long fileSize, boolean retainSource,
                             AgentConnection progressReporter,
                             LongMapper remoteAddrMapper, int compatVersion,
                             RecordReader recordReader, boolean reachableOnly,
                             int compatVersion2, File cacheFile, boolean verify)
        throws IOException {
        super(file, fileOffset, fileSize, progressReporter, remoteAddrMapper,
            compatVersion, recordReader, reachableOnly, verify, new NoOpNameMapper());
        // retainSource is assigned before initialize is called.
        this.retainSource = retainSource;
        initialize(compatVersion2, cacheFile);
    }

    @Override
    protected boolean isCompressedIds(int idSize) {
        return false;
    }

    @Override
    protected boolean runScan() throws IOException {
        initClassMap();
        heapIndex.setPosition(0);
        // An empty index returns false and nothing is scanned.
        if (heapIndex.getLength() > 0) {
            setIdSize(heapIndex.readInt());
            reachableOnly = heapIndex.readBoolean();
            // The hide-system-classes byte is present only with id size 41 or more, which moves
            // every later header field by one byte.
            if (getIdSize() >= 41) {
                hideSystemClasses = heapIndex.readBoolean();
            }
            usesIds = heapIndex.readBoolean();
            // When recordsFlag or sortFlag is set, the matching header byte is skipped and the
            // field keeps its current value.
            if (recordsFlag) {
                heapIndex.skipBytes(1);
            } else {
                pooling = heapIndex.readBoolean();
            }
            if (sortFlag) {
                heapIndex.skipBytes(1);
            } else {
                retainedEnabled = heapIndex.readBoolean();
            }
            truncated = heapIndex.readBoolean();
            // The pointer that ends the header is turned into an index id.
            mode_index = getIdForAddress(heapIndex.readPointer());
            scanHeapDump();
            // computeReferences gets true as its first argument only when pooling is off.
            computeReferences(!pooling, true);
            return true;
        }
        return false;
    }

    @Override
    public void scan(HeapAnalysisSession.ScanMode mode, HeapAnalysisSession.Visitor visitor,
                     RecordVisitor recordVisitor)
        throws IOException {
        // Skips the header: the 4-byte id size, five one-byte flags (six with id size 41 or more),
        // and a pointer of getDumpIdSize bytes. With 8-byte dump ids and id size 41, the position
        // is 8 + 10 = 18.
        heapIndex.setPosition(getDumpIdSize() + (getIdSize() >= 41 ? 10 : 9));
        while (heapIndex.readBoolean()) {
            int type = heapIndex.readUnsignedByte();
            // The leading boolean is consumed, but the type byte is only peeked. Stepping back one
            // byte lets the item or scanObjects read the entry from its type byte.
            long position = heapIndex.getPosition() - 1;
            heapIndex.setPosition(position);
            // Types at or above INSTANCES's id are read by the item from createItemFactory and
            // handed to the visitor as pending items.
            if (type >= ReferenceType.INSTANCES.getId()) {
                HeapItem item = createItemFactory();
                item.resolve(this);
                visitor.visitPendingItem(item);
            } else {
                visitor.visitAddress(position);
                visitor.visitItem(scanObjects(mode, recordVisitor));
            }
        }
    }

    @Override
    protected void closeIndex() {
        // The dump is deleted when the source is not kept, or when a live session failed.
        // Otherwise the index is only released, so the dump stays usable.
        if (!retainSource || failed && (getProgressReporter() instanceof LiveHeapSource)) {
            if (heapIndex != null) {
                heapIndex.flush();
            }
        } else {
            super.closeIndex();
        }
    }
}
