package com.zendeno.agent;

import org.junit.Test;

/**
 * Controller calls from an application in a JVM without the agent's native library.
 */
public class ControllerImplTest {

    @Test
    public void triggerThreadDumpWithoutNativeLibraryIsIgnored() {
        // The test passes if the call returns without throwing, since this JVM has no native
        // library loaded.
        ControllerImpl.triggerThreadDump();
    }
}
