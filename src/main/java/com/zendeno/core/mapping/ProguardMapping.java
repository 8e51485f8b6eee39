/*
 * Parses a mapping file line by line: an unindented line starts a class, and the indented lines
 * after it add that class's field and method mappings. Once the whole file is read, each method's
 * original and mapped descriptors are built, because argument and return types may name classes
 * defined further down. Lookups by mapped class name then answer class, field and method queries.
 * A name that has no mapping is always returned unchanged.
 */
package com.zendeno.core.mapping;

import com.zendeno.core.util.io.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a ProGuard mapping file: "original.Class -> mapped.Class:" lines, each followed by indented
 * member lines "type field -> mapped" and "[from:to:]type method(args)[:from:to] -> mapped".
 */
public class ProguardMapping extends AbstractNameMapper {

    /**
     * Keyed by mapped class name; if a mapped name appears twice, the later class replaces the
     * earlier one.
     */
    private final Map<String, ClassMapping> classesByMappedName = new HashMap<String, ClassMapping>();
    /**
     * Original class name to mapped name. It translates owners given by original name and class
     * types inside mapped descriptors.
     */
    private final Map<String, String> mappedNames = new HashMap<String, String>();

    public ProguardMapping(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            ClassMapping current = null;
            String line;
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                int arrow = trimmed.indexOf(" -> ");
                // Comment lines and lines without an arrow are skipped. Any line that passes has
                // text, so the charAt(0) below cannot fail.
                if (trimmed.startsWith("#") || arrow == -1) continue;
                String left = trimmed.substring(0, arrow).trim();
                String right = trimmed.substring(arrow + 4).trim();
                if (!Character.isWhitespace(line.charAt(0))) {
                    // For example, "a.Foo -> b.c:" gives the mapped name "b.c".
                    String mappedName = right.endsWith(":") ? right.substring(0, right.length() - 1) : right;
                    current = new ClassMapping(left);
                    classesByMappedName.put(mappedName, current);
                    mappedNames.put(left, mappedName);
                } else if (current != null) {
                    int paren = left.indexOf('(');
                    int space = left.indexOf(' ');
                    if (space == -1) continue;
                    if (paren == -1) {
                        // Keyed by mapped field name: "int count -> a" stores a to count.
                        current.fieldNames.put(right, left.substring(space + 1));
                    } else {
                        // line numbers before the return type and after the arguments are dropped
                        String type = left.substring(0, space);
                        // For "12:14:void run():34:36 -> b" the type is "12:14:void", which
                        // becomes "void"; the args are "" and the name is "run". The trailing
                        // ":34:36" lies past ')' and is never read.
                        type = type.substring(type.lastIndexOf(':') + 1);
                        String args = left.substring(paren + 1, left.indexOf(')', paren));
                        current.methods.add(new MethodMapping(left.substring(space + 1, paren), right, new String[] {type, args}));
                    }
                }
            }
        }
        // descriptors need every class name, so they are built once all classes are read
        for (ClassMapping cm : classesByMappedName.values()) {
            for (MethodMapping mm : cm.methods) {
                mm.descriptor = descriptor(mm.typeAndArgs, false);
                mm.mappedDescriptor = descriptor(mm.typeAndArgs, true);
            }
        }
        // The checksum is taken only after the file has parsed without error.
        checksum = IoUtils.checksum(file);
    }

    /**
     * Builds a descriptor from the return type and argument list. For example, {"int",
     * "java.lang.String,long[]"} gives "(Ljava/lang/String;[J)I". With mapped set, class names are
     * replaced by their mapped names.
     */
    private String descriptor(String[] typeAndArgs, boolean mapped) {
        StringBuilder sb = new StringBuilder("(");
        // "".split(",") yields one empty string, which would otherwise be appended as "L;".
        if (!typeAndArgs[1].isEmpty()) {
            for (String arg : typeAndArgs[1].split(",")) {
                appendType(sb, arg.trim(), mapped);
            }
        }
        sb.append(')');
        appendType(sb, typeAndArgs[0], mapped);
        return sb.toString();
    }

    private void appendType(StringBuilder sb, String type, boolean mapped) {
        String className = type;
        int p = type.indexOf('[');
        if (p > -1) {
            // Each "[]" is two characters: "int[][]" has p = 3 and length 7, so (7 - 3) / 2 = 2
            // and the result is "[[I".
            for (int dim = (type.length() - p) / 2; dim > 0; dim--) sb.append('[');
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
            default:
                // Classes missing from the mapping keep their name.
                String name = mapped ? mappedNames.getOrDefault(className, className) : className;
                sb.append('L').append(name.replace('.', '/')).append(';');
        }
    }

    private ClassMapping getClass(String owner, boolean mapped) {
        // An original owner name is first turned into its mapped name, because the map is keyed by
        // mapped names.
        return classesByMappedName.get(mapped ? owner : mappedNames.getOrDefault(owner, owner));
    }

    @Override
    protected String findMapping(String className) {
        ClassMapping cm = classesByMappedName.get(className);
        return cm == null ? null : cm.name;
    }

    @Override
    public String mapMemberName(String owner, boolean mapped, String name) {
        ClassMapping cm = getClass(owner, mapped);
        // Only field names are looked up here; any other name comes back unchanged.
        String fieldName = cm == null ? null : cm.fieldNames.get(name);
        return fieldName == null ? name : fieldName;
    }

    @Override
    public MemberDescriptor mapMemberDescriptor(String owner, boolean mapped, String name, String descriptor) {
        ClassMapping cm = getClass(owner, mapped);
        if (cm != null && name != null && descriptor != null) {
            for (MethodMapping mm : cm.methods) {
                // The first method matching both the mapped name and the mapped descriptor wins.
                // The descriptor separates overloads that share one mapped name.
                if (name.equals(mm.mappedName) && descriptor.equals(mm.mappedDescriptor)) {
                    return new MemberDescriptor(mm.name, mm.descriptor);
                }
            }
        }
        // With no match, or with a null name or descriptor, the given pair is returned as it
        // stands.
        return new MemberDescriptor(name, descriptor);
    }

    private static class ClassMapping {
        final String name;
        final Map<String, String> fieldNames = new HashMap<String, String>();
        final List<MethodMapping> methods = new ArrayList<MethodMapping>();

        ClassMapping(String name) {
            this.name = name;
        }
    }

    private static class MethodMapping {
        final String name;
        final String mappedName;
        /**
         * This and mappedDescriptor stay null until the constructor has read every class.
         */
        String descriptor;
        String mappedDescriptor;
        final String[] typeAndArgs;

        MethodMapping(String name, String mappedName, String[] typeAndArgs) {
            this.name = name;
            this.mappedName = mappedName;
            this.typeAndArgs = typeAndArgs;
        }
    }
}
