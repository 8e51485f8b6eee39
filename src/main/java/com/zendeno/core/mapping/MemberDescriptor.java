package com.zendeno.core.mapping;

/**
 * Name and signature of a method or field, as a NameMapper returns them.
 */
public class MemberDescriptor {
    private final String name;
    private final String signature;

    /**
     * For methods mapped by ProguardMapping, the signature is a JVM descriptor such as "(I)V".
     */
    public MemberDescriptor(String name, String signature) {
        this.name = name;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }
}
