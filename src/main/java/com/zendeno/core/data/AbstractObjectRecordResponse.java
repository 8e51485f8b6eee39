/*
 * Base for results that hold a list of ReferenceAggregate records built in memory rather than read
 * from a stream. readFrom always throws UnsupportedOperationException, and the result reports
 * itself as neither streamable nor compound.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap.ReferenceAggregate;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractObjectRecordResponse extends ProfilingData {
    private ArrayList<ReferenceAggregate> records;

    protected AbstractObjectRecordResponse(ArrayList<ReferenceAggregate> arrayList) {
        this.records = arrayList;
    }

    /**
     * The error form leaves records null, while the no-argument form starts with an empty list.
     */
    protected AbstractObjectRecordResponse(Throwable th) {
        super(th);
    }

    public AbstractObjectRecordResponse() {
        this.records = new ArrayList<>();
    }

    public ArrayList<ReferenceAggregate> getRecords() {
        return this.records;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
