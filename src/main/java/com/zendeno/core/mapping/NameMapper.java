package com.zendeno.core.mapping;

import java.io.IOException;

/**
 * Maps obfuscated class and member names of a snapshot back to their original names.
 */
public interface NameMapper {

    /**
     * The implementations here return the name unchanged when it is not mapped.
     */
    String deobfuscate(String className);

    /**
     * @param mapped true if owner is the class name as it stands in the snapshot (mapped), false if it
     *               is already the original name
     */
    String mapMemberName(String owner, boolean mapped, String name) throws IOException;

    MemberDescriptor mapMemberDescriptor(String owner, boolean mapped, String name, String descriptor) throws IOException;

    /**
     * Whether getChecksum identifies the mapping, so that a cached analysis made with another
     * mapping is not reused.
     */
    boolean hasChecksum();

    /**
     * Meaningful only when hasChecksum returns true.
     */
    long getChecksum();

    /**
     * Releases what the mapper holds. The mappers here hold nothing after construction.
     */
    void close();
}
