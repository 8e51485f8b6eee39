/*
 * Enumerates the kinds of reference that keep a heap object alive, from GC roots such as JNI and
 * stack references to field, class, array and collection links. Each constant carries a numeric
 * id, a name that toString returns, a shorter label, a title, an HTML description and a
 * ReferenceSet descriptor built from its name. byId and byName map stored ids and names back to
 * constants. The is methods sort the constants into overlapping groups.
 */
package com.zendeno.core.heap;

public enum ReferenceType {

    /**
     * Constants that pass a separate label use it as a short form, such as live for live
     * instances; the others reuse the name as their label.
     */
    INSTANCES(50, "live instances", "live", "Reference from live instances",
            "There are instances on the heap which prevent the object from being garbage collected. "
                    + "You can select the live instances and create a new object set to investigate further."
                    + "<p>This applies to classes which can only be garbage collected if no more of their objects are on the heap."),
    /**
     * UNKNOWN has a null label and an empty title and description, so callers of getLabel must
     * allow for null.
     */
    UNKNOWN(51, "unspecified root", null, "", ""),
    JNI_GLOBAL(52, "JNI global reference", "JNI global", "Global reference from native JNI code",
            "Native JNI code has created a <b>long-lived reference</b> that prevents the object from being garbage collected."
                    + "Global JNI references must be freed explicitly.<p>No further localization is possible."),
    JNI_LOCAL(53, "JNI local reference", "JNI local", "Local reference from native JNI code",
            "Native JNI code has created a <b>short-lived reference</b> that prevents the object from being garbage collected."
                    + "Local JNI references are automatically deleted when their creating stack frame returns.<p>No further localization is possible."),
    JAVA_FRAME(54, "java stack", "Reference from the Java stack",
            "An object that is used in an active stack frame cannot be garbage collected. Stack frames can be active permanently "
                    + "if a method calls never returns.<p>The thread and the method name of the stack frame are specified."),
    NATIVE_STACK(55, "native stack", "Reference from the native stack",
            "The JVM maintains native stacks that can hold references to Java objects and prevent them from being garbage collected."
                    + "<p>The thread name is specified."),
    STICKY_CLASS(56, "sticky class", "Reference from a sticky class",
            "A sticky class is a class that the JVM will not garbage collect under any circumstance. For example, classes from "
                    + "the boot class path are sticky classes."),
    THREAD_BLOCK(57, "thread block", "Object is used by a blocked thread",
            "The object is referred to by a blocking thread and cannot be garbage collected.<p>The thread name is also specified."),
    MONITOR_USED(58, "monitor used", "The monitor of an object is being used",
            "A synchronized block is using the monitor of the object, so it cannot be garbage collected."),
    CONSTANT(59, "constant", "Reference from the constant pool of a class",
            "The constant pool of a class is a section of the class file defining constants that are used by the bytecode. "
                    + "It can contain references to certain objects like <tt>java.lang.String</tt> or <tt>java.lang.Class</tt> objects."),
    STATIC_FIELD(60, "static field", "Reference from a static field of a class",
            "The reference from a a static field of a class prevents the object from being garbage collected."),
    INSTANCE_FIELD(61, "field", "Reference from an instance field of an object",
            "The reference from a instance field of an object prevents the object from being garbage collected."),
    CLASS_ARRAY_CONTENT(62, "array content", "Reference from an array",
            "An array element is set to the object and in this way prevents the object from being garbage collected."),
    CLASS_LOADER(63, "class loader", "Reference from a class loader",
            "A class loader references all its loaded classes. In that way, they cannot be garbage collected separately, "
                    + "but only together with their class loader."),
    INTERFACES(64, "implemented interface", "interface", "Reference through implementing an interface",
            "When a class implements an interface, the interface cannot be garbage collected."),
    THREAD_OBJECT(65, "thread object", "Reference from a thread object",
            "Running threads cannot be garbage collected. The thread name is specified."),

    /**
     * Ids 50 to 65 are contiguous, SUPERCLASS uses 100 and the three collection shortcuts use 200
     * to 202; byId depends on each id being unique.
     */
    SUPERCLASS(100, "superclass", "Reference through inheriting from a class",
            "If a class is derived from another class, the super class cannot be garbage collected."),

