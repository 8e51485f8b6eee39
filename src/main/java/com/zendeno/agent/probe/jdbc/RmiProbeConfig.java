/*
 * Holds the RMI probe's split mode and its client and server recording switches. readScriptConfig
 * loads them from a script XML element, processEnter writes them to an element as strings and
 * processExit reads them back. RmiProbe.setConfiguration takes the values through the getters.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiProbeConfig extends XmlProbeBase {
    private static final String SPLIT_ATTRIBUTE = "split";
    private static final String RECORD_CLIENT_ATTRIBUTE = "recordClient";
    private static final String RECORD_SERVER_ATTRIBUTE = "recordServer";

    /**
     * Split modes; per connection is the default.
     */
    public static final int SPLIT_NONE = 0;
    public static final int SPLIT_PER_CONNECTION = 1;
    public static final int SPLIT_PER_CALL = 2;

    private int splitMode = SPLIT_PER_CONNECTION;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public int getSplitMode() {
        return splitMode;
    }

    public void setSplitMode(int splitMode) {
        this.splitMode = splitMode;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void readScriptConfig(XMLElement elem) throws IOException {
        super.readScriptConfig(elem);
        // Each attribute falls back to the current value when it is absent, so values already set
        // survive a partial element.
        splitMode = elem.getIntAttribute(SPLIT_ATTRIBUTE, splitMode);
        recordClient = elem.getBooleanAttribute(RECORD_CLIENT_ATTRIBUTE, recordClient);
        recordServer = elem.getBooleanAttribute(RECORD_SERVER_ATTRIBUTE, recordServer);
    }

    @Override
    public void processExit(Object elem) {
        // Integer.parseInt throws NumberFormatException on a non-numeric split value.
        // Boolean.valueOf reads any text other than true, in any case, as false.
        splitMode = Integer.parseInt(getAttribute(elem, SPLIT_ATTRIBUTE, String.valueOf(splitMode)));
        recordClient = Boolean.valueOf(getAttribute(elem, RECORD_CLIENT_ATTRIBUTE, String.valueOf(recordClient)));
        recordServer = Boolean.valueOf(getAttribute(elem, RECORD_SERVER_ATTRIBUTE, String.valueOf(recordServer)));
    }

    @Override
    public void processEnter(Object elem) {
        setAttribute(elem, SPLIT_ATTRIBUTE, String.valueOf(splitMode));
        setAttribute(elem, RECORD_CLIENT_ATTRIBUTE, String.valueOf(recordClient));
        setAttribute(elem, RECORD_SERVER_ATTRIBUTE, String.valueOf(recordServer));
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only the three fields here, not any state held in
        // XmlProbeBase.
        if (this == o) return true;
        if (!(o instanceof RmiProbeConfig)) return false;

        RmiProbeConfig that = (RmiProbeConfig) o;

        if (recordClient != that.recordClient) return false;
        if (recordServer != that.recordServer) return false;
        if (splitMode != that.splitMode) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: split 1 with both flags true gives 1, then 31*1+1 = 32, then 31*32+1 = 993.
        int result = splitMode;
        result = 31 * result + (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
