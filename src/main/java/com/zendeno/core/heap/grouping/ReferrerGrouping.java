/*
 * Finds objects held through weak references of a given kind. Seeds are the instances of every
 * class whose own name or an ancestor's name equals the kind's class name. From each seed only its
 * weak outgoing references are followed, then everything reachable from those targets along any
 * reference. The reached objects, kept in one visited set across all seeds, are narrowed to the
 * given set and returned as a data set or an explanatory message.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.sets.VisitedSet;
import com.zendeno.core.util.sets.ReferenceCursor;
import com.zendeno.core.util.sets.AdaptiveIntSet;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.File;
import java.io.IOException;

public class ReferrerGrouping {

    private static final int BUFFER_SIZE = 16 * 1024;
    private HeapAnalysisSession snapshot;

    public ReferrerGrouping( HeapAnalysisSession snapshot ) {
        this.snapshot = snapshot;
    }

    public ProfilingData referencedBy( ObjectIdSet macroSet, ReferenceKind kind ) throws IOException {
        final VisitedSet visited = new BitVisitedSet();
        AdaptiveIntSet.Opener factory = new AdaptiveIntSet.Opener() {
            @Override
            public IntFileStore open() throws IOException {
                // Supplies a temporary store for the seed buffer, marked to delete on close.
                return IntFileStore.create(File.createTempFile("jcc", ".dat", FileContentReader.getTempDirectory()), BUFFER_SIZE, false).setDeleteOnClose(true);
            }
        };
        // The handle is closed when the seed walk ends, before the result is built.
        try ( AdaptiveIntSet.LazyHandle chunkedBuffer = new AdaptiveIntSet.LazyHandle( BUFFER_SIZE, factory ) ) {
            IntCollection buffer = new AdaptiveIntSet( chunkedBuffer );
            // Collect seeds
            for ( ClassData cls : snapshot.getClassList().values() ) {
                if ( hasAncestorNamed( cls, kind ) ) {
                    IntCollection objects = cls.getInstances();
                    if ( objects != null ) {
                        buffer.addAll( objects );
                    }
                }
            }

            // Walk all objects reachable from the seeds
            int total = buffer.size();
            long currentIndex = 0;
            for ( IntIterator i = buffer.iterator(); i.hasNext(); ) {
                snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 100) / total );
                int ref = i.next();
                // A seed already reached from an earlier seed is still processed. The shared
                // visited set makes sure each reached object is expanded only once.
                collectReferrers( visited, ref );
            }
        }

        ObjectIdSet result = snapshot.createPage(false);
        // For a level 0 set on a snapshot that is not truncated, no filter is applied. Otherwise
        // only reached objects present in the set's index are kept.
        ReferenceCursor cursor = macroSet.getLevel() == 0 && ! snapshot.isTruncated() ? null : macroSet.getIndex();
        for ( IntIterator i = visited.iterator(); i.hasNext(); ) {
            int ref = i.next();
            if ( cursor == null || cursor.contains(ref) ) {
                RecordInfo info = snapshot.getItemData(ref);
                result.addRecord( info, ref );
            }
        }
        if ( result.isEmpty() ) {
            return new HeapDumpSetCollection( "There are no objects referenced by a " + kind.toString().toLowerCase() + " in this set." );
        }
        else {
            return new HeapDumpSetData( result );
        }
    }

    /**
     * Depth-first walk using an explicit stack instead of recursion. The seed itself is not marked
     * visited, so it appears in the result only if reached from another seed or object.
     */
    private void collectReferrers( final VisitedSet visited, int seed ) throws IOException {
        IntStack stack = new IntStack();
        snapshot.visitOutgoing( seed, new ReferenceVisitor() {
            @Override
            public boolean visit( int ref, int name, boolean isWeak ) throws IOException {
                // Only weak edges leave the seed; the seed's strong references are not followed.
                if ( isWeak ) {
                    if ( visited.add(ref) ) {
                        stack.push( ref );
                    }
                }
                return true;
            }
        } );

        // After the first step every edge is followed, weak or not.
        ReferenceVisitor visitor = new ReferenceVisitor() {
            @Override
            public boolean visit( int ref, int name, boolean isWeak ) throws IOException {
                if ( visited.add(ref) ) {
                    stack.push(ref);
                }
                return true;
            }
        };
        while ( !stack.isEmpty() ) {
            int node = stack.pop();
            snapshot.visitOutgoing( node, visitor );
        }
    }

    /**
     * Walks the superclass chain comparing names; interfaces are not checked.
     */
    private static boolean hasAncestorNamed( ClassData cls, ReferenceKind kind ) {
        while ( cls != null ) {
            if ( cls.getName().equals( kind.getClassName() ) ) {
                return true;
            }
            cls = cls.getSuperclass();
        }
        return false;
    }
}
