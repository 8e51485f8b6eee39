/*
 * Groups a set's objects by names that a script computes. Object addresses are batched into
 * ClassBundleRequest bundles, and each bundle is sent as a command. The reply maps batch positions
 * to group names, which are fed into a KeyedGrouping. A reply carrying text stops the run and
 * returns that text as the result. When the progress reporter is not a LiveHeapSource nothing is
 * sent, and the empty-group message is returned.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.session.CommandType;
import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.NamedItemsResponse;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.report.request.ClassBundleRequest;
import com.zendeno.core.a.d.query.grouping.CustomGroupingRequest;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lists.IdCollection;
import com.zendeno.core.util.collections.lists.IdTree;

import java.io.IOException;

public class ScriptGrouping {

    private HeapAnalysisSession snapshot;

    public ScriptGrouping( HeapAnalysisSession snapshot ) {
        this.snapshot = snapshot;
    }

    public ProfilingData customGroups(ObjectIdSet macroSet, CustomGroupingRequest script) throws IOException {
        KeyedGrouping<String> grouping = new KeyedGrouping<String>( snapshot );
        // Batch size is a tenth of the set, clamped to 200..10000: 500 objects give 200, 50000
        // give 5000 and 500000 give 10000.
        int flushInterval = Math.min( Math.max( macroSet.size()/10, 200 ), 10000 );
        try {
            if ( snapshot.getProgressReporter() instanceof LiveHeapSource ) {
                ClassBundleRequest bundle = new ClassBundleRequest( script.getFile(), script.getName(), script.getPattern() );
                IdCollection ids = new IdTree();
                int total = macroSet.size();
                long currentIndex = 0;
                for ( IntIterator it = macroSet.iterator(); it.hasNext(); ) {
                    snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 100) / total );
                    int ref = it.next();
                    RecordInfo info = snapshot.getItemData( ref );
                    boolean isClass = info.getValueType() == HeapValueType.CONCRETE_CLASS;
                    // Class objects are sent by their class's address and other objects by the
                    // address of their id, with a flag telling the two apart.
                    bundle.addEntry( isClass ? info.getInfo().getAddress() : snapshot.getIdAddress( ref ), isClass );
                    ids.add( ref );
                    if ( ids.size() >= flushInterval ) {
                        bundle = flushGroups( grouping, bundle, ids );
                    }
                }
                // Sends the final partial batch; when nothing is pending, nothing is sent.
                flushGroups( grouping, bundle, ids );
            }
        }
        catch ( ScriptException ex ) {
            return new HeapDumpSetData( ex.getMessage() );
        }
        if ( grouping.isEmpty() ) {
            return new HeapDumpSetCollection( "The script returned null for all objects in this set." );
        }
        else {
            return grouping.toResult( "Custom Group" );
        }
    }

    /**
     * ids and the bundle must stay in step, because a reply code is a position in ids and codes
     * outside it are ignored. Objects with no item are left out of every group.
     */
    private ClassBundleRequest flushGroups( KeyedGrouping<String> grouping, ClassBundleRequest bundle, IdCollection ids ) throws IOException, ScriptException {
        if ( ids.size() > 0 ) {
            NamedItemsResponse reply = (NamedItemsResponse) snapshot.getProgressReporter().sendCommandAndWait( CommandType.HEAP_DUMP_STRING_SCRIPT, bundle );
            if ( reply.getText() != null ) {
                throw new ScriptException( reply.getText() );
            }
            for ( NamedItemsResponse.NamedItem item : reply.getItems() ) {
                if ( item.getCode() < ids.size() ) {
                    grouping.addObject( ids.valueAt( item.getCode() ), item.getName() );
                }
            }
            // Clearing ids and starting a fresh bundle makes the next batch's codes start at 0
            // again.
            ids.clear();
            bundle = new ClassBundleRequest();
        }
        return bundle;
    }

    private static class ScriptException extends Exception {
        private ScriptException( String s ) {
            super( s );
        }
    }
}
