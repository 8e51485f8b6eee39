/*
 * Loads the agent's native library by trying each entry of a path list in turn, then the JVM
 * library path, then a platform subdirectory of the agent base directory.
 */
package com.zendeno.agent;

import com.util.bean.Platform;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader
{
    public final static String LIBRARY_BASE_NAME = "jprofilerti";

    public static void loadNativeLibrary(String nativeLibPath)
    {
        String nativeLibName = Platform.getNativeLibraryFileName(LIBRARY_BASE_NAME);

        StringTokenizer stringTokenizer = new StringTokenizer(nativeLibPath, File.pathSeparator);
        while (stringTokenizer.hasMoreTokens())
        {
            try
            {
                String fullPath = stringTokenizer.nextToken() + File.separator + nativeLibName;
                // System.load needs an absolute path, hence getAbsolutePath; the first entry that
                // loads ends the method.
                System.load(new File(fullPath).getAbsolutePath());
                return;
            }
            catch (UnsatisfiedLinkError ignored)
            {
                // after the last path entry, fall back to the library path and the agent directory
                if (!stringTokenizer.hasMoreTokens())
                {
                    try
                    {
                        System.loadLibrary(LIBRARY_BASE_NAME);
                    }
                    catch (UnsatisfiedLinkError ignored2)
                    {
                        try
                        {
                            File agentBaseDir = Platform.getBaseDirectory();
                            if (agentBaseDir != null)
                            {
                                // getPlatformName receives true unless sun.arch.data.model is
                                // exactly "32", so a missing property also passes true.
                                String fullPath = agentBaseDir + File.separator + Platform.getPlatformName(!"32".equals(System.getProperty("sun.arch.data.model"))) + File.separator + nativeLibName;
                                System.load(new File(fullPath).getAbsolutePath());
                            }
                        }
                        catch (UnsatisfiedLinkError ignored3)
                        {
                            // An error is raised only when this last attempt fails; an empty
                            // nativeLibPath yields no tokens, so none of the fallbacks is tried.
                            throw new UnsatisfiedLinkError("Could not find " + nativeLibName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}
