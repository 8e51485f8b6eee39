/*
 * Loads an XML name-mapping file and answers class, method and field lookups from it. The
 * constructor collects package, class, method and field elements found inside a map element into
 * temporary maps. It then runs three passes in a fixed order: top-level classes get
 * package-resolved full names, inner classes get names built from their resolved outer classes,
 * and each method's signature text becomes a pair of JVM descriptors. Afterwards classesByName and
 * renamedNames serve findMapping, mapMemberDescriptor and mapMemberName, and close empties only
 * classesByName.
 */
package com.zendeno.core.mapping;

import com.zendeno.core.util.io.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MappingFile extends AbstractNameMapper {

    private static final String MAP_TAG = "map";

    /**
     * Resolved full class name to its mapping; it is filled only by the constructor's passes, and
     * every lookup goes through resolveClassName first.
     */
    private Map<String, ClassMapping> classesByName;
    /**
     * Class name as written in the file to its fully resolved name, for top-level and inner
     * classes; method signatures also use it to translate their class types.
     */
    private Map<String, String> renamedNames;

    public MappingFile(File file) throws IOException {
        classesByName = new HashMap<String, ClassMapping>();
        renamedNames = new HashMap<String, String>();
        // Keyed by the class name as written in the file; addClass and getOrCreateClass both use
        // one value as the key and as the name stored in the mapping.
        Map<String, ClassMapping> classes = new HashMap<String, ClassMapping>();
        // Full dotted package prefix as written in the file to its replacement text.
        Map<String, String> packages = new HashMap<String, String>();

        InputStream is;

        try {
            is = new BufferedInputStream(new FileInputStream(file));
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Turns off external entity resolution, so entities referenced by the document are not
            // loaded.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(is);
            // True between the start and end tags of a map element; elements outside it are
            // ignored.
            boolean tagValid = false;
            while (reader.hasNext()) {
                switch (reader.getEventType()) {
                    case XMLStreamConstants.START_DOCUMENT: break;
                    case XMLStreamConstants.START_ELEMENT: {
                        String element = reader.getLocalName();
                        if (tagValid) {
                            switch (element) {
                                case "package": addPackage(packages, readElement(reader)); break;
                                // A class element may follow method or field elements of the same
                                // class; addClass then only replaces the mapped name of the
                                // mapping getOrCreateClass already made.
                                case "class": addClass(classes, readElement(reader)); break;
                                case "method": addMethod(classes, readElement(reader)); break;
                                case "field": addField(classes, readElement(reader)); break;
                            }
                        }
                        else if (element.equals(MAP_TAG)) tagValid = true;
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        if (reader.getLocalName().equals(MAP_TAG)) tagValid = false;
                        break;
                    }
                    case XMLStreamConstants.END_DOCUMENT: reader.close(); break;
                }
                reader.next();
            }
            is.close();
        }
        catch (XMLStreamException e) {
            throw new IOException(e);
        }

        // Order matters: inner-class names start from outer names that only this pass puts into
        // renamedNames, and descriptor resolution needs renamedNames complete to translate
        // signature types.
        mapTopLevelClasses(classes, packages);
        mapInnerClassNames(classes);
        resolveMethodDescriptors();

        // Stores the file's checksum in the checksum field inherited from AbstractNameMapper.
        checksum = IoUtils.checksum(file);
    }

    private void resolveMethodDescriptors() {
        for (ClassMapping cm : classesByName.values()) {
            if (cm.methods != null) {
                for (MethodMapping mm : cm.methods) {
                    mm.resolveDescriptors(this);
                }
            }
        }
    }

    /**
     * The first loop composes each '$' name from the resolved outer class and the still-simple
     * names of the intermediate classes, and records it in renamedNames; only the second loop
     * overwrites cm.name. Updating names in the first loop would let a parent processed earlier
     * contribute its full name instead of its simple name, and HashMap order would decide which.
     */
    private void mapInnerClassNames(Map<String, ClassMapping> classes) {
        // first, set up mappings for the obfuscated names
        for (Map.Entry<String, ClassMapping> entry : classes.entrySet()) {
            int p = entry.getKey().indexOf('$');
            if (p > -1) {
                String originalName = entry.getKey();
                ClassMapping cm = entry.getValue();

                // Example: a resolved to com.Outer, a$b mapped to Inner and a$b$c mapped to Deep
                // give com.Outer$Inner$Deep. An outer part with no renamedNames entry keeps its
                // name from the file.
                StringBuilder fqName = new StringBuilder(resolveClassName(originalName.substring(0, p), false));
                fqName.append('$');

                int pOld = p;
                p = entry.getKey().indexOf('$', p+1);
                while (p > -1) {
                    // An intermediate level with no class element of its own keeps its segment
                    // from the file name.
                    ClassMapping parent = classes.get(originalName.substring(0, p));
                    fqName.append(parent != null ? parent.name : originalName.substring(pOld+1, p));
                    fqName.append('$');
                    pOld = p;
                    p = originalName.indexOf('$', p+1);
                }

                fqName.append(cm.name);
                renamedNames.put(cm.obfuscatedName, fqName.toString());
            }
        }
        // now, update mapped names of inner classes and add class mappings to root index
        for (Map.Entry<String, ClassMapping> entry : classes.entrySet()) {
            if (entry.getKey().indexOf('$') > -1) {
                ClassMapping cm = entry.getValue();
                String name = renamedNames.get(cm.obfuscatedName);
                if (name != null) cm.name = name;
                classesByName.put(cm.name, cm);
            }
        }
    }

    /**
     * Example: a.b.C mapped to Main, with packages a→com and a.b→tools, becomes com.tools.Main and
     * is indexed under that name.
     */
    private void mapTopLevelClasses(Map<String, ClassMapping> classes, Map<String, String> packages) {
        for (Map.Entry<String, ClassMapping> entry : classes.entrySet()) {
            if (entry.getKey().indexOf('$') == -1) {
                String originalName = entry.getKey();
                ClassMapping cm = entry.getValue();
                cm.name = packagePrefix(packages, originalName).append(cm.name).toString();
                classesByName.put(cm.name, cm);
                renamedNames.put(cm.obfuscatedName, cm.name);
            }
        }
    }

    /**
     * Each dot's full prefix is looked up in packages, and either its replacement or the original
     * segment is appended with a trailing dot. A name without dots gives an empty prefix.
     */
    private StringBuilder packagePrefix(Map<String, String> packages, String name) {
        int p, pOld;
        StringBuilder sb = new StringBuilder();
        // set up package prefix
        p = name.indexOf('.');
        pOld = -1;
        while (p > -1) {
            String pkg = packages.get(name.substring(0, p));
            sb.append(pkg != null ? pkg : name.substring(pOld + 1, p)).append('.');
            pOld = p;
            p = name.indexOf('.', p + 1);
        }
        return sb;
    }

    /**
     * A later package element with the same name overwrites the earlier one.
     */
    private static void addPackage(Map<String, String> packages, ElementEntry entry) {
        if (entry != null) packages.put(entry.name, entry.mappedName);
    }

    private static void addClass(Map<String, ClassMapping> classes, ElementEntry entry) {
        if (entry != null) {
            ClassMapping cm = classes.get(entry.name);
            if (cm == null) {
                cm = new ClassMapping(entry.name, entry.mappedName);
                classes.put(entry.name, cm);
            }
            else cm.name = entry.mappedName;
        }
    }

    /**
     * Elements without a class attribute are dropped. Here the name attribute holds the full
     * signature text and map holds the member name, the reverse of the class element order.
     */
    private static void addMethod(Map<String, ClassMapping> classes, ElementEntry entry) {
        if (entry != null && entry.owner != null) {
            ClassMapping cm = getOrCreateClass(classes, entry.owner);
            if (cm.methods == null) cm.methods = new ArrayList<MethodMapping>();
            cm.methods.add(new MethodMapping(entry.name, entry.mappedName));
        }
    }

    private static void addField(Map<String, ClassMapping> classes, ElementEntry entry) {
        if (entry != null && entry.owner != null) {
            ClassMapping cm = getOrCreateClass(classes, entry.owner);
            if (cm.fieldNames == null) cm.fieldNames = new HashMap<String, String>();
            // Keyed by the map attribute, so mapMemberName takes that name and returns the name
            // attribute.
            cm.fieldNames.put(entry.mappedName, entry.name);
        }
    }

    /**
     * A class that is referenced only by members gets its text after the last '$', or else after
     * the last '.', as its mapped name. For example, a.b$C gives C and a.B gives B.
     */
    private static ClassMapping getOrCreateClass(Map<String, ClassMapping> classes, String name) {
        ClassMapping cm = classes.get(name);
        if (cm == null) {
            int p = name.lastIndexOf('$');
            if (p == -1) p = name.lastIndexOf('.');
            cm = new ClassMapping(name, name.substring(p+1));
            classes.put(name, cm);
        }
        return cm;
    }

    /**
     * Attributes may appear in any order; the result is null when name or map is missing, and
     * class is optional.
     */
    private ElementEntry readElement(XMLStreamReader reader) {
        String name = null, mappedName = null, owner = null;

        for (int i=0; i < reader.getAttributeCount(); i++) {
            switch (reader.getAttributeLocalName(i)) {
                case "name": name = reader.getAttributeValue(i); break;
                case "map": mappedName = reader.getAttributeValue(i); break;
                case "class": owner = reader.getAttributeValue(i); break;
            }
        }

        return name == null || mappedName == null ? null : new ElementEntry(name, mappedName, owner);
    }

    /**
     * Takes a resolved class name and returns that class's name as written in the file, or null
     * when it is unknown, which includes every name after close.
     */
    @Override
    protected String findMapping(String className) {
        ClassMapping cm = classesByName.get(className);
        return cm == null ? null : cm.obfuscatedName;
    }

    /**
     * With mapped false, owner is translated through renamedNames first. The first method whose
     * map attribute equals name and whose translated descriptor equals descriptor supplies the
     * result; otherwise, including for a null name or descriptor, the inputs come back unchanged.
     */
    @Override
    public MemberDescriptor mapMemberDescriptor(String owner, boolean mapped, String name, String descriptor) throws IOException {
        ClassMapping cm = classesByName.get(resolveClassName(owner, mapped));
        if (cm != null && name != null && descriptor != null && cm.methods != null) {
            for (MethodMapping mm : cm.methods) {
                if (name.equals(mm.obfuscatedName) && descriptor.equals(mm.obfuscatedDescriptor)) {
                    return new MemberDescriptor(mm.name, mm.descriptor);
                }
            }
        }
        return new MemberDescriptor(name, descriptor);
    }

    @Override
    public void close() {
        super.close();
        // Only the class index is replaced, so all later lookups return their input; renamedNames
        // keeps its contents.
        classesByName = new HashMap<String, ClassMapping>();
    }

    /**
     * Unknown owners and unknown field names return name unchanged.
     */
    @Override
    public String mapMemberName(String owner, boolean mapped, String name) throws IOException {
        ClassMapping cm = classesByName.get(resolveClassName(owner, mapped));
        if (cm != null && cm.fieldNames != null) {
            String fieldName = cm.fieldNames.get(name);
            if (fieldName != null) return fieldName;
        }
        return name;
    }

    /**
     * Translates a name as written in the file to its resolved name; resolved or unknown names
     * pass through.
     */
    private String resolveClassName(String name, boolean mapped) {
        if (!mapped) {
            String renamed = renamedNames.get(name);
            if (renamed != null) return renamed;
        }
        return name;
    }

    /**
     * Each [] pair adds one '[': in int[][] the bracket part has 4 characters, so dim is 2 and the
     * result is [[I. Class names become L…; with slashes, such as Ljava/lang/String;, after a
     * renamedNames translation when mapped is true.
     */
    private void appendDescriptorType(StringBuilder sb, String type, boolean mapped) {
        String className = type;
        int p = type.indexOf('[');
        if (p > -1) {
            int dim = (type.length() - p) / 2;
            while (dim-- > 0) sb.append("[");
            className = type.substring(0, p);
        }

        switch (className) {
            case "boolean": sb.append('Z'); break;
            case "char": sb.append('C'); break;
            case "byte": sb.append('B'); break;
            case "short": sb.append('S'); break;
            case "int": sb.append('I'); break;
            case "float": sb.append('F'); break;
            case "long": sb.append('J'); break;
            case "double": sb.append('D'); break;
            case "void": sb.append('V'); break;
            default: sb.append('L').append((mapped ? resolveClassName(className, false) : className).replace('.', '/')).append(';'); break;
        }
    }

    /**
     * name and descriptor come from the parsed signature; the other two fields hold the map
     * attribute and the descriptor with translated class types, which is what callers are matched
     * against.
     */
    private static class MethodMapping {
        String obfuscatedName;
        String obfuscatedDescriptor;

        String name;
        String descriptor;

        private MethodMapping(String name, String obfuscatedName) {
            this.obfuscatedName = obfuscatedName;
            this.name = name;
        }

        /**
         * Parses text of the form "returnType name(argType, argType)": void run(int,
         * java.lang.String) yields run and (ILjava/lang/String;)V. Without a space or '(' the
         * preset name stays, and the descriptor keeps only what could be parsed.
         */
        public void resolveDescriptors(MappingFile file) {
            StringBuilder sb = new StringBuilder("("), sbIn = new StringBuilder("(");
            String name = this.name;

            this.name = "<deobfuscation error>";
            String type = null;

            int p = name.indexOf(' ');
            if (p > -1) {
                type = name.substring(0, p);
                int p2 = name.indexOf('(');
                if (p2 > -1) {
                    this.name = name.substring(p+1, p2);
                    // Skips empty lists: for void run() the length is 10 and '(' is at 8, so 10 >
                    // 10 is false.
                    if (name.length() > p2 + 2) {
                        // Arguments must be separated by a comma and exactly one space.
                        for (String arg : name.substring(p2+1, name.length()-1).split(", ")) {
                            file.appendDescriptorType(sb, arg, false);
                            file.appendDescriptorType(sbIn, arg, true);
                        }
                    }
                }
            }

            sb.append(")");
            sbIn.append(")");

            if (type != null) {
                file.appendDescriptorType(sb, type, false);
                file.appendDescriptorType(sbIn, type, true);
            }

            descriptor = sb.toString();
            obfuscatedDescriptor = sbIn.toString();
        }
    }

    /**
     * Attribute values of one element; owner stays null without a class attribute.
     */
    private static class ElementEntry {
        String name;
        String mappedName;
        String owner;

        private ElementEntry(String name, String mappedName, String owner) {
            this.name = name;
            this.mappedName = mappedName;
            this.owner = owner;
        }
    }

    /**
     * The final field keeps the name as written in the file. name starts as the mapped simple name
     * and the constructor's passes replace it with the full resolved name. fieldNames and methods
     * stay null until a member is added.
     */
    private static class ClassMapping {
        final String obfuscatedName;
        String name;
        Map<String, String> fieldNames;
        List<MethodMapping> methods;

        public ClassMapping(String obfuscatedName, String name) {
            this.obfuscatedName = obfuscatedName;
            this.name = name;
        }

        @Override
        public String toString() {
            return obfuscatedName;
        }
    }

}
