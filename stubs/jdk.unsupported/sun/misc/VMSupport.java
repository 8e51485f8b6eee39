/*
 * Compile-time stand-in for sun.misc.VMSupport, which JDK 17 no longer has. It is
 * handed to javac with --patch-module only, so com.zendeno.agent.h compiles; no class
 * is emitted, and at run time h's own catch answers the empty list.
 */
package sun.misc;

import java.util.Properties;

public class VMSupport {

    /**
     * Always throws, unlike the real method, which returns the agent properties.
     */
    public static Properties getAgentProperties() {
        throw new UnsupportedOperationException();
    }
}
