/*
 * Adds a mutable display name and a boolean flag to SampleBuffer; ValueEntry subclasses overwrite
 * the name on every setValue, so a name set here lasts only until the next value.
 */
package com.zendeno.core.series;

public abstract class NamedEntry extends SampleBuffer {
    private String name;
    private boolean flagged;

    public NamedEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void setFlagged(boolean flag) {
        flagged = flag;
    }

    public boolean isFlagged() {
        return flagged;

    }
}
