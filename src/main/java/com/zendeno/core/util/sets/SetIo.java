/*
 * Reads and writes id collections and id maps as binary streams through DataOutput and DataInput.
 * Int collections are an int count followed by one int per element. Long collections and
 * long-to-long maps start with a boolean saying whether every value is stored as a 4-byte int or
 * an 8-byte long. Each read method consumes exactly the layout of its matching write, so formats
 * must change in pairs.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lists.IdTree;
import com.zendeno.core.util.collections.primitive.LongMap;
import com.zendeno.core.util.collections.primitive.LongMapIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SetIo {

    public static void write(LongIterable longCollection, int entrySize, DataOutput dataOutputStream) throws IOException {
        write(longCollection.iterator(), longCollection.size(), entrySize, dataOutputStream);
    }

    public static void write(LongIterator iterator, int size, int entrySize, DataOutput dataOutputStream) throws IOException {
        // Only entrySize 4 selects the int form; any other value writes longs. Two values take 1 +
        // 4 + 2×4 = 13 bytes as ints or 21 as longs, and the (int) cast keeps only the low 32
        // bits.
        boolean isIntID = entrySize == 4;
        dataOutputStream.writeBoolean(isIntID);
        // The count comes from the caller, not the iterator, and the reader loops exactly that
        // many times, so the two must agree.
        dataOutputStream.writeInt(size);
        while (iterator.hasNext()) {
            long nextID = iterator.next();
            if (isIntID)
                dataOutputStream.writeInt((int) nextID);
            else
                dataOutputStream.writeLong(nextID);
        }
    }

    public static void write(IntCollection list, DataOutput dataOutputStream) throws IOException {
        write(list.iterator(), list.size(), dataOutputStream);
    }

    public static void write(IntIterator iterator, int size, DataOutput dataOutputStream) throws IOException {
        // There is no width flag here: n values always take 4 + 4n bytes.
        dataOutputStream.writeInt(size);
        while (iterator.hasNext()) {
            dataOutputStream.writeInt(iterator.next());
        }
    }

    /**
     * Appends to the given collection without clearing it first.
     */
    public static void read(IntCollection list, DataInput dataInputStream) throws IOException {
        final int size = dataInputStream.readInt();
        for (int i = 0; i < size; i++) {
            list.add(dataInputStream.readInt());
        }
    }

    public static IdTree read(DataInput dataInputStream) throws IOException {
        final int size = dataInputStream.readInt();
        IdTree idTree = new IdTree(size);
        for (int i = 0; i < size; i++) {
            idTree.add(dataInputStream.readInt());
        }
        return idTree;
    }

    public static void read(LongIterable list, DataInput dataInputStream) throws IOException {
        boolean isIntID = dataInputStream.readBoolean();
        final int size = dataInputStream.readInt();
        for (int i = 0; i < size; i++) {
            // In the int form, readInt is sign-extended to long when added.
            list.add(isIntID ? dataInputStream.readInt() : dataInputStream.readLong());
        }
    }

    public static void write(LongMap map, int bodySize, DataOutput dataOutputStream) throws IOException {
        boolean isIntID = bodySize == 4;
        dataOutputStream.writeBoolean(isIntID);
        dataOutputStream.writeInt(map.size());
        LongMapIterator iterator = map.iterator();
        while (iterator.hasNext()) {
            // next must run first to move onto an entry before key and value read it.
            iterator.next();
            long longMethod = iterator.key();
            long codeIndex = iterator.value();
            if (isIntID) {
                dataOutputStream.writeInt((int) longMethod);
                dataOutputStream.writeInt((int) codeIndex);
            } else {
                dataOutputStream.writeLong(longMethod);
                dataOutputStream.writeLong(codeIndex);
            }
        }
    }

    public static void read(LongMap map, DataInput dataInputStream) throws IOException {
        boolean isIntID = dataInputStream.readBoolean();
        final int size = dataInputStream.readInt();
        for (int i = 0; i < size; i++) {
            long longMethod = isIntID ? dataInputStream.readInt() : dataInputStream.readLong();
            // Key and value share one width flag and are read in the order write emitted them.
            long codeIndex = isIntID ? dataInputStream.readInt() : dataInputStream.readLong();
            map.put(longMethod, codeIndex);
        }
    }
}
