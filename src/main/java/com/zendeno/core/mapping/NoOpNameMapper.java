/*
 * Mapper that leaves every class and member name unchanged.
 */
package com.zendeno.core.mapping;

/**
 * Mapper for snapshots without obfuscation: every name stays as it is.
 */
public class NoOpNameMapper implements NameMapper {

    @Override
    public String deobfuscate(String className) {
        return className;
    }

    @Override
    public String mapMemberName(String owner, boolean mapped, String name) {
        return name;
    }

    @Override
    public MemberDescriptor mapMemberDescriptor(String owner, boolean mapped, String name, String descriptor) {
        return new MemberDescriptor(name, descriptor);
    }

    @Override
    public boolean hasChecksum() {
        // False, so the 0 from getChecksum is not taken as identifying a mapping.
        return false;
    }

    @Override
    public long getChecksum() {
        return 0;
    }

    @Override
    public void close() {
    }
}
