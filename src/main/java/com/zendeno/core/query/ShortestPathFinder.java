/*
 * Looks for a reference path between two objects, trying first to second, second to first and an
 * undirected search in that order, each only if the query enables it and no path was found yet.
 * searchPath runs breadth-first through a PriorityQueue of PathNodes ordered by depth, expanding
 * each node's outgoing references through a visitor and, when undirected, also the references from
 * session.getIterator as ReversePathNodes. It stops as soon as the destination is seen, and
 * buildPath turns the parent chain into a list of annotated references. Running out of memory
 * returns a response flagged true.
 */
package com.zendeno.core.query;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.report.request.PathQuery;
import com.zendeno.core.data.ClassRecordsResponse;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.AnnotatedReference;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.PriorityQueue;

public class ShortestPathFinder {
    public static ClassRecordsResponse findShortestPath(HeapAnalysisSession snapshot, PathQuery pathQuery) throws IOException {
        try {
            List<AnnotatedReference> path = null;
               
            snapshot.reportProgress(ProgressStage.SEARCHING_FIRST_TO_SECOND, 0);

            if (pathQuery.isFirstToSecond()) {
                snapshot.reportProgress(ProgressStage.SEARCHING_FIRST_TO_SECOND, -1);
                path = searchPath(snapshot, (int) pathQuery.getFirstId(), (int) pathQuery.getSecondId(), true, 
                    pathQuery.isOutgoing(), pathQuery.isIgnoreClassLoaders());
            }
            if (pathQuery.isSecondToFirst() && path == null) {
                snapshot.reportProgress(ProgressStage.SEARCHING_SECOND_TO_FIRST, -1);
                path = searchPath(snapshot, (int) pathQuery.getSecondId(), (int) pathQuery.getFirstId(), true, 
                    pathQuery.isOutgoing(), pathQuery.isIgnoreClassLoaders());
            }
            if (pathQuery.isUndirected() && path == null) {
                snapshot.reportProgress(ProgressStage.SEARCHING_UNDIRECTED, -1);
                path = searchPath(snapshot, (int) pathQuery.getFirstId(), (int) pathQuery.getSecondId(), false, 
                    pathQuery.isOutgoing(), pathQuery.isIgnoreClassLoaders());
            }
            return new ClassRecordsResponse(path);
        } catch (OutOfMemoryError ignored) {
            ignored.printStackTrace();
            return new ClassRecordsResponse(true);
        }
    }


