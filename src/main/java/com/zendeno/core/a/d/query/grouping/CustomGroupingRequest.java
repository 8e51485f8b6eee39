/*
 * Holds the parameters of a custom grouping inspection (a file, a name and a pattern), with the
 * inspection type fixed to CUSTOM_GROUPING so callers pass only the kind and these three values.
 */
package com.zendeno.core.a.d.query.grouping;

import com.zendeno.core.heap.grouping.InspectionType;

import java.io.File;

public class CustomGroupingRequest extends InspectionRequest {

    private File file;

    private String name2;

    private String pattern;

    public CustomGroupingRequest(int kind, File file, String name2, String pattern) {
        super(kind, InspectionType.CUSTOM_GROUPING);
        this.file = file;
        this.name2 = name2;
        this.pattern = pattern;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name2;
    }

    public String getPattern() {
        return pattern;
    }

}
