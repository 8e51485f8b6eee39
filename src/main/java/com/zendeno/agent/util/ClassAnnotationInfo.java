package com.zendeno.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, for one annotation, the classes the native side reports as annotated with it. The
 * native side calls a(className, memberName) for each annotated class (the member name is empty
 * for a class annotation).
 */
public class ClassAnnotationInfo {

    /**
     * Each entry is {className, memberName}, in the order reported. Duplicates are kept.
     */
    private final List<String[]> annotated = new ArrayList<String[]>();

    public synchronized void a(String className, String memberName) {
        annotated.add(new String[] {className, memberName});
    }

    /**
     * A copy, so callers can iterate while the native side keeps adding.
     */
    public synchronized List<String[]> getAnnotated() {
        return new ArrayList<String[]>(annotated);
    }
}
