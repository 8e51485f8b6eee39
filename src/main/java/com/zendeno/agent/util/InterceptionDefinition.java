/*
 * Describes one method to intercept. InterceptionMethod supplies its class, name and signature,
 * and this class adds an access-flag word, the parameter indices to capture on entry and exit, an
 * interceptor id, an instrumentation target, linked methods, an owner and a source name. The is
 * and has predicates test bits of the flag word, and the fluent setters return this so that a
 * definition can be built in one chained expression. Equality and hashing look only at the
 * inherited fields, the flags and the entry indices, so definitions that differ only in exit
 * indices, interceptor id, owner or target still compare equal.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.context.InstrumentationTarget;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Arrays;
import java.util.Set;

public class InterceptionDefinition extends InterceptionMethod {
    /**
     * Shared zero-length default for both index arrays. It is distinct from the null set by
     * withoutEnterParameters, which equals, hashCode and toString treat differently.
     */
    private static final int[] EMPTY = new int[0];

    /**
     * These bit values match the JVM class-file access_flags bits of the same names, so flags read
     * from bytecode can be tested directly.
     */
    public static final int PRIVATE = 0x0002;
    public static final int PROTECTED = 0x0004;
    public static final int FINAL = 0x0010;
    public static final int SYNCHRONIZED = 0x0020;
    public static final int BRIDGE = 0x0040;
    public static final int NATIVE = 0x0100;
    public static final int INTERFACE = 0x0200;
    public static final int ABSTRACT = 0x0400;
    public static final int STRICT = 0x0800;
    public static final int SYNTHETIC = 0x1000;
    public static final int STRICT_SYNTHETIC = STRICT | SYNTHETIC;
    public static final int ABSTRACT_SYNTHETIC = ABSTRACT | SYNTHETIC;
    public static final int ANNOTATION = 0x2000;
    public static final int ENUM = 0x4000;
    /**
     * Lies above the 16-bit class-file access flag range, so it never collides with a JVM-defined
     * bit.
     */
    public static final int CUSTOM_FLAG = 0x10000;

    private int flags;
    private int[] enterParameterIndices = EMPTY;
    private int[] exitParameterIndices = EMPTY;
    /**
     * Stays Integer.MAX_VALUE until setInterceptorId is called.
     */
    private int interceptorId = Integer.MAX_VALUE;
    private InstrumentationTarget instrumentationTarget;
    private Set<InterceptionMethod> linkedMethods;
    private String owner;
    private String sourceName;

    public InterceptionDefinition(String className, String methodName, String methodSignature, int flags) {
        super(className, methodName, methodSignature);
        this.flags = flags;
    }

    public InterceptionDefinition(String methodName, String methodSignature, int flags) {
        this(null, methodName, methodSignature, flags);
    }

    /**
     * Copies only the class name, method name, signature, flags and owner. The parameter indices
     * fall back to the empty defaults, and the interceptor id, target, linked methods and source
     * name are not carried over.
     */
    public InterceptionDefinition(InterceptionDefinition idef) {
        this(idef.getClassName(), idef.getMethodName(), idef.getMethodSignature(), idef.getFlags());
        setOwner(idef.getOwner());
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int[] getExitParameterIndices() {
        return exitParameterIndices;
    }

    /**
     * Stores null rather than the empty array, so the result is neither equal to nor hashed like
     * an otherwise identical definition that keeps the default.
     */
    public InterceptionDefinition withoutEnterParameters() {
        enterParameterIndices = null;
        return this;
    }

    public InterceptionDefinition setExitParameterIndices(int... exitParameterIndices) {
        this.exitParameterIndices = exitParameterIndices;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public InterceptionDefinition setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isNotAnnotation() {
        return (getFlags() & ANNOTATION) == 0;
    }

    public boolean isNotAbstract() {
        return (getFlags() & ABSTRACT) == 0;
    }

    public boolean isNotStrict() {
        return (getFlags() & STRICT) == 0;
    }

    public boolean isNotSynthetic() {
        return (getFlags() & SYNTHETIC) == 0;
    }

    public boolean isEnum() {
        return (getFlags() & ENUM) > 0;
    }

    public boolean hasCustomFlag() {
        return (getFlags() & CUSTOM_FLAG) > 0;
    }

    public int[] getEnterParameterIndices() {
        return enterParameterIndices;
    }

    /**
     * The varargs array is stored as given, so later writes to a caller-supplied array show
     * through here.
     */
    public InterceptionDefinition setEnterParameterIndices(int... enterParameterIndices) {
        this.enterParameterIndices = enterParameterIndices;
        return this;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public void setInterceptorId(int interceptorId) {
        this.interceptorId = interceptorId;
    }

    public InstrumentationTarget getInstrumentationTarget() {
        return instrumentationTarget;
    }

    public void setInstrumentationTarget(InstrumentationTarget instrumentationTarget) {
        this.instrumentationTarget = instrumentationTarget;
    }

    public Set<InterceptionMethod> getLinkedMethods() {
        return linkedMethods;
    }

    public void setLinkedMethods(Set<InterceptionMethod> linkedMethods) {
        this.linkedMethods = linkedMethods;
    }

    public boolean isSynchronized() {
        return (getFlags() & SYNCHRONIZED) > 0;
    }

    public boolean isNative() {
        return (getFlags() & NATIVE) > 0;
    }

    /**
     * True when any of FINAL, SYNCHRONIZED, BRIDGE or INTERFACE is set. For flags PRIVATE|FINAL
     * (0x0012), 0x0012 & 0x0270 is 0x0010, so the result is true.
     */
    public boolean isSpecialModifier() {
        return (getFlags() & (FINAL | SYNCHRONIZED | BRIDGE | INTERFACE)) > 0;
    }

    public boolean hasNameAndSignature() {
        return getMethodName() != null && getMethodName().length() > 0
                && getMethodSignature() != null && getMethodSignature().length() > 0;
    }

    /**
     * True only when FINAL is set and the method name is null or empty; a named final method gives
     * false.
     */
    public boolean isUnnamedFinal() {
        return (getFlags() & FINAL) > 0
                && (getMethodName() == null || getMethodName().length() == 0);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InterceptionDefinition that = (InterceptionDefinition) o;

        // Exit indices, interceptor id, owner, target, linked methods and source name take no part
        // here, matching the fields hashCode uses.
        if (flags != that.flags) return false;
        if (!Arrays.equals(enterParameterIndices, that.enterParameterIndices)) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + flags;
        result = 31 * result + Arrays.hashCode(enterParameterIndices);
        return result;
    }

    public String toString() {
        return "InterceptionDefinition{" +
                "flags=" + flags +
                ", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
                ", interceptorId=" + interceptorId +
                ", instrumentationTarget=" + instrumentationTarget +
                "} " + super.toString();
    }

    /**
     * Writes the inherited methodSignature field directly, replacing the value given at
     * construction.
     */
    public void setMethodSignature(String methodSignature) {
        this.methodSignature = methodSignature;
    }
}
