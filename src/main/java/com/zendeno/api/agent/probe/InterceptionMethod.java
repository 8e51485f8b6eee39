/*
 * Identifies one method by class name, method name and signature, and gives it value semantics so
 * instances can be compared and used as hash keys. equals and hashCode both use all three fields
 * and accept null in any of them. The fields are protected and not final, so a subclass can change
 * them; changing one while the object sits in a hash-based collection changes its hash code.
 */
package com.zendeno.api.agent.probe;

/**
 * A method to intercept, given by class name, method name and signature. The field names are looked
 * up reflectively by the agent.
 */
public class InterceptionMethod {

    protected String className;
    protected String methodName;
    protected String methodSignature;

    public InterceptionMethod(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass instead of instanceof means a subclass instance never equals a plain
        // InterceptionMethod, even when all three fields match.
        if (o == null || getClass() != o.getClass()) return false;

        InterceptionMethod that = (InterceptionMethod) o;

        // Each check counts two nulls as equal and null against a non-null string as unequal.
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
        if (methodSignature != null ? !methodSignature.equals(that.methodSignature) : that.methodSignature != null) return false;
        return true;
    }

    public int hashCode() {
        // Combines the three hashes with multiplier 31, and a null field adds 0; with all three
        // fields null the result is 0.
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "InterceptionMethod{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodSignature='" + methodSignature + '\'' +
                '}';
    }
}