    COLLECTION_CONTENT(200, "collection content", "collection", "Reference from a Java collection",
            "ZendeNo shortens the internal reference structure of standard collections in the <tt>java.util</tt> package to help you "
                    + "interpret relationships on the heap. This reference type means that the object is held by a standard collection "
                    + "that is derived from <tt>java.util.Collection</tt>."),
    MAP_KEY(201, "map key", "Reference from a key in a Java map",
            "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> package to help you "
                    + "interpret relationships on the heap. This reference type means that the object is a <b>"
                    + " key in a map</b> that is derived from <tt>java.util.Map</tt>."),
    MAP_VALUE(202, "map value", "Reference from a value in a Java map",
            "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> package to help you "
                    + "interpret relationships on the heap. This reference type means that the object is a <b>"
                    + "value in a map</b> that is derived from <tt>java.util.Map</tt>.");

    /**
     * Scans all constants in order, so byId(60) returns STATIC_FIELD. An unknown id throws
     * AssertionError, an Error that catch blocks for Exception do not catch.
     */
    public static ReferenceType byId(int id) {
        for (ReferenceType value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }
        throw new AssertionError("no reference type with id " + id + " found");
    }

    /**
     * Matches the display name that toString returns, not the constant name: byName("static
     * field") gives STATIC_FIELD, while byName("STATIC_FIELD") throws AssertionError. Since the
     * names are unique, byName(t.toString()) returns t for every constant.
     */
    public static ReferenceType byName(String s) {
        for (ReferenceType value : values()) {
            if (value.name.equals(s)) {
                return value;
            }
        }
        throw new AssertionError("no reference type with name " + s + " found");
    }

    private int id;

    private String name;

    private String label;

    private String title;

    private String description;
    
    private ReferenceSet descriptor;

    /**
     * Uses the name as both name and label.
     */
    ReferenceType(int id, String name, String title, String description) {
        this(id, name, name, title, description);
    }

    ReferenceType(int id, String name, String label, String title, String description) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.title = title;
        this.description = description;
        // Each constant builds its descriptor once, when the enum initializes.
        descriptor = new ReferenceSet(name);
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public ReferenceSet getDescriptor() {
        return descriptor;
    }

    /**
     * Ten of the twenty constants count as roots, including INSTANCES, which is also retaining.
     */
    public boolean isRoot() {
        switch (this) {
            case INSTANCES:
            case UNKNOWN:
            case JNI_GLOBAL:
            case JNI_LOCAL:
            case JAVA_FRAME:
            case NATIVE_STACK:
            case STICKY_CLASS:
            case THREAD_BLOCK:
            case MONITOR_USED:
            case THREAD_OBJECT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers eleven constants, the field, class, array and collection links plus INSTANCES. The
     * switch has no default, so every other constant falls through to false.
     */
    public boolean isRetaining() {
        switch (this) {
            case INSTANCES:
            case CONSTANT:
            case STATIC_FIELD:
            case INSTANCE_FIELD:
            case CLASS_ARRAY_CONTENT:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
            case COLLECTION_CONTENT:
            case MAP_KEY:
            case MAP_VALUE:
                return true;
        }
        return false;
    }

    /**
     * MAP_KEY, MAP_VALUE and COLLECTION_CONTENT are the shortened references through java.util
     * collections and maps; all three are retaining but none is a root.
     */
    public boolean isCollectionReference() {
        switch (this) {
            case COLLECTION_CONTENT:
            case MAP_KEY:
            case MAP_VALUE:
                return true;
        }
        return false;
    }

    /**
     * Returns true for the same five constants as isClassRelated: CONSTANT, STATIC_FIELD,
     * CLASS_LOADER, SUPERCLASS and INTERFACES.
     */
    public boolean isClassLevel() {
        switch (this) {
            case CONSTANT:
            case STATIC_FIELD:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    /**
     * Covers the five class-level constants plus INSTANCE_FIELD.
     */
    public boolean isFieldOrClassReference() {
        switch (this) {
            case CONSTANT:
            case STATIC_FIELD:
            case INSTANCE_FIELD:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    public boolean isClassRelated() {
        switch (this) {
            case CONSTANT:
            case STATIC_FIELD:
            case CLASS_LOADER:
            case SUPERCLASS:
            case INTERFACES:
                return true;
        }
        return false;
    }

    /**
     * JNI_LOCAL, JAVA_FRAME and NATIVE_STACK, all of which are also roots.
     */
    public boolean isStackReference() {
        switch (this) {
            case JNI_LOCAL:
            case JAVA_FRAME:
            case NATIVE_STACK:
                return true;
        }
        return false;
    }


    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Covers only STATIC_FIELD and INSTANCE_FIELD; ReferenceAggregate.fillProperties uses this to
     * emit a reference name for fields even when it matches the type name.
     */
    public boolean isFieldReference() {
        switch (this) {
            case STATIC_FIELD:
            case INSTANCE_FIELD:
                return true;
        }
        return false;
    }

}
