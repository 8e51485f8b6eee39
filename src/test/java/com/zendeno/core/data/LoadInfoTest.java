/*
 * Writes a LoadInfo stream by hand: loaded classes, profiling settings and a table linking ids to
 * class names. It reads the stream back and asks countMismatchedClasses how many loaded classes a
 * new set of settings would touch.
 */
package com.zendeno.core.data;

import static org.junit.Assert.assertEquals;

import com.zendeno.core.util.VersionedDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class LoadInfoTest {

    @Test
    public void estimatesTheClassesToRetransformForNewSettings() throws IOException {
        // the agent profiles com.app.* (exclusions list, polarity flag true), no ignored methods;
        // com.app.A.run depends on com.app.B
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("4711@host");
        out.writeBoolean(true);
        for (int i = 0; i < 5; i++) {
            out.writeBoolean(false);
        }
        out.writeLong(0);
        // Each name is preceded by true, and the false below ends the list. Names are in slash
        // form, while the filters use dotted patterns.
        for (String name : new String[] {"com/app/A", "com/app/B", "org/lib/C", "java/lang/String"}) {
            out.writeBoolean(true);
            out.writeUTF(name);
        }
        out.writeBoolean(false);
        out.writeBoolean(true); // details
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeInt(1);
        out.writeUTF("com.app.*");
        out.writeBoolean(false); // no ignored methods
        out.writeBoolean(true);
        out.writeUTF("run");
        out.writeUTF("()V");
        // The ids 1 and 2 written for run resolve through the table that ends the stream: 1 is
        // com/app/A and 2 is com/app/B.
        out.writeLong(1);
        out.writeBoolean(true);
        out.writeLong(2);
        out.writeBoolean(false);
        out.writeBoolean(false);
        // Two entries, each an id followed by a slash-form class name.
        out.writeInt(2);
        out.writeLong(1);
        out.writeUTF("com/app/A");
        out.writeLong(2);
        out.writeUTF("com/app/B");
        LoadInfo info = new LoadInfo();
        info.read(new VersionedDataInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 8), 41);

        // org.lib.C newly profiled; ignoring A.run retransforms A and its dependent B
        assertEquals(3, info.countMismatchedClasses(Arrays.asList("com.app.*", "org.lib.*"),
                Collections.singleton(new LoadInfo.IgnoredMethod("com.app.A", "run", "()V")), false, false));
        // the subclass setting changed: every profiled class
        assertEquals(2, info.countMismatchedClasses(Arrays.asList("com.app.*"),
                Collections.<LoadInfo.IgnoredMethod>emptySet(), true, false));
    }
}
