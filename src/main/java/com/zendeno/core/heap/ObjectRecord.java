/*
 * Holds one heap object as an id, a class id and a size. A snapshot fills it through read and a
 * plain stream through readFrom, and writeTo writes it back out; write is unsupported.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.agent.util.collections.LongLongMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ObjectRecord implements SnapshotSerializable {

    private long objectId;

    private long classId;

    private long size;

    @Override
    public void read(DataReader dataInputStream, int version) throws IOException {
        objectId = dataInputStream.readId();
        classId = dataInputStream.readId();
        size = dataInputStream.readLong();
    }

    public long getObjectId() {
        return objectId;
    }

    public long getClassId() {
        return classId;
    }

    /**
     * The sign of size doubles as a flag: a stored size of -64 makes isNegated true and getSize
     * return 64.
     */
    public boolean isNegated() {
        return size < 0;
    }

    public long getSize() {
        return size < 0 ? -size : size;
    }

    @Override
    public void write(ProfilingDataOutput dataOutputStream, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null stream returns at once and leaves all fields as they were. The two ids are translated
     * through the map, while size is taken as read, sign included.
     */
    public void readFrom(DataInput dataInputStream, LongLongMap mapForJMX, int version) throws IOException {
        if (dataInputStream == null)
            return;
        objectId = mapForJMX.get(dataInputStream.readLong());
        classId = mapForJMX.get(dataInputStream.readLong());
        size = dataInputStream.readLong();
    }

    /**
     * Writes the three longs in the order readFrom reads them, keeping the stored sign of size.
     */
    public void writeTo(DataOutput dataOutputStream) throws IOException {
        dataOutputStream.writeLong(objectId);
        dataOutputStream.writeLong(classId);
        dataOutputStream.writeLong(size);
    }

}
