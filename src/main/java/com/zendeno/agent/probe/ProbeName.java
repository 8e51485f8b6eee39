/*
 * Pairs a numeric probe id with a description and writes both to a data stream; the enabled flag
 * stays local.
 */
package com.zendeno.agent.probe;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public final class ProbeName implements Serializable {
    /**
     * Can be overridden with the zendeno.maximumDescriptionSize system property.
     */
    public static final int maximumDescriptionSize = Integer.getInteger("zendeno.maximumDescriptionSize", 10000);

    private int id;
    private String description;

    // do not send over the wire
    private boolean enabled;

    public ProbeName(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Equality and hash use only the id. Two names with the same id but different descriptions are
     * therefore equal and collide as map keys.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeName probeName = (ProbeName) o;

        if (id != probeName.id) return false;

        return true;
    }

    public int hashCode() {
        return id;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(id);
        writeString(dataOutputStream, description);
    }

    /**
     * A null string is written as the literal "<null>", and longer strings are cut to
     * maximumDescriptionSize characters. With the default, a 12000-character description is
     * written as its first 10000 characters.
     */
    public static void writeString(DataOutputStream dataOutputStream, String s) throws IOException {
        if (s == null) {
            dataOutputStream.writeUTF("<null>");
        } else if (s.length() > maximumDescriptionSize) {
            dataOutputStream.writeUTF(s.substring(0, maximumDescriptionSize));
        } else {
            dataOutputStream.writeUTF(s);
        }
    }

    public String toString() {
        return description;
    }
}
