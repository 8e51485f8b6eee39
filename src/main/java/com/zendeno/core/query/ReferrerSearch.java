/*
 * Searches breadth-first outward from a query object over references from session.getIterator,
 * incoming or outgoing per the query, and gathers results into one tree of reference chains. A
 * chain ends where the iterator reports -2, which adds the object's roots, or, when class
 * referrers are included, at a class object, which adds the class's references. buildChainResult
 * rebuilds each chain from TraversalNode parent links, checks every step has a real reference, and
 * extends the shared result root. The search ends when the queue empties or the result limit is
 * reached; running out of memory returns a response flagged true.
 */
package com.zendeno.core.query;

import com.zendeno.core.report.request.ReferenceQuery;
import com.zendeno.core.data.RecordStatusResponse;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceTreeNode;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.PriorityQueue;

public class ReferrerSearch {

    public static RecordStatusResponse findReferrers(HeapAnalysisSession session, ReferenceQuery query) throws IOException {
        try {
            ReferenceTreeNode resultRoot = new ReferenceTreeNode(new MonitorRecord());
            boolean sizeLimitReached = false;

            final boolean recursion = query.isIncludeClassReferrers();
            final boolean outgoing = query.isIncludeReferents();
            // TraversalNode orders by depth, so the queue always yields the shallowest pending
            // node first.
            PriorityQueue<TraversalNode> referenceNodes = new PriorityQueue<TraversalNode>();
            final BitSet visitedObjects = new BitSet();
            ObjectLookup classLookup = session.getAddressCache();

            // Ensures each object contributes at most one root-terminated chain.
            final VisitedSet referentVisitedObjects = new BitVisitedSet();

            referenceNodes.add(new ObjectNode(query.getObjectId().intValue(), null));

            int nResults = 0;
            while (!referenceNodes.isEmpty()) {
                // A limit of 0 means no limit.
                if (query.getLimit() != 0 && nResults >= query.getLimit()) break;
                TraversalNode referenceNode = referenceNodes.remove();
                session.flushProgress();
                int objectId = referenceNode.getObjectId();
                IntIterator refIterator = session.getIterator(objectId, outgoing, false);
                while (refIterator.hasNext()) {
                    int referrer = refIterator.next();
                    // -2 is the iterator's marker that objectId is itself a root; the chain to it
                    // is built and then extended by its root records.
                    if (referrer == -2) {
                        if (referentVisitedObjects.add(objectId)) {
                            ReferenceTreeNode newRoot = buildChainResult(resultRoot, referenceNode, session, 
                                query.isApplyFilter(), outgoing);
                            if (newRoot != null) {
                                List<MonitorRecord> links = new ArrayList<MonitorRecord>();
                                session.collectRoots(objectId, links);
                                for (MonitorRecord link : links) {
                                    newRoot.extend(link);
                                }
                                nResults++;
                                if (nResults == query.getLimit() && query.getLimit() > 0) {
                                    // This break only leaves the inner loop; the check at the top
                                    // of the outer loop then ends the search.
                                    break;
                                }
                            }
                        }
                    } else if (recursion && classLookup.get(referrer) != null) {
                        ReferenceTreeNode newRoot = buildChainResult(resultRoot, referenceNode, session, 
                            query.isApplyFilter(), outgoing);
                        // Chain not realizable, skip it
                        if (newRoot == null) {
                            continue;
                        }
                        List<MonitorRecord> links = new ArrayList<MonitorRecord>();
                        session.collectReferences(links, referrer, objectId);
                        for (MonitorRecord link : links) {
                            newRoot.extend(link);
                        }
                        visitedObjects.set(referrer);
                        nResults++;
                        if (nResults == query.getLimit() && query.getLimit() > 0) {
                            break;
                        }
                    } else if (!visitedObjects.get(referrer)) {
                        visitedObjects.set(referrer);
                        referenceNodes.add(new ObjectNode(referrer, referenceNode));
                    }
                }
            }
            RecordStatusResponse result = new RecordStatusResponse(resultRoot, sizeLimitReached);
            return result;
        } catch (OutOfMemoryError ignored) {
            ignored.printStackTrace();
            return new RecordStatusResponse(true);
        }
    }


    /**
     * Rebuilds the chain from referenceNode back to the start object through parent links; the
     * start node is last in refChain. It walks forward from the start, taking the first reference
     * from each next node to the previous one, and returns null when a step has none or when, for
     * incoming search, the link is an instance field whose field entry is marked as referent.
     * Otherwise it extends resultRoot link by link and returns the deepest node, which the caller
     * extends further.
     */
    private static ReferenceTreeNode buildChainResult(ReferenceTreeNode resultRoot, TraversalNode referenceNode, HeapAnalysisSession session, 
                                                      boolean applyFilter, boolean outgoing) 
            throws IOException 
    {
        ArrayList<TraversalNode> refChain = new ArrayList<TraversalNode>();
        while (referenceNode != null) {
            refChain.add(referenceNode);
            referenceNode = referenceNode.getParent();
        }
        List<MonitorRecord> refList = new ArrayList<MonitorRecord>();
        TraversalNode sourceNode = refChain.get(refChain.size() - 1);
        // For start S reached back to A then B, refChain is [B, A, S] and this loop asks for links
        // A to S, then B to A.
        for (int i = refChain.size() - 2; i >= 0; i--) {
            TraversalNode referentNode = refChain.get(i);
            List<MonitorRecord> links = new ArrayList<MonitorRecord>();
            session.collectReferences(links, referentNode.getObjectId(), sourceNode.getObjectId());
            if (links.size() == 0) {
                return null;
            }
            MonitorRecord link = links.get(0);
            ArrayList<Field2> staticFields = session.getClassList().get(link.getObjectId()).getAllFields();
            if (staticFields != null && !outgoing && link.getType() == ReferenceType.INSTANCE_FIELD) {
                if (staticFields.get(link.getIndex()).isReferent()) {
                    return null;
                }
            }
            refList.add(link);
            sourceNode = referentNode;
        }
        if (applyFilter) {
            // The filter may collapse linked-list nodes, so the chain added can be shorter than
            // the search path.
            refList = session.getOutgoingRefs().filterLinkedListNodes(refList);
        }
        for (MonitorRecord link : refList) {
            // extend returns the child node, so each link nests under the one before it.
            resultRoot = resultRoot.extend(link);
        }
        return resultRoot;
    }

    /**
     * Queue entry carrying a parent link for rebuilding chains; depth is 0 for the start node and
     * parent depth + 1 otherwise.
     */
    private static abstract class TraversalNode implements Comparable {
        private TraversalNode parent;
        private int depth;

        TraversalNode(TraversalNode parent) {
            this.parent = parent;
            if (parent != null) depth = parent.depth + 1;
        }

        public abstract int getObjectId();

        public int compareDepth(TraversalNode other) {
            // Smaller depth compares lower, so the shallowest node is expanded first (breadth-first).
            return depth - other.depth;
        }

        public TraversalNode getParent() {
            return parent;
        }

        @Override
        public int compareTo(Object o) {
            return compareDepth((TraversalNode) o);
        }
    }

    private static class ObjectNode extends TraversalNode {
        private int objectId;

        ObjectNode(int objectId, TraversalNode parent) {
            super(parent);
            this.objectId = objectId;
        }

        @Override
        public int getObjectId() {
            return objectId;
        }
    }
}
