package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The stream that triggers, actions and scripts write their messages and stack traces to.
 */
public class TriggerLog {

    /**
     * Replaced by init, so code that writes to the log reads the field at each use.
     */
    public static PrintStream out = System.err;

    /**
     * A non-empty "logFile" attribute of the triggers element appends to that file; otherwise
     * messages go to standard error. If the file cannot be opened, standard error is used.
     */
    public static void init(XMLElement triggersElement) {
        String logFile = triggersElement.getStringAttribute("logFile", "");
        if (logFile.length() == 0) {
            out = System.err;
            return;
        }
        try {
            // Appends, so earlier output is kept. Autoflush pushes each println to the file.
            out = new PrintStream(new FileOutputStream(logFile, true), true);
        } catch (IOException e) {
            System.err.println("ZendeNo> Could not open trigger log " + logFile + ": " + e.getMessage());
            out = System.err;
        }
    }
}
