package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;

import java.io.IOException;

/**
 * An object id together with a short tag.
 */
public class TaggedRef implements SnapshotSerializable {
	public TaggedRef() {}

	/**
	 * @param id  object id, must not be <code>null</code>
	 * @param tag tag value
	 */
	public TaggedRef(Long id, short tag) {
		// A null id is rejected because equals, hashCode and write would fail on it.
		if (id == null)
			throw new IllegalArgumentException("id must not be null");
		this.objectId = id;
		this.tag = tag;
	}

	public Long getObjectId() {
		return objectId;
	}

	public short getTag() {
		return tag;
	}

	@Override
	public void read(DataReader input, int dumpStateId) throws IOException {
		objectId = input.readPointer();
		// Wire format is the pointer followed by a 16-bit tag; write writes the same order.
		tag = input.readShort();
	}

	@Override
	public void write(ProfilingDataOutput output, int dumpStateId) throws IOException {
		output.writePointer(objectId);
		output.writeShort(tag);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return objectId + ", " + tag;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final TaggedRef taggedRef = (TaggedRef) o;

		if (tag != taggedRef.tag)
			return false;
		// Only items built with the no-argument constructor and not yet read can have a null id,
		// and this line throws for them.
		if (!objectId.equals(taggedRef.objectId))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = objectId.hashCode();
		// Standard 31-multiplier combination of the id hash and the tag.
		result = 31 * result + tag;
		return result;
	}

	private Long objectId;
	private short tag;

}
