/*
 * Enumerates the granularities at which recording is aggregated, each with a numeric id, a display
 * label, a lookup key and a type name; fromKey and fromLabel map stored text back to a constant.
 */
package com.zendeno.core.recording;

public enum RecordingSettings implements Labeled {
    METHOD(0, "Methods ", "method", "method"),
    CLASS(1, "Classes ", "class", "class"),
    PACKAGE(2, "Packages ", "package", "package"),
    J2EE_COMPONENTS(3, "Java EE Components ", "component", "JEE component");

    /**
     * Leaves out METHOD; getDefaults returns this same array instance to every caller, so changes
     * to it are seen by all later callers.
     */
    private static final RecordingSettings[] defaults = {CLASS, PACKAGE, J2EE_COMPONENTS};

    public static RecordingSettings[] getDefaults() {
        return defaults;
    }

    /**
     * A null key gives METHOD, and a key that matches no constant gives null; fromKey("package")
     * returns PACKAGE.
     */
    public static RecordingSettings fromKey(String key) {
        if (key == null) return METHOD;
        RecordingSettings[] allSettings = RecordingSettings.values();
        int count = allSettings.length;
        int index = 0;
        while (index < count) {
            RecordingSettings r = allSettings[index];
            if (r.getKey().equals(key)) {
                return r;
            }
            ++index;
        }
        return null;
    }

    public static RecordingSettings fromLabel(String label) {
        if (label == null) return METHOD;
        RecordingSettings[] allSettings = RecordingSettings.values();
        int count = allSettings.length;
        int index = 0;
        while (index < count) {
            RecordingSettings r = allSettings[index];
            // Stored labels end with a space and are trimmed before comparison, but the argument
            // is not, so "Classes" matches CLASS and "Classes " does not.
            if (r.getLabel().trim().equals(label)) {
                return r;
            }
            ++index;
        }
        return null;
    }

    private int id;
    private String label;
    private String key;
    private String typeName;

    private RecordingSettings(int id, String label, String key, String typeName) {
        this.id = id;
        this.label = label;
        this.key = key;
        this.typeName = typeName;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public String getTypeName() {
        return this.typeName;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
