/*
 * Holds a possibly null object id and serializes it as a pointer whose width is chosen by the
 * stream. A null id is written as -1, and read always stores the value it gets, so a null id comes
 * back as -1 rather than null.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * A reference to an object represented by its id.
 */
public class ObjectRef implements SnapshotSerializable {

	/**
	 * Needed for read, which fills the id after construction.
	 */
	public ObjectRef() {

	}

	public ObjectRef(Long objectId) {
		this.objectId = objectId;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	@Override
	public void read(DataReader input, int dumpStateId) throws IOException {
		// readPointer returns a primitive long, so after read the id is never null.
		objectId = input.readPointer();
	}

	@Override
	public void write(ProfilingDataOutput output, int dumpStateId) throws IOException {
		// Null is written as -1 so that the stream always gets a pointer of the stream's width.
		output.writePointer(objectId == null ? -1 : objectId);
	}

	public void skipId(DataReader input) throws IOException {
		// Consumes a pointer without storing it, using the same width that readPointer would read.
		input.skipBytes(input.getPointerSize());
	}

	protected Long objectId;
}
