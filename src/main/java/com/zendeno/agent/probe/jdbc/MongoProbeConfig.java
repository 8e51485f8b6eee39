/*
 * Holds the MongoDB probe's single keepPrimitiveData flag, which defaults to false.
 * readScriptConfig reads it from an XML attribute. processEnter writes it onto a target as "true"
 * or "false", and processExit reads it back. equals and hashCode compare only this flag and the
 * exact class.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Probe settings for MongoDB.
 */
public class MongoProbeConfig extends XmlProbeBase {
    private static final String KEEP_PRIMITIVE_ATTRIBUTE = "keepPrimitiveData";

    private boolean keepPrimitiveData = false;

    public boolean isKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean keepValues) {
        this.keepPrimitiveData = keepValues;
    }

    @Override
    public void readScriptConfig(XMLElement element) throws IOException {
        super.readScriptConfig(element);
        // A missing attribute gives false.
        keepPrimitiveData = element.getBooleanAttribute(KEEP_PRIMITIVE_ATTRIBUTE, false);
    }

    @Override
    public void processExit(Object target) {
        // Any attribute text other than true, ignoring case, reads as false.
        keepPrimitiveData = Boolean.parseBoolean(getAttribute(target, KEEP_PRIMITIVE_ATTRIBUTE, "false"));
    }

    @Override
    public void processEnter(Object target) {
        setAttribute(target, KEEP_PRIMITIVE_ATTRIBUTE, Boolean.toString(keepPrimitiveData));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MongoProbeConfig that = (MongoProbeConfig) o;

        if (keepPrimitiveData != that.keepPrimitiveData)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (keepPrimitiveData ? 1 : 0);
    }
}
