/*
 * Value key for a method, mapping configured methods to their triggers. equals and hashCode
 * compare all three fields, with two nulls counting as equal, so a null signature is its own key
 * and does not by itself match concrete signatures.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * Identifies a method by class name, method name and signature. A null signature stands for all
 * signatures of the method.
 */
public class MethodIdentifier {

    private String className;
    private String methodName;
    private String methodSignature;

    /**
     * Empty instance to be filled by init. init makes the object mutable, so an instance used as a
     * hash key must not be changed afterwards.
     */
    public MethodIdentifier() {
    }

    /**
     * Reads the "className", "methodName" and "methodSignature" attributes of a method element.
     */
    public MethodIdentifier(XMLElement methodElement) {
        // An absent and an empty methodSignature both become null, the all-signatures form.
        String signature = methodElement.getStringAttribute("methodSignature", "");
        init(methodElement.getStringAttribute("className"), methodElement.getStringAttribute("methodName"),
                signature.length() == 0 ? null : signature);
    }

    public void init(String className, String methodName, String methodSignature) {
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
        if (!(o instanceof MethodIdentifier)) return false;
        MethodIdentifier that = (MethodIdentifier) o;
        return equal(className, that.className) && equal(methodName, that.methodName)
                && equal(methodSignature, that.methodSignature);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Combines the three hashes as 31*(31*c+m)+s, with 0 for a null field, which matches equals.
     */
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
        return result;
    }

    public String toString() {
        return className + "." + methodName + (methodSignature != null ? methodSignature : "");
    }
}
