/*
 * Builds class-centred grouped views of a heap snapshot: class dumps that share a name, objects
 * split by the loader of their class, the objects of one loader, and instances whose class derives
 * from a named type. Each method walks either the snapshot's object map or a given set of object
 * indexes. It resolves each entry to its ClassDump through the object map and gathers matches into
 * pages created by the session. Loops over indexes report progress as a percentage. The division
 * runs only inside the loop, so an empty set never divides by zero.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.data.HeapDumpSetCollection;
import com.zendeno.core.data.HeapDumpSetCollection.HeapDumpSetEntry;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ObjectList;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lookup.LookupIterator;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassGrouping {

    private HeapAnalysisSession snapshot;

    public ClassGrouping( HeapAnalysisSession snapshot ) {
        this.snapshot = snapshot;
    }

    public ProfilingData duplicateClasses( ObjectIdSet macroSet ) {
        Map<String, List<ClassDump>> entries = new HashMap<String, List<ClassDump>>();
        // At level 0 every class in the object map is considered. Otherwise only classes taken
        // from the set are used, and class objects are added with already-listed dumps skipped.
        if ( macroSet.getLevel() == 0 ) {
            for ( Map.Entry<ClassData, ClassDump> entry : snapshot.getObjectMap().entrySet() ) {
                addClassEntry( entries, entry.getKey(), entry.getValue(), false);
            }
        }
        else {
            for ( ClassData cls : macroSet.getObjects() ) {
                addClassEntry( entries, cls, snapshot.getObjectMap().get(cls), false);
            }
            for ( ClassData cls : macroSet.getClassObjects() ) {
                addClassEntry( entries, cls, snapshot.getObjectMap().get(cls), true);
            }
        }

        HeapDumpSetCollection result = new HeapDumpSetCollection( "There are no duplicate classes in this set." );
        for ( Map.Entry<String, List<ClassDump>> entry : entries.entrySet() ) {
            // A name is reported only when at least two dumps were collected under it; single
            // dumps are dropped.
            if ( entry.getValue().size() > 1 ) {
                ObjectIdSet set = snapshot.createPage(false);
                for ( ClassDump dump : entry.getValue() ) {
                    set.addRecord( dump, (int) dump.getLength() );
                }
                result.addEntry( entry.getKey(), set );
            }
        }
        // Largest object count comes first; ties fall back to identifier order so equal counts
        // sort the same way each time.
        Collections.sort( result.getEntries(), new Comparator<HeapDumpSetEntry>() {
            @Override
            public int compare( HeapDumpSetEntry e1, HeapDumpSetEntry e2 ) {
                int diff = e2.getData().getObjectCount() - e1.getData().getObjectCount();
                if ( diff == 0 ) {
                    diff = e1.getIdentifier().compareTo( e2.getIdentifier() );
                }
                return diff;
            }
        } );
        return result.setGroupTitle( "Class Name" );
    }

    /**
     * A null class or dump, which the object map lookups can return, is skipped. With excludeSame
     * set, a dump already listed under the name is not added again. Because the class-object loop
     * runs after the objects loop, a class reached both ways counts once.
     */
    private void addClassEntry( Map<String, List<ClassDump>> entries, ClassData cls, ClassDump dump, boolean excludeSame ) {
        if ( cls != null && dump != null ) {
            String name = cls.getElementName();
            List<ClassDump> list = entries.get( name );
            if ( list == null ) {
                list = new ArrayList<ClassDump>( 1 );
                entries.put( name, list );
            }
            if ( ! excludeSame || !list.contains(dump) ) {
                list.add( dump );
            }
        }
    }

    /**
     * Selects every object on page 0 whose class's loader id equals loaderId. Objects with no
     * class info or no loader reference get id -1, so passing -1 selects those.
     */
    public ObjectIdSet objectsOfLoader( long loaderId ) throws IOException {
        ObjectIdSet result = snapshot.createPage(false);
        int total = snapshot.getPage(0).size();
        long currentIndex = 0;
        for ( IntIterator i = snapshot.getPage(0).iterator(); i.hasNext(); ) {
            // Counting starts at 1, so the last object reports exactly 100.
            snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 100) / total );
            int objectIndex = i.next();
            HeapEntry entry = snapshot.getItemData(objectIndex);
            long id = -1;
            if ( entry.getInfo() != null ) {
                ClassDump loader = snapshot.getObjectMap().get(entry.getInfo());
                if ( loader != null && loader.getClassLoaderRef() != null && loader.getClassLoaderRef().getObjectId() != null ) {
                    id = loader.getClassLoaderRef().getObjectId();
                }
            }
            if ( id == loaderId ) {
                result.addRecord( entry, objectIndex );
            }
        }
        return result;
    }

    /**
     * Partitions the set by loader id, using -1 where no loader reference is found, then labels
     * each partition. A loader id of 0x1f40 whose object has class info named L becomes "L
     * (0x1f40)", and -1 becomes "Default class loader".
     */
    public ProfilingData byClassLoader( ObjectIdSet macroSet ) throws IOException {
        HeapDumpSetCollection result = new HeapDumpSetCollection();
        ObjectLookup lookup = new DefaultObjectLookup();
        int total = macroSet.size();
        long currentIndex = 0;
        for ( IntIterator it = macroSet.iterator(); it.hasNext(); ) {
            snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 100) / total );
            int objectIndex = it.next();
            HeapEntry entry = snapshot.getItemData(objectIndex);
            long loaderId = -1;
            if ( entry.getInfo() != null ) {
                ClassDump loader = snapshot.getObjectMap().get(entry.getInfo());
                if ( loader != null && loader.getClassLoaderRef() != null && loader.getClassLoaderRef().getObjectId() != null ) {
                    loaderId = loader.getClassLoaderRef().getObjectId();
                }
            }
            ObjectIdSet set = (ObjectIdSet) lookup.get( loaderId );
            if ( set == null ) {
                set = snapshot.createPage(false);
                lookup.put( loaderId, set );
            }
            set.addRecord( entry, objectIndex );
        }
        for ( LookupIterator it = lookup.iterator(); it.hasNext(); ) {
            it.next();
            String name = "Default class loader";
            if ( it.getKey() != -1 ) {
                // The loader id is cast to int and used as an item index to read the loader
                // object's class name.
                HeapEntry entry = snapshot.getItemData( (int) it.getKey() );
                if ( entry.getInfo() != null ) {
                    name = entry.getInfo().getName() + " ";
                }
                name += "(0x" + Integer.toHexString( (int) it.getKey() ) + ')';
            }
            result.addEntry( name, (ObjectIdSet) it.getValue(), it.getKey() );
        }
        // Partitions are ordered by largest instance count first.
        Collections.sort( result.getEntries(), new Comparator<HeapDumpSetEntry>() {
            @Override
            public int compare( HeapDumpSetEntry c1, HeapDumpSetEntry c2 ) {
                return c2.getData().getInstanceCount() - c1.getData().getInstanceCount();
            }
        } );
        result.setDetailText( "Class Loader" );
        return result.setGroupTitle( "Class Loader" );
    }

    /**
     * Collects the classes that match superclassName by name, superclass chain or interfaces, then
     * keeps the objects in the set whose class is among them. Class objects are checked through
     * the snapshot's class object, not the class they describe.
     */
    public ProfilingData instancesOfSubclass( ObjectIdSet macroSet, String superclassName ) throws IOException {
        Set<ClassData> classes = new HashSet<ClassData>();
        for ( ClassData cls : snapshot.getClassList().values() ) {
            if ( isSubclassOf( cls, superclassName ) ) {
                classes.add( cls );
            }
        }

        ObjectIdSet set = snapshot.createPage(false);
        int total = macroSet.size();
        long currentIndex = 0;
        for ( IntIterator i = macroSet.iterator(); i.hasNext(); ) {
            snapshot.reportProgress( ProgressStage.CREATING_DATA_SET, (++currentIndex * 100) / total );
            int ref = i.next();
            HeapEntry entry = snapshot.getItemData(ref);
            ClassData cls = entry.getInfo();
            if ( entry.getValueType() == HeapValueType.CONCRETE_CLASS ) {
                cls = snapshot.getClassObject();
            }
            if ( classes.contains( cls ) ) {
                set.addRecord( entry, ref );
            }
        }
        // An empty match returns a message collection instead of an empty data set.
        if ( set.isEmpty() ) {
            return new HeapDumpSetCollection( "No instances derived from " + superclassName + " in this set." );
        }
        else {
            return new HeapDumpSetData( set );
        }
    }

    /**
     * Recursive test that tries an exact name match first, then the superclass chain, then each
     * interface reference in the class dump's array refs, resolved through the class cache.
     */
    private boolean isSubclassOf( ClassData cls, String superclassName ) {
        if ( cls == null ) {
            return false;
        }
        if ( superclassName.equals(cls.getName()) ) {
            return true;
        }
        if ( isSubclassOf( cls.getSuperclass(), superclassName ) ) {
            return true;
        }

        ClassDump dump = snapshot.getObjectMap().get(cls);
        if ( dump != null ) {
            for ( ObjectList interfaceRef : dump.getArrayRefs() ) {
                // References back to the dump's own object id are skipped, so a class does not
                // recurse into itself.
                if ( interfaceRef.getObjectId().longValue() != dump.getObjectId() ) {
                    ClassDump interfaze = snapshot.getClassCache().get( interfaceRef.getObjectId().longValue() );
                    if ( interfaze != null ) {
                        if ( isSubclassOf( interfaze.getInfo(), superclassName ) ) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
