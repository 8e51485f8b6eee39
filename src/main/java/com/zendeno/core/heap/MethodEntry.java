/*
 * Describes one method by id, name, signature and declaring class, and serves as a
 * MethodDescriptor. There are two ways to read an entry. The snapshot read keeps only the class id
 * in transient classId, and owner stays null until resolveOwner looks it up. The DataInput read
 * resolves owner at once through the given lookup. write(DataOutput) puts the owner's address
 * where read(DataInput) expects the class key, and equality and hashing use the id alone.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.agent.io.SnapshotSerializable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.lookup.ObjectLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MethodEntry implements SnapshotSerializable,
		MethodDescriptor {

	/**
	 * Shared instance made with the no-argument constructor, so its id, name, signature and owner
	 * are all null.
	 */
	public static final MethodEntry EMPTY = new MethodEntry();

	private Long id;

	private ClassData owner;

	private String name;

	private String signature;

	/**
	 * Set only by the snapshot read and used only by resolveOwner; transient, so it is not part of
	 * Java serialization.
	 */
	private transient long classId;

	public MethodEntry() {
	}

	public MethodEntry(String name) {
		this.name = name;
	}

	public MethodEntry(Long id, String name, String signature,
			ClassData owner) {
		this.id = id;
		this.name = name;
		this.signature = signature;
		this.owner = owner;
	}

	public Long getId() {
		return id;
	}

	public String getMethodName() {
		return name;
	}

	public String getMethodSignature() {
		return signature;
	}

	/**
	 * Two entries with the same id are equal even if their names or signatures differ, which
	 * matches hashCode using only the id.
	 */
	@Override
	public boolean equals(Object object) {
		return object != null
				&& object instanceof MethodEntry ? ((MethodEntry) object)
				.getId().equals(id) : false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public ClassDescriptor getDeclaringClass() {
		return getOwner();
	}

	/**
	 * Puts the owner's description and a dot in front when there is an owner, then the name, then
	 * the signature turned into readable form by SignatureParser inside parentheses. With no
	 * owner, the text starts at the method name.
	 */
	public String getDescription() {
		String className = "";
		if (owner != null) {
			className = owner.getDescription() + ".";
		}
		return className + name + "("
				+ SignatureParser.getVerbose(signature) + ")";
	}

	@Override
	public String toString() {
		return name;
	}

    @Override
    public void write(ProfilingDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The name and signature are interned, so entries with the same strings share one String
     * instance.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        id = in.readId();
        classId = in.readId();
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
    }

	public ClassData getOwner() {
		return owner;
	}

	public void setOwner(ClassData owner) {
		this.owner = owner;
	}

	/**
	 * Call this after the snapshot read. Until then owner is null, and getDeclaringClass and
	 * getDescription show no class.
	 */
	public void resolveOwner(ObjectLookup<ClassData> resolver) {
		owner = resolver.get(classId);
	}

    /**
     * Writes id, owner address, name and signature, the order that read(DataInput) expects. A null
     * id or owner fails here while the values are unboxed or dereferenced.
     */
    public void write(DataOutput output) throws IOException {
        output.writeLong(id);
        output.writeLong(owner.getAddress());
        output.writeUTF(name);
        output.writeUTF(signature);
    }

    /**
     * Fills this entry in place and returns it, so a new MethodEntry can be created and read in
     * one expression.
     */
    public MethodEntry read(DataInput input, ObjectLookup<ClassData> classResolver)
		throws IOException {
        id = input.readLong();
        owner = classResolver.get(input.readLong());
        name = input.readUTF().intern();
        signature = input.readUTF().intern();
        return this;
    }

}