    private static List<AnnotatedReference> searchPath(final HeapAnalysisSession session, 
            int srcId, final int destId, final boolean recursion, final boolean outgoing, 
            final boolean ignoreClassLoaders)
            throws IOException 
    {
        // PathNode orders by ascending depth, so the shallowest node is taken next (breadth-first).
        PriorityQueue<PathNode> queue = new PriorityQueue<PathNode>();
        // Marks every queued object so none is queued twice; the source itself is not marked.
        final BitSet visitedObjects = new BitSet();
        final ObjectLookup classLookup = session.getAddressCache();

        queue.add(new PathNode(srcId, null));

        // A one-element array lets the anonymous visitor report a hit back to this loop; it is
        // reset for each dequeued node.
        final boolean[] foundTarget = new boolean[1];
        while (!queue.isEmpty()) {
            final PathNode currentNode = queue.remove();
            session.flushProgress();

            int currentId = currentNode.nodeId;

            foundTarget[0] = false;

            session.visitOutgoing(currentId, new ReferenceVisitor() {
                @Override
                public boolean accept(HeapEntry entry) throws IOException {
                    // With class loaders ignored, a class entry with a ClassDump has its data
                    // values enqueued here, limited to object-typed static fields when a field
                    // list exists, and accept returns false for it; every other entry returns
                    // true.
                    if (ignoreClassLoaders && entry.getValueType() == HeapValueType.CONCRETE_CLASS) {
                        ClassDump classDump = (ClassDump) classLookup.get(entry.getId());
                        if (classDump != null) {
                            final ArrayList refs = classDump.getData();
                            final ArrayList<Field2> staticFields = entry.getInfo().getStaticFields();
                            if (staticFields == null) {
                                for (int i = 0; i < refs.size(); i++) {
                                    if (tryEnqueue(((Long) refs.get(i)).intValue())) return false;
                                }
                            } else {
                                for (int i = 0; i < staticFields.size(); i++) {
                                    if (!staticFields.get(i).isObjectType()) continue;
                                    if (tryEnqueue(((Long) refs.get(i)).intValue())) return false;
                                }
                            }
                            return false;
                        }
                    }
                    return true;
                }


                @Override
                public boolean visit(int source, int rsIndex, boolean isWeak) throws IOException {
                    // For incoming search, weak references are skipped.
                    if (!outgoing && isWeak) return true;
                    if (tryEnqueue(source)) return false;
                    return true;
                }


                private boolean tryEnqueue(int referenceId) {
                    // -1 is ignored and never compared with destId or queued.
                    if (referenceId == -1) return false;
                    if (referenceId == destId) {
                        foundTarget[0] = true;
                        return true;
                    }
                    // With class loaders ignored, class objects are not queued, so paths never
                    // pass through them.
                    if ((!ignoreClassLoaders || classLookup.get(referenceId) == null) && !visitedObjects.get(referenceId)) {
                        visitedObjects.set(referenceId);
                        PathNode newNode = new PathNode(referenceId, currentNode);
                        queue.add(newNode);
                    }
                    return false;
                }
            });
            // The destination gets a PathNode whose parent is the current node, so buildPath
            // starts from it.
            if (foundTarget[0]) return buildPath(session, new PathNode(destId, currentNode));

            // Only the undirected search also follows the iterator's references, which are queued
            // as ReversePathNodes.
            if (!recursion) {
                if (!ignoreClassLoaders || classLookup.get(currentId) == null) {
                    IntIterator refIterator = session.getIterator(currentId, outgoing, false);
                    while (refIterator.hasNext()) {
                        int referenceId = refIterator.next();
                        if (referenceId == destId) {
                            return buildPath(session, new ReversePathNode(destId, currentNode));
                        } else if (referenceId == -2 || visitedObjects.get(referenceId)) {
                            continue;
                        }

                        boolean foundReference = false;
                        ClassDump classDump = (ClassDump) classLookup.get(referenceId);
                        // Any non-class object is accepted; a class object is accepted only if one
                        // of its data values, object-typed static fields when known, equals
                        // currentId.
                        if (classDump == null) {
                            // Not a class object
                            foundReference = true;
                        } else {
                            ArrayList refs = classDump.getData();
                            ArrayList<Field2> staticFields = classDump.getInfo().getStaticFields();
                            if (staticFields == null) {
                                for (int i = 0; !foundReference && i < refs.size(); i++) {
                                    if (((Long) refs.get(i)).intValue() == currentId) foundReference = true;
                                }
                            } else {
                                for (int i = 0; !foundReference && i < staticFields.size(); i++) {
                                    if (!staticFields.get(i).isObjectType()) continue;
                                    if (((Long) refs.get(i)).intValue() == currentId) foundReference = true;
                                }
                            }
                        }

                        if (foundReference) {
                            visitedObjects.set(referenceId);
                            queue.add(new ReversePathNode(referenceId, currentNode));
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Walks from the destination back to the source, so the list runs destination first. For a
     * ReversePathNode the reference goes from the node to its parent, so the collectReferences
     * arguments are swapped and the parent is the target object. Only the first link of each step
     * is used, and the link's source becomes the next target, which avoids another lookup when its
     * id matches.
     */
    private static List<AnnotatedReference> buildPath(HeapAnalysisSession snapshot, PathNode destNode) throws IOException {
        List<AnnotatedReference> path = new ArrayList<AnnotatedReference>();

        PathNode srcNode = destNode;
        PathNode parent = srcNode.parent;
        HeapItem toItem = null;
        while (parent != null) {
            List<MonitorRecord> links = new ArrayList<MonitorRecord>();
            if (srcNode instanceof ReversePathNode) {
                snapshot.collectReferences(links, srcNode.nodeId, parent.nodeId);
                if (toItem == null || (int) toItem.getObjectId() != parent.nodeId) toItem = snapshot.getObjectAtIndex(parent.nodeId, false);
            } else {
                snapshot.collectReferences(links, parent.nodeId, srcNode.nodeId);
                if (toItem == null || (int) toItem.getObjectId() != srcNode.nodeId) toItem = snapshot.getObjectAtIndex(srcNode.nodeId, false);
            }

            MonitorRecord link = links.get(0);
            path.add(new AnnotatedReference(link, toItem));

            toItem = link.getSource();

            srcNode = parent;
            parent = parent.parent;
        }

        return path;
    }


    /**
     * Queue entry with a parent link; depth is 0 for the source and parent depth + 1 otherwise.
     */
    private static class PathNode implements Comparable {
        private PathNode parent;
        private int depth;
        private int nodeId;


        PathNode(int nodeId, PathNode parent) {
            this.nodeId = nodeId;
            this.parent = parent;
            if (parent != null) depth = parent.depth + 1;
        }


        public int compareDepth(PathNode other) {
            // Smaller depth compares lower, so PriorityQueue returns the shallowest node first.
            return depth - other.depth;
        }

        @Override
        public int compareTo(Object o) {
            return compareDepth((PathNode) o);
        }
    }

    /**
     * Marks a node reached against the reference direction through getIterator, so buildPath swaps
     * source and target when collecting its link.
     */
    private static class ReversePathNode extends PathNode {
        ReversePathNode(int nodeId, PathNode parent) {
            super(nodeId, parent);
        }
    }
}
