/*
 * Carries a reference-relation query made of a direction, a count, an ordering mode and a list of
 * items, plus a set of entry keys built from the aggregates passed in.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.recording.Direction;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.NamedReferenceClass;
import com.zendeno.core.heap.ReferenceAggregate;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationRequest extends BaseRequest {

    private Direction kind3;

    private List<NamedReferenceClass> items;

    private int count;

    /**
     * Being a set, it drops aggregates that yield equal keys, as judged by EntryKey's equals and
     * hashCode.
     */
    private Set<EntryKey> bindings = new HashSet<>();

    private ReferenceMode order;

    public RelationRequest(int kind, Direction kind3, Collection<ReferenceAggregate> aggregates, int count,
            List<NamedReferenceClass> items, ReferenceMode order) {
        super(kind);
        this.kind3 = kind3;
        this.order = order;
        this.count = count;
        this.items = items;
        // Copies only the type, object id, extra value and index of each aggregate into a key, and
        // keeps no reference to the aggregates collection itself; a null collection throws
        // NullPointerException here.
        for (ReferenceAggregate aggregate : aggregates) {
            bindings.add(new EntryKey(aggregate.getType(), aggregate.getObjectId(), aggregate.getExtra(),
                    aggregate.getIndex()));
        }
    }

    public List<NamedReferenceClass> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public Set<EntryKey> getBindings() {
        return bindings;
    }

    public Direction getKind3() {
        return kind3;
    }

    public ReferenceMode getOrder() {
        return order;
    }

}
