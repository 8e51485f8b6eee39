package com.zendeno.agent.util;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.hibernate.JpaSettings;
import com.zendeno.agent.probe.intercept.IntegerList;
import com.zendeno.agent.probe.jdbc.JmsConfig;
import com.zendeno.agent.probe.jdbc.MongoProbeConfig;
import com.zendeno.agent.probe.jdbc.PreparedStatementConfig;
import com.zendeno.agent.probe.jdbc.RequestResolverProbe;
import com.zendeno.agent.probe.jdbc.RmiProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for reading the agent's XML configuration.
 */
public class XmlUtils {

    /**
     * Returns the first child element with the given name.
     *
     * @throws IOException if there is none
     */
    public static XMLElement getChild(XMLElement parent, String name) throws IOException {
        return getChild(parent, name, true);
    }

    /**
     * Returns the first child element with the given name. If there is none, a required child
     * throws an IOException and an optional one gives null.
     */
    public static XMLElement getChild(XMLElement parent, String name, boolean required) throws IOException {
        // Only direct children are searched, by exact name. Later children with the same name are
        // ignored.
        for (XMLElement child : parent.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        if (required) {
            throw new IOException("Element \"" + name + "\" is missing in element \"" + parent.getName() + "\"");
        }
        return null;
    }

    /**
     * The text of the first child element with the given name, or null if there is no such child
     * or it has no text.
     */
    public static String getChildText(XMLElement parent, String name) {
        for (XMLElement child : parent.getChildren()) {
            if (name.equals(child.getName())) {
                // Stops at the first child with the name, even if it has no text.
                return child.getContent();
            }
        }
        return null;
    }

    /**
     * The attribute value, or an empty string if the attribute is absent.
     */
    public static String getString(XMLElement element, String attributeName) {
        // Absent and empty attributes give the same result.
        return element.getStringAttribute(attributeName, "");
    }

    /**
     * Creates the directory of a temp file that the front end reads, and has the file deleted when
     * the JVM exits.
     */
    public static void initTempFile(File file) {
        // The absolute form gives a bare file name the working directory as parent, instead of
        // null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored. If the directory cannot be made, the later write to
            // the file fails.
            parent.mkdirs();
        }
        // Deletion happens only on normal JVM termination. The file need not exist yet.
        file.deleteOnExit();
    }

    /**
     * A new configuration object for the built-in probe with the given name, or null if that probe
     * has no configuration of its own.
     */
    public static XmlProbeBase findProbe(String probeName) {
        // Names are compared exactly, and a null name throws NullPointerException. Each call
        // returns a new object, so calls never share settings.
        if (probeName.equals("builtin.JdbcProbe")) {
            return new PreparedStatementConfig();
        } else if (probeName.equals("builtin.JmsProbe")) {
            return new JmsConfig();
        } else if (probeName.equals("builtin.ServletProbe")) {
            return new RequestResolverProbe();
        } else if (probeName.equals("builtin.RmiProbe")) {
            return new RmiProbeConfig();
        } else if (probeName.equals("builtin.MongoDbProbe")) {
            return new MongoProbeConfig();
        } else if (probeName.equals("builtin.PersistenceProbe")) {
            return new JpaSettings();
        } else if (probeName.equals("builtin.TrackingInterceptor")) {
            return new IntegerList();
        }
        return null;
    }
}
