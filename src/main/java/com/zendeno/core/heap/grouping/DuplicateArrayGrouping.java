/*
 * Finds arrays of one value type whose contents are identical, in two passes. The first pass
 * serializes each array of at least the minimum size into an Adler32 checksum and buckets arrays
 * by checksum and size under DuplicateGroup keys; buckets with one member are dropped. The second
 * pass serializes members of the heaviest buckets into byte arrays and splits them by exact
 * content through ContentKey, so a checksum collision cannot merge different arrays. Each content
 * group of two or more becomes one labeled set.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.a.d.query.grouping.DuplicateArraysRequest;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordVisitor;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.memory.Bits;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.InstanceObject;
import com.zendeno.core.util.VersionedDataOutput;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayGrouping {

    private HeapAnalysisSession snapshot;

    public DuplicateArrayGrouping( HeapAnalysisSession snapshot ) {
        this.snapshot = snapshot;
    }

    public ProfilingData duplicateArrays(ObjectIdSet macroSet, DuplicateArraysRequest request) throws IOException {
        HeapValueType type = request.getGroup();
        int minSize = request.getIndex();
        // Object arrays are always processed. Other array types are processed only when the
        // snapshot uses ids; otherwise a message is returned.
        if ( snapshot.isUsingIds() || (type == HeapValueType.OBJECT_ARRAY) ) {
            ChecksumOutputStream os = new ChecksumOutputStream( new NullOutputStream(), new Adler32() );
            VersionedDataOutput writer = new VersionedDataOutput( new DataOutputStream( os ), snapshot.getDumpIdSize() );

            // Collect candidate groups by checksum and size
            Map<DuplicateGroup, DuplicateGroup> hash = new HashMap<DuplicateGroup, DuplicateGroup>();
            // This one probe key is reused for map lookups, so a new DuplicateGroup is allocated
            // only when a bucket is first created.
            DuplicateGroup key = new DuplicateGroup();
            int total = macroSet.size();
            long currentIndex = 0;
            for ( IntIterator it = macroSet.iterator(); it.hasNext(); ) {
                // The first pass reports 0 to 50 percent and the second pass 50 to 100.
                snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 50) / total );
                int objectIndex = it.next();
                HeapEntry entry = snapshot.getItemData( objectIndex );
                if ( entry.getValueType() == type ) {
                    InstanceObject instance = (InstanceObject) snapshot.getObjectAt(objectIndex, (RecordVisitor) null);
                    // the length is known once the array is loaded
                    if ( instance.getSize() < minSize ) {
                        continue;
                    }
                    // The checksum stream is reset for each array, so each checksum covers only
                    // that array's elements.
                    os.reset();
                    instance.writeElement( writer, 0, Long.MAX_VALUE );
                    // The checksum is narrowed to int for use as the bucket key.
                    int hashCode = (int) os.getChecksum();
                    // The lookup is by checksum and size together, so arrays of the same size with
                    // different checksums land in separate buckets.
                    DuplicateGroup group = hash.get( key.setKey(hashCode, instance.getSize()) );
                    if ( group == null ) {
                        group = new DuplicateGroup( hashCode, instance.getSize() );
                        hash.put( group, group );
                    }
                    group.addMember( objectIndex );
                }
            }

            // build result groups
            List<DuplicateGroup> groups = new ArrayList<DuplicateGroup>();
            for ( DuplicateGroup group : hash.values() ) {
                if ( group.members.size() > 1 ) {
                    groups.add( group );
                }
            }
            // Dropping the map lets single-member buckets be reclaimed before the second pass.
            hash = null;
            // Sorting puts the heaviest buckets first, by size times member count, so the
            // 500-bucket cap below keeps the largest candidates.
            Collections.sort( groups );
            boolean capped = false;
            total = 0;
            currentIndex = 0;
            // Sums the members of the kept buckets to get the second pass's progress total. capped
            // is set only when more than 500 buckets qualified.
            for ( int i = 0; i < groups.size(); ++i ) {
                if ( i >= 500 ) {
                    capped = true;
                    break;
                }
                DuplicateGroup group = groups.get(i);
                total += group.members.size();
            }

            HeapDumpSetCollection result = new HeapDumpSetCollection();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            VersionedDataOutput memWriter = new VersionedDataOutput( new DataOutputStream( baos ), snapshot.getDumpIdSize() );
            for ( int i = 0; i < groups.size(); ++i ) {
                if ( i >= 500 ) {
                    break;
                }

                // Split each candidate group by its serialized content
                DuplicateGroup group = groups.get(i);
                if ( group.members.size() > 1 ) {
                    Map<ContentKey, IdTree> groupMap = new HashMap<ContentKey, IdTree>();
                    for ( IntIterator it = group.members.iterator(); it.hasNext(); ) {
                        snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 50) / total + 50 );
                        int objectIndex = it.next();
                        InstanceObject instance = (InstanceObject) snapshot.getObjectAt(objectIndex, (RecordVisitor) null);
                        // The full element data is written into memory so arrays can be compared
                        // byte for byte.
                        baos.reset();
                        instance.writeElement( memWriter, 0, Long.MAX_VALUE );
                        // The class list is set before the display name is read below.
                        instance.setClassLookup(snapshot.getClassList());
                        // Truncated arrays get a "first 10000 entries of" prefix. A content key
                        // matches only when both the bytes and the truncation flag match.
                        ContentKey contentKey = new ContentKey( baos.toByteArray(),
                                instance.isTruncated(),
                                (instance.isTruncated() ? "first 10000 entries of " : "") + instance.getDisplayName() + " with size " + instance.getSize() );
                        IdTree set = groupMap.get( contentKey );
                        if ( set == null ) {
                            set = new IdTree();
                            groupMap.put( contentKey, set );
                        }
                        set.add( objectIndex );
                    }
                    for ( Map.Entry<ContentKey, IdTree> entry : groupMap.entrySet() ) {
                        IdTree members = entry.getValue();
                        // A content group of one is dropped: its bucket shared a checksum and size
                        // with other arrays but not the content.
                        if ( members.size() > 1 ) {
                            ObjectIdSet set = snapshot.createPage(false);
                            for ( IntIterator it = members.iterator(); it.hasNext(); ) {
                                int memberId = it.next();
                                HeapEntry entry2 = snapshot.getItemData(memberId);
                                set.addRecord( entry2, memberId );
                            }
                            result.addEntry( entry.getKey().description, set );
                        }
                    }
                }
            }
            if ( result.getEntries().size() == 0 ) {
                // The message is set only when no content group survived.
                result.setEmptyMessage( "No duplicate " + type.getTypeName() + " with minimum size " + minSize + " in this set." );
            }
            result.setCapped( capped );
            // Entries are ordered by descending size, so groups from different buckets interleave
            // by this order.
            Collections.sort( result.getEntries(), HeapDumpSetCollection.DESCENDING_SIZE_COMPARATOR );
            return result.setGroupTitle( "Duplicate Arrays" );
        }
        return new HeapDumpSetCollection( "Primitive data is not available for this heap dump." );
    }

    /**
     * Exact-content key. The description is not part of equality, so the description of the first
     * member seen labels the whole group.
     */
    private static class ContentKey {
        private byte[] bytes;
        private boolean truncated;
        String description;

        private ContentKey( byte[] bytes, boolean truncated, String description ) {
            this.bytes = bytes;
            this.truncated = truncated;
            this.description = description;
        }

        public boolean equals( Object o ) {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            ContentKey that = (ContentKey) o;

            if ( truncated != that.truncated ) return false;
            if ( !Arrays.equals( bytes, that.bytes ) ) return false;

            return true;
        }

        public int hashCode() {
            int result = bytes != null ? Arrays.hashCode( bytes ) : 0;
            result = 31 * result + (truncated ? 1 : 0);
            return result;
        }
    }

    /**
     * Candidate bucket key. Here classId holds the content checksum and size holds the converted
     * array size; equal keys share one bucket.
     */
    private static class DuplicateGroup implements Comparable {

        int classId;
        int size;
        IdTree members = new IdTree(1);

        private DuplicateGroup( int classId, long size ) {
            this.classId = classId;
            this.size = Bits.shiftToInt( size, HeapAnalysisSession.ID_SIZE );
        }

        public DuplicateGroup() {
        }

        public DuplicateGroup setKey( int classId, long size ) {
            this.classId = classId;
            this.size = Bits.shiftToInt( size, HeapAnalysisSession.ID_SIZE );
            return this;
        }

        public boolean equals( Object o ) {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            DuplicateGroup that = (DuplicateGroup) o;

            if ( classId != that.classId ) return false;
            if ( size != that.size ) return false;

            return true;
        }

        public int hashCode() {
            int result = classId;
            result = 31 * result + size;
            return result;
        }

        public void addMember( int objectIndex ) {
            members.add( objectIndex );
        }

        /**
         * Positive when that has the larger size times member count, so sorting puts heavier
         * buckets first. For example, stored sizes 4 and 2 with 3 and 10 members give weights 12
         * and 20, and the second bucket sorts ahead.
         */
        public int weightDelta( DuplicateGroup that ) {
            return that.size*that.members.size() - this.size*this.members.size();
        }

        public int compareTo( Object o ) {
            return weightDelta( (DuplicateGroup) o );
        }
    }
}
