/*
 * Supplies JVM arguments through one instance chosen when the class loads. On Java versions
 * starting with "1.5", or if loading fails, it uses this base class, which returns an empty list;
 * otherwise it uses an instance of h created by reflection.
 */
package com.zendeno.agent;

import java.util.Collections;
import java.util.List;

public class JvmArgsProvider
{
    private static JvmArgsProvider instance;

    static
    {
        try
        {
            if (System.getProperty("java.version").startsWith("1.5"))
            {
                instance = new JvmArgsProvider();
            }
            else
            {
                instance = (JvmArgsProvider) Class.forName("com.zendeno.agent.h").newInstance();
            }
        }
        catch (Throwable th)
        {
            instance = new JvmArgsProvider();
        }
    }

    public static JvmArgsProvider getInstance()
    {
        return instance;
    }

    protected JvmArgsProvider()
    {

    }

    public List<String> getJvmArgs()
    {
        return Collections.emptyList();
    }
}
