/*
 * Wraps a list of class summaries with the kind kept by BaseRequest; the field is final, and the
 * getter returns the same list reference it was given.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.heap.ClassSummary;

import java.util.List;

public class StackFrameRequest extends BaseRequest {

    private final List<ClassSummary> values;

    public StackFrameRequest(int kind, List<ClassSummary> values) {
        super(kind);
        this.values = values;
    }

    public List<ClassSummary> getValues() {
        return values;
    }

}
