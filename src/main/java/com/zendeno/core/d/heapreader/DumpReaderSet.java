/*
 * Builds a record reader from this package's class, field-list and array readers.
 */
package com.zendeno.core.d.heapreader;

import com.zendeno.core.decode.RecordReader;

public class DumpReaderSet extends RecordReader {
    public DumpReaderSet() {
        super(new ClassDataReader(), new FieldListReader(), new ObjectArrayReader());
    }
}
