/*
 * Extends the call tree node so that each node also carries probe payloads and call site ids.
 * Overriding createData and createChild makes every item and child built during reading
 * payload-aware, and the casts in getPayloadIterator and getPayloadCount rely on that. The item
 * keeps its extra data in a PayloadData created only when something is read, merged or set.
 * readFrom fills it from four flag-terminated sections. merge folds another item's call sites and
 * payloads into this one, keyed by description and type.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.AgentConnection;
import com.zendeno.core.memory.LongBox;
import com.zendeno.core.util.collections.lists.IdCollection;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayloadTreeNode extends CallTreeNode {
    @Override
    protected CallTreeNodeItem createData() {
        return new PayloadTreeNodeData(this);
    }

    @Override
    protected CallTreeNode createChild() {
        return new PayloadTreeNode();
    }

    @Override
    public Iterator<Payload> getPayloadIterator() {
        // getPayloads never returns null, so an item without data takes the shared empty iterator.
        final List payloads = ((PayloadTreeNodeData) getData()).getPayloads();
        if (payloads.size() == 0) {
            return EMPTY_PAYLOADS;
        }
        else {
            final Iterator payloadIterator = payloads.iterator();
            // The wrapper only adds the cast to Payload, and remove deletes from the item's own
            // payload list.
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return payloadIterator.hasNext();
                }

                public Payload nextPayload() {
                    return (Payload) payloadIterator.next();
                }

                @Override
                public void remove() {
                    payloadIterator.remove();
                }

                @Override
                public Object next() {
                    return nextPayload();
                }
            };
        }
    }

    @Override
    public int getPayloadCount() {
        return ((PayloadTreeNodeData) getData()).getPayloads().size();
    }

    public static class PayloadTreeNodeData extends CallTreeNodeItem {
        /**
         * Null until a call site or payload is read, merged or set, and either list inside it may
         * still be null.
         */
        private PayloadData data;

        public PayloadTreeNodeData(CallTreeNode node) {
            super(node);
        }

        @Override
        public List<ProbeEventData> getPayloads() {
            // Payloads fall back to an empty list, while getCallSites below returns null when
            // absent, so callers must test call sites for null.
            List payloads = data == null ? null : data.payloads;
            return payloads == null ? Collections.<ProbeEventData>emptyList() : payloads;
        }

        @Override
        public IdCollection getCallSites() {
            return data == null ? null : data.callSites;
        }

        protected void setData(PayloadData data) {
            this.data = data;
        }

        /**
         * Caps each payload type's summed time at the item's getValue. Times are summed per type
         * for the given selector, and any type whose sum exceeds the value has multiplyTime
         * applied to every payload of that type with value divided by sum. For example, value 100
         * and two payloads of one type taking 80 and 120 sum to 200, so both get a scale of 0.5.
         * Types already within the value are left alone.
         */
        public void scaleTimes(int timeSelector) {
            final List<ProbeEventData> elements = getPayloads();

            if (elements != null && elements.size() > 0) {
                // group all elements for a given type and place the merged time in this map
                IntMap typeToTimeMap = new HashIntMap();

                // sum up the times per type
                for (ProbeEventData eventData : elements) {
                    LongBox sum = (LongBox) typeToTimeMap.get(eventData.getType());
                    if (sum == null) {
                        sum = new LongBox(0);
                        typeToTimeMap.put(eventData.getType(), sum);
                    }

                    sum.value += eventData.getTime(timeSelector);
                }

                // check if any of the merged times is larger than the total time
                final IntMapIterator iter = typeToTimeMap.entries();
                while (iter.hasNext()) {
                    iter.advance();
                    if (((LongBox) iter.value()).value > getValue()) {
                        final double scale = (double) getValue() / ((LongBox) iter.value()).value;

                        // scale all times for the given element type
                        for (ProbeEventData eventData : elements) {
                            if (eventData.getType() == iter.key()) {
                                eventData.multiplyTime(scale);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void readFrom(DataReader dataReader, AgentConnection connection) throws IOException {
            super.readFrom(dataReader, connection);

            while (dataReader.readBoolean()) {
                if (data == null) {
                    data = new PayloadData();
                    data.callSites = new IdTree();
                }

                data.callSites.add(dataReader.readInt());
            }

            while (dataReader.readBoolean()) {
                ProbeEventData payload = new ProbeEventData();
                payload.readFrom(dataReader, connection, Integer.MAX_VALUE);

                if (data == null) {
                    data = new PayloadData();
                }

                if (data.payloads == null) {
                    data.payloads = new ArrayList<ProbeEventData>();
                }

                data.payloads.add(payload);
            }

            while (dataReader.readBoolean()) {
                ProbeEventData payload = new ProbeEventData();
                payload.readFrom(dataReader, connection, Integer.MAX_VALUE);
                // Deferred payloads go into the same list as the others and differ only by this
                // mark.
                payload.setDeferred();

                if (data == null) {
                    data = new PayloadData();
                }

                if (data.payloads == null) {
                    data.payloads = new ArrayList<ProbeEventData>();
                }

                data.payloads.add(payload);
            }

            // Each description is applied to the connection's probe name for that type, so this
            // section needs a non-null connection whenever it has entries.
            while (dataReader.readBoolean()) {
                int type = dataReader.readInt();
                String description = dataReader.readUTF();
                connection.getProbeName(type).setDescription(description);
            }
        }

        @Override
        public String toString() {
            // Appends the call site ids and then one indented line per payload after the base
            // description.
            StringBuilder result = new StringBuilder(super.toString());

            if (getCallSites() != null && getCallSites().size() > 0) {
                result.append("\n   call sites:");
                for (int i=0; i<getCallSites().size(); i++) {
                    result.append(" ").append(getCallSites().get(i));
                }
            }

            if (getPayloads().size() > 0) {
                result.append("\n   payload:");
                for (ProbeEventData element : getPayloads()) {
                    result.append("\n");
                    result.append("      ");
                    result.append(element);
                }
            }

            return result.toString();
        }

        /**
         * Serializable holder whose two public lists are filled independently.
         */
        public static class PayloadData implements Serializable {
            public List<ProbeEventData> payloads;
            public IdCollection callSites;
        }

        /**
         * Merges the call sites and payloads of the given item into this one.
         *
         * @param rhs The right hand side operand.
         */
        @Override
        public void merge(CallTreeNodeItem rhs) {
            super.merge(rhs);

            if (rhs instanceof PayloadTreeNodeData) {
                PayloadTreeNodeData other = (PayloadTreeNodeData) rhs;
                mergeCallSites(other);

                // Builds a sorted map of this item's payloads, folds each of the other item's
                // payloads into the entry with the same description and type, then replaces the
                // payload list with the map's values. The result is sorted and holds one payload
                // per key.
                if (other.getPayloads().size() > 0) {
                    TreeMap map = sortedPayloadMap();

                    for (ProbeEventData payload : other.getPayloads()) {
                        // Payloads from the other item are never stored themselves: a missing key
                        // gets a fresh ProbeEventData, which then absorbs the incoming one.
                        getOrCreate(map, payload).merge(payload);
                    }

                    setPayloads(new ArrayList(map.values()));
                }
            }
        }

        private static ProbeEventData getOrCreate(Map<ProbeEventData, ProbeEventData> map, ProbeEventData key) {
            ProbeEventData element = map.get(key);
            if (element == null) {
                // A new entry keeps only the type and descriptor. Its accumulated values come from
                // the add calls of the caller.
                element = new ProbeEventData(key.getType(), key.getDescriptor());
                map.put(element, element);
            }
            return element;
        }

        private TreeMap<ProbeEventData, ProbeEventData> sortedPayloadMap() {
            // Orders by description, then by type. The map looks keys up through this comparator,
            // so two payloads with equal description and type count as one key.
            TreeMap result = new TreeMap(new Comparator() {
                public int comparePayloads(ProbeEventData left, ProbeEventData right) {
                    int result = left.getDescription().compareTo(right.getDescription());
                    return result != 0 ? result : left.getType() - right.getType();
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return comparePayloads((ProbeEventData) o1, (ProbeEventData) o2);
                }
            });

            for (ProbeEventData payload : getPayloads()) {
                // The first payload of a key is kept as it is; later ones with the same key add
                // into it.
                ProbeEventData existing = (ProbeEventData) result.get(payload);
                if (existing == null) {
                    result.put(payload, payload);
                } else {
                    existing.merge(payload);
                }
            }

            return result;
        }

        /**
         * Adds the other item's call site ids, creating the holder and an IdTree on first use; a
         * null source changes nothing.
         */
        private void mergeCallSites(PayloadTreeNodeData that) {
            if (that.getCallSites() != null) {
                if (data == null) {
                    data = new PayloadData();
                }
                if (data.callSites == null) {
                    data.callSites = new IdTree();
                }

                data.callSites.addAll(that.getCallSites());
            }
        }

        /**
         * Stores the given list itself, creating the holder if needed, so later changes to that
         * list show through getPayloads.
         */
        public void setPayloads(List<ProbeEventData> payloads) {
            if (data == null) {
                data = new PayloadData();
            }
            data.payloads = payloads;
        }
    }
}
