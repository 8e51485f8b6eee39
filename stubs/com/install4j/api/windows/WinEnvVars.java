/*
 * Stand-in for the installer runtime's Windows environment reader (not available here):
 * only what com.util.bean.Platform calls. Reads the process environment.
 */
package com.install4j.api.windows;

import java.util.Properties;

public class WinEnvVars {

    public static Properties getenv() {
        Properties properties = new Properties();
        properties.putAll(System.getenv());
        return properties;
    }
}
