/*
 * Builds query requests through static factories, each of which calls one of three private
 * constructors that fill different fields: a value pair with a recorded flag, a single value with
 * an enabled flag, or an expression with a file, name and label. Fields a constructor leaves alone
 * keep their defaults, so their getters return null or false. ofArray, ofNamed and of take the
 * match type from the caller, while ofPrimitive and ofPrimitivePair fix it to PRIMITIVE_VALUE and
 * ofExpression fixes it to EXPRESSION.
 */
package com.zendeno.core.report.request;

import com.zendeno.core.recording.FilterMatchType;
import com.zendeno.core.heap.NamedReferenceClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QueryRequest extends BaseRequest {

    private FilterMatchType kind2;

    /**
     * Every constructor replaces this empty list with its argument, so items is null if a caller
     * passes null.
     */
    private List<NamedReferenceClass> items = new ArrayList<>();

    private Object value;

    private boolean recorded;

    private Object secondValue;

    private File file;

    private String label;

    private String name3;

    private boolean enabled;

    private QueryRequest(int kind, List<NamedReferenceClass> items, FilterMatchType kind2, File file, String name3,
            String label) {
        super(kind);
        this.items = items;
        this.kind2 = kind2;
        this.file = file;
        this.name3 = name3;
        this.label = label;
    }

    private QueryRequest(int kind, List<NamedReferenceClass> items, FilterMatchType kind2, boolean recorded,
            Object value, Object secondValue) {
        super(kind);
        this.items = items;
        this.kind2 = kind2;
        this.recorded = recorded;
        this.value = value;
        this.secondValue = secondValue;
    }

    private QueryRequest(int kind, List<NamedReferenceClass> items, FilterMatchType kind2, Object value,
            boolean enabled) {
        super(kind);
        this.items = items;
        this.kind2 = kind2;
        this.value = value;
        this.enabled = enabled;
    }

    /**
     * Stores the array as the value, with recorded true and no second value.
     */
    public static QueryRequest ofArray(int kind, List<NamedReferenceClass> items, FilterMatchType kind2, Object[] value) {
        return new QueryRequest(kind, items, kind2, true, value, null);
    }

    public static QueryRequest ofNamed(int kind, List<NamedReferenceClass> items, FilterMatchType kind2, String value,
            boolean enabled) {
        return new QueryRequest(kind, items, kind2, value, enabled);
    }

    /**
     * Goes through the single-value constructor with a null value and enabled false, so only the
     * kind, items and match type are set.
     */
    public static QueryRequest of(int kind, List<NamedReferenceClass> items, FilterMatchType kind2) {
        return new QueryRequest(kind, items, kind2, null, false);
    }

    /**
     * Passes the same object as both value and second value, so getValue and getSecondValue return
     * the same thing; a value of 5 gives 5 from both.
     */
    public static QueryRequest ofPrimitive(int kind, List<NamedReferenceClass> items, Object value) {
        return new QueryRequest(kind, items, FilterMatchType.PRIMITIVE_VALUE, true, value, value);
    }

    public static QueryRequest ofPrimitivePair(int kind, List<NamedReferenceClass> items, Object value,
            Object secondValue) {
        return new QueryRequest(kind, items, FilterMatchType.PRIMITIVE_VALUE, true, value, secondValue);
    }

    /**
     * The only factory that sets file, name and label; recorded, value and enabled keep their
     * defaults here.
     */
    public static QueryRequest ofExpression(int kind, List<NamedReferenceClass> items, File file, String name3,
            String label) {
        return new QueryRequest(kind, items, FilterMatchType.EXPRESSION, file, name3, label);
    }

    public List<NamedReferenceClass> getItems() {
        return items;
    }

    public FilterMatchType getKind2() {
        return kind2;
    }

    public Object getValue() {
        return value;
    }

    public Object getSecondValue() {
        return secondValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name3;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRecorded() {
        return recorded;
    }

}
