/*
 * Holds one switch, recordParameters, for whether prepared statement parameters are recorded. It
 * is read from an XML attribute, written into a state object by processEnter and read back by
 * processExit under the same key, and is the only value compared by equals and hashCode.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PreparedStatementConfig extends XmlProbeBase {

    private static final String PARAMETERS_KEY = "preparedStatementParameters";

    private boolean recordParameters;

    public boolean getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(boolean recordParameters) {
        this.recordParameters = recordParameters;
    }

    @Override
    public void readScriptConfig(XMLElement xml) throws IOException {
        super.readScriptConfig(xml);
        // A missing attribute leaves recording off.
        this.recordParameters = xml.getBooleanAttribute(PARAMETERS_KEY, false);
    }

    @Override
    public void processExit(Object state) {
        // A missing attribute yields "", and Boolean.valueOf gives true only for "true" in any
        // case, so anything else turns recording off.
        recordParameters = Boolean.valueOf(getAttribute(state, PARAMETERS_KEY, ""));
    }

    @Override
    public void processEnter(Object state) {
        setAttribute(state, PARAMETERS_KEY, Boolean.toString(recordParameters));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PreparedStatementConfig that = (PreparedStatementConfig) o;

        if (recordParameters != that.recordParameters) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only recordParameters.
        return recordParameters ? 1 : 0;
    }
}
