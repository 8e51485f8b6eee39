/*
 * Holds the JMS probe's two recording switches and its description script. The switches default to
 * true, are read from XML attributes in readScriptConfig, and are copied as strings to and from a
 * state object in processEnter and processExit. equals and hashCode look only at the two switches.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

/**
 * Configuration of the JMS probe: which kinds of messages are recorded and an optional script that
 * describes a message.
 */
public class JmsConfig extends XmlProbeBase {

    private static final String RECORD_SYNCHRONOUS_KEY = "recordSynchronous";
    private static final String RECORD_ASYNCHRONOUS_KEY = "recordAsynchronous";

    public static final String DESCRIPTION_SCRIPT_NAME = "descriptionScript";

    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;

    public boolean isRecordSynchronous() {
        return recordSynchronous;
    }

    public boolean isRecordAsynchronous() {
        return recordAsynchronous;
    }

    public Script getDescriptionScript() {
        return getScript(DESCRIPTION_SCRIPT_NAME);
    }

    @Override
    public void readScriptConfig(XMLElement xml) throws IOException {
        super.readScriptConfig(xml);
        // A missing attribute keeps the default of true.
        this.recordSynchronous = xml.getBooleanAttribute(RECORD_SYNCHRONOUS_KEY, true);
        this.recordAsynchronous = xml.getBooleanAttribute(RECORD_ASYNCHRONOUS_KEY, true);
    }

    @Override
    public void processExit(Object state) {
        // Boolean.valueOf is true only for "true" in any letter case, so any other text turns
        // recording off; a missing attribute reads as "true".
        recordSynchronous = Boolean.valueOf(getAttribute(state, RECORD_SYNCHRONOUS_KEY, "true"));
        recordAsynchronous = Boolean.valueOf(getAttribute(state, RECORD_ASYNCHRONOUS_KEY, "true"));
    }

    @Override
    public void processEnter(Object state) {
        // Written as "true" or "false", which processExit reads back unchanged.
        setAttribute(state, RECORD_SYNCHRONOUS_KEY, Boolean.toString(recordSynchronous));
        setAttribute(state, RECORD_ASYNCHRONOUS_KEY, Boolean.toString(recordAsynchronous));
    }

    @Override
    public String[] getScriptNames() {
        return new String[] {DESCRIPTION_SCRIPT_NAME};
    }

    /**
     * The description script gets the message and returns its description.
     */
    @Override
    public Class[] getArgumentTypes(String scriptName) {
        // The same signature is returned for any scriptName, since only one script is named.
        return new Class[] {Object.class};
    }

    @Override
    public String[] getArgumentNames(String scriptName) {
        return new String[] {"message"};
    }

    @Override
    public Class getReturnType(String scriptName) {
        return String.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JmsConfig that = (JmsConfig) o;

        return recordSynchronous == that.recordSynchronous && recordAsynchronous == that.recordAsynchronous;
    }

    @Override
    public int hashCode() {
        // Each combination gets its own value: both on gives 3, only synchronous 2, only
        // asynchronous 1, none 0.
        return (recordSynchronous ? 2 : 0) + (recordAsynchronous ? 1 : 0);
    }
}
