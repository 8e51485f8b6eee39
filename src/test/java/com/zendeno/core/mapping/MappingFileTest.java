/*
 * Writes one mapping file in each of two formats, an XML map and an arrow-style text map. It
 * checks that class names, array descriptors, field names, method names and method signatures map
 * back to their declared forms.
 */
package com.zendeno.core.mapping;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsYGuardNamesBack() throws Exception {
        File file = tmp.newFile("yguard.xml");
        Files.write(file.toPath(), ("<yguard version=\"1.5\"><map>\n"
                + "<package name=\"com\" map=\"A\"/>\n"
                + "<package name=\"com.acme\" map=\"A\"/>\n"
                + "<class name=\"com.acme.Order\" map=\"B\"/>\n"
                + "<class name=\"com.acme.Order$Line\" map=\"C\"/>\n"
                + "<field class=\"com.acme.Order\" name=\"total\" map=\"a\"/>\n"
                + "<method class=\"com.acme.Order\" name=\"void add(com.acme.Order$Line, int)\" map=\"b\"/>\n"
                + "</map></yguard>\n").getBytes("UTF-8"));
        MappingFile mapping = new MappingFile(file);

        // A.A.B resolves part by part: the first A to com, the second A, under com, to acme, and B
        // to Order.
        assertEquals("com.acme.Order", mapping.deobfuscate("A.A.B"));
        assertEquals("com.acme.Order$Line", mapping.deobfuscate("A.A.B$C"));
        // The element name inside [L and ; is mapped, and the wrapper is kept.
        assertEquals("[Lcom.acme.Order;", mapping.deobfuscate("[LA.A.B;"));
        assertEquals("total", mapping.mapMemberName("A.A.B", true, "a"));
        // The flag is true with the mapped class name and false with the declared one. Both
        // resolve field a to total.
        assertEquals("total", mapping.mapMemberName("com.acme.Order", false, "a"));
        MemberDescriptor method = mapping.mapMemberDescriptor("A.A.B", true, "b", "(LA/A/B$C;I)V");
        assertEquals("add", method.getName());
        assertEquals("(Lcom/acme/Order$Line;I)V", method.getSignature());
    }

    @Test
    public void mapsProguardNamesBack() throws Exception {
        File file = tmp.newFile("mapping.txt");
        Files.write(file.toPath(), ("# compiler: R8\n"
                + "com.acme.Order -> a.b:\n"
                + "    int total -> a\n"
                + "    1:4:void add(com.acme.Order,int):12:15 -> b\n"
                + "com.acme.Line -> a.c:\n").getBytes("UTF-8"));
        ProguardMapping mapping = new ProguardMapping(file);

        assertEquals("com.acme.Order", mapping.deobfuscate("a.b"));
        // A name with no entry comes back unchanged.
        assertEquals("x.Unmapped", mapping.deobfuscate("x.Unmapped"));
        assertEquals("total", mapping.mapMemberName("a.b", true, "a"));
        MemberDescriptor method = mapping.mapMemberDescriptor("a.b", true, "b", "(La/b;I)V");
        assertEquals("add", method.getName());
        assertEquals("(Lcom/acme/Order;I)V", method.getSignature());
    }
}
