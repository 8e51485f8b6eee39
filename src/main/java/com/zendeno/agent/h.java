/*
 * Reads the sun.jvm.args agent property, splits it on spaces and keeps, in order, only the
 * arguments starting with -XX:+UseParNewGC or -XX:+UseConcMarkSweepGC: "-Xmx1g -XX:+UseParNewGC"
 * yields ["-XX:+UseParNewGC"]. Any failure is swallowed and whatever was collected so far,
 * possibly nothing, is returned.
 */
package com.zendeno.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.misc.VMSupport;

public class h extends JvmArgsProvider
{
    @Override
    public List<String> getJvmArgs()
    {
        List<String> result = new ArrayList<String>();

        try
        {
            Properties props = VMSupport.getAgentProperties();
            String argString = props.getProperty("sun.jvm.args");
            if (argString != null && argString.trim().length() > 0)
            {
                StringTokenizer stringTokenizer = new StringTokenizer(argString, " ");
                while (stringTokenizer.hasMoreTokens())
                {
                    final String argument = stringTokenizer.nextToken();
                    if (argument.startsWith("-XX:+UseParNewGC") || argument.startsWith("-XX:+UseConcMarkSweepGC"))
                    {
                        result.add(argument);
                    }
                }
            }
        }
        catch (Throwable th)
        {

        }

        return result;
    }
}
