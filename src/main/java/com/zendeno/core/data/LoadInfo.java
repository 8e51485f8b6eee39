/*
 * Decodes a class-loading report and compares the filter settings it recorded with new ones, to
 * count how many loaded classes a change would affect. read fills the flags and the class name
 * list. When a details flag is set, readDetails also loads the old exclusion filters, the ignored
 * methods, the per-method dependency ids and an id-to-class-name table. countMismatchedClasses
 * then uses collectMismatches and matchesFilter on that state to find classes whose filter outcome
 * or ignored status differs between the old and new settings. Writing is not supported.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;
import com.zendeno.core.util.sets.AllocationIdSetFactory;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.collections.sets.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoadInfo extends ProfilingData {

    private String            name;
    private boolean           available;
    private boolean           attach;
    private boolean           nowait;
    private boolean           arrayAllocation;
    private boolean           checkMethods;
    private boolean           checkFields;
    private long              availablePermGen;

    /**
     * Class names are stored in dotted form, because slashes from the stream are replaced on read.
     */
    private List<String>      loadedClassNames = new ArrayList<String>();

    /**
     * These flags come from the details block. When the old exclusions are tested,
     * includeInterfaces and includeSupers are passed to matchesFilter as its excludeProxies and
     * ignoreSystem arguments.
     */
    boolean includeSubclasses;
    boolean includeInterfaces;
    boolean includeSupers;
    private List<String>      exclusions;
    private List<MethodInfo>  methods;
    private ObjectLookup<String> stringTable;
    private Set<IgnoredMethod> ignoredMethods;
    /**
     * True only when the stream carried the optional details block. Without it, methods,
     * exclusions, ignoredMethods and stringTable stay null, and countMismatchedClasses must not
     * call collectMismatches.
     */
    boolean hasDetails = false;


    @Override
    public void read(DataReader reader, int agentVersion) throws IOException {
        super.read(reader, agentVersion);

        name        = reader.readUTF();
        available   = reader.readBoolean();

        // The remaining fields are present only when available is true. Otherwise they keep their
        // defaults and the class list stays empty.
        if (available) {
            attach           = reader.readBoolean();
            nowait           = reader.readBoolean();
            arrayAllocation  = reader.readBoolean();
            checkMethods     = reader.readBoolean();
            checkFields      = reader.readBoolean();
            availablePermGen = reader.readLong();

            // Class names are flag-prefixed, and a false flag ends the list.
            while (reader.readBoolean()) {
                loadedClassNames.add(reader.readUTF().replace('/', '.'));
            }

            if (reader.readBoolean()) {
                hasDetails = true;
                readDetails(reader);
            }
        }
    }

    private void readDetails(DataReader reader) throws IOException {
        includeSubclasses = reader.readBoolean();
        includeInterfaces = reader.readBoolean();
        includeSupers     = reader.readBoolean();

        // Exclusions are count-prefixed, unlike the flag-terminated lists that follow, so these
        // reads must stay in exactly this order.
        int n = reader.readInt();
        exclusions = new ArrayList<String>(n);

        for (int i = 0; i < n; i++) {
            exclusions.add(reader.readUTF());
        }

        ignoredMethods = new HashSet<>();
        while (reader.readBoolean()) {
            ignoredMethods.add(new IgnoredMethod(reader));
        }

        methods = new ArrayList<MethodInfo>();
        while (reader.readBoolean()) {
            methods.add(new MethodInfo(reader));
        }

        // The table maps class ids to dotted names. The map implementation is chosen from the
        // reader's id mode, as the id set in MethodInfo is.
        stringTable = AllocationIdSetFactory.createObjectMap(reader.getIdMode());
        n = reader.readInt();
        for (int i = 0; i < n; i++) {
            long id = reader.readId();
            String s = reader.readUTF();
            s = s.replace('/', '.');
            stringTable.put(id, s);
        }
    }

    @Override
    public void write(ProfilingDataOutput output, int agentVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isAttach() {
        return attach;
    }

    public boolean isNowait() {
        return nowait;
    }

    public boolean isArrayAllocation() {
        return arrayAllocation;
    }

    public boolean isCheckMethods() {
        return checkMethods;
    }

    public boolean isCheckFields() {
        return checkFields;
    }

    public List<String> getLoadedClassNames() {
        return loadedClassNames;
    }

    public long getAvailablePermGen() {
        return availablePermGen;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "LoadInfo{" +
               "available=" + available +
               ", attach=" + attach +
               ", nowait=" + nowait +
               ", arrayAllocation=" + arrayAllocation +
               ", availablePermGen=" + availablePermGen +
               ", loadedClasses=" + loadedClassNames.size() +
               '}';
    }

    /**
     * Counts the loaded classes affected by switching to the given filters and ignored methods. b
     * is true when the subclass setting changed or when no details exist; in that case every
     * loaded class that fails the new filters counts. Classes gathered by collectMismatches always
     * count. Example with no details, loaded classes a.X and java.util.List, and empty filters:
     * java.util.List is a system class, so matchesFilter returns true and the class is not
     * counted. For a.X the empty filter list gives false, so it counts, and the result is 1.
     */
    public long countMismatchedClasses(List<String> filters, Set<IgnoredMethod> ignored, boolean includeSubclassesNew, boolean use2) {
        Set<String> s = new HashSet<>();
        boolean b = includeSubclassesNew != includeSubclasses;
        if (hasDetails) {
            collectMismatches(s, filters, ignored, use2);
        } else {
            // If there are no details, try the best we can
            b = true;
        }
        int n = 0;

        for (String name : loadedClassNames) {
            if ((b && !matchesFilter(name, filters, use2, true)) ||
                s.contains(name))
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Handles each recorded method whose defining class id resolves to a name; unresolved ids are
     * skipped. The class and its dependents are added when the new filters and the old exclusions
     * disagree about the class. They are added again when the method is ignored under one set but
     * not the other. A method counts as ignored if its exact entry or the class-wide entry with
     * "*" name and signature is present. Loaded classes are then compared on filters alone,
     * without dependents.
     */
    private void collectMismatches(Set<String> result, List<String> filters, Set<IgnoredMethod> ignored,
            boolean use2) {

        for (MethodInfo m : methods) {
            String className = stringTable.get(m.definingClassId);
            if (className == null) {
                continue;
            }
            if (matchesFilter (
                    className, filters, use2, true) !=
                matchesFilter (
                    className, exclusions, includeInterfaces, includeSupers)) {
                addClassAndDependents(result, m, className);
            }
            IgnoredMethod md1 = new IgnoredMethod(className, m.methodName, m.methodSignature);
            IgnoredMethod md2 = new IgnoredMethod(className, "*", "*");
            if ((ignored.contains(md1) || ignored.contains(md2)) !=
                (ignoredMethods.contains(md1) || ignoredMethods.contains(md2)))
            {
                addClassAndDependents(result, m, className);
            }
        }
        for (String className : loadedClassNames) {
            if (matchesFilter(
                    className, filters, use2, true) !=
                matchesFilter(
                    className, exclusions, includeInterfaces, includeSupers))
            {
                result.add(className);
            }
        }
    }

    /**
     * Dependent ids missing from the string table are skipped. The set absorbs duplicates across
     * methods.
     */
    private void addClassAndDependents(Set<String> result, MethodInfo m, String definingClassName) {
        result.add(definingClassName);
        LongIterator it = m.dependentClasses.iterator();
        while (it.hasNext()) {
            long id = it.next();
            String s = stringTable.get(id);
            if (s != null) {
                result.add(s);
            }
        }
    }

    /**
     * Names under the first group of prefixes are always system classes. The wider group counts
     * only when jdbc14 is true: javax, sun, com.sun except generated proxy names, and the DOM and
     * SAX packages. Because && binds tighter than ||, the proxy exception applies only to the
     * com.sun test.
     */
    public static boolean isSystemClass (String name, boolean jdbc14) {
        boolean system = name.startsWith("java.")     ||
                         name.startsWith("apple.")    ||
                         name.startsWith("com.zendeno.agent.") ||
                         name.startsWith("com.zendeno.api.") ||
                         name.startsWith("com.zendeno.core.") ||
                         name.startsWith("sun.reflect.");
        if (system) {
            return true;
        }
        if (jdbc14) {
            return name.startsWith("javax.")   ||
                   name.startsWith("sun.")     ||
                   name.startsWith("com.sun.") && !name.startsWith("com.sun.proxy.$Proxy") ||
                   name.startsWith("org.w3c.dom.")   ||
                   name.startsWith("org.xml.sax.");
        } else {
            return false;
        }
    }

    /**
     * With excludeProxies set, names without a dot and generated proxy names return false early.
     * System classes, judged with checkFields as the jdbc14 flag, return true before any filter
     * runs. Filters are then applied in order and the last match wins. A leading '-' marks an
     * exclusion, and a first filter that is an exclusion makes the starting result true. Example
     * with filters -X then Y, where only X matches: the result starts true, X sets it to false,
     * and Y leaves it. ignoreSystem then inverts the result to true.
     */
    private boolean matchesFilter (
        String name,
        List<String> filters,
        boolean excludeProxies,
        boolean ignoreSystem)
    {
        if (excludeProxies && !name.contains(".")) {
            return false;
        }
        if (excludeProxies && name.startsWith("com.sun.proxy.$Proxy")) {
            return false;
        }
        if (isSystemClass(name, checkFields)) {
            return true;
        }
        // With no filters the method returns false before the ignoreSystem inversion is applied.
        if (filters.size() == 0) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < filters.size(); i++) {
            String filter = filters.get(i);
            if (filter.length() > 0) {
                boolean exclude = filter.charAt(0) == '-';
                if (exclude) {
                    filter = filter.substring(1);
                    if (i == 0) {
                        result = true;
                    }
                }
                if (com.zendeno.agent.util.WildcardMatcher.matches(filter, name)) {
                    result = !exclude;
                }
            }
        }
        return ignoreSystem ? !result : result;
    }

    /**
     * Value key for a method to ignore. Equality and hash cover all three strings, so the entry
     * with "*" name and signature is a separate class-wide key. All three fields must be non-null,
     * because equals and hashCode dereference them.
     */
    public static class IgnoredMethod {
        String className;
        String methodName;
        String methodSignature;

        public IgnoredMethod(String className, String methodName, String methodSignature)
        {
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
        }

        /**
         * Reads the three strings in the order the public constructor takes them.
         */
        private IgnoredMethod(DataReader reader) throws IOException {
            className = reader.readUTF();
            methodName = reader.readUTF();
            methodSignature = reader.readUTF();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IgnoredMethod that = (IgnoredMethod) o;
            if (!className.equals(that.className)) return false;
            if (!methodName.equals(that.methodName)) return false;
            //noinspection RedundantIfStatement
            if (!methodSignature.equals(that.methodSignature)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = className.hashCode();
            result = 31 * result + methodName.hashCode();
            result = 31 * result + methodSignature.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "IgnoredMethod{" + "className='" + className + '\'' + ", methodName='" + methodName +
                   '\'' + ", methodSignature='" + methodSignature + '\'' + '}';
        }
    }

    /**
     * One recorded method: its name and signature, its defining class id, and the ids of classes
     * that depend on it. collectMismatches resolves these ids through the string table.
     */
    private static class MethodInfo {
        String methodName;
        String methodSignature;
        long definingClassId;
        LongSet dependentClasses;

        private MethodInfo(DataReader reader) throws IOException {
            methodName = reader.readUTF();
            methodSignature = reader.readUTF();
            definingClassId = reader.readId();
            dependentClasses = AllocationIdSetFactory.createLongSet(reader.getIdMode());
            // Dependent ids are flag-prefixed, and a false flag ends the set.
            while (reader.readBoolean()) {
                long id = reader.readId();
                dependentClasses.add(id);
            }
        }

        @Override
        public String toString() {
            return "MethodInfo{" + "methodName='" + methodName + '\'' + ", methodSignature='" +
                    methodSignature + '\'' + ", definingClassId=" + definingClassId +
                    ", dependentClasses=" + dependentClasses.size() + '}';
        }
    }
}
