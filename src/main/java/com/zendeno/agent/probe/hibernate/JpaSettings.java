/*
 * Keeps four boolean settings, all true by default, and moves them between fields and XML
 * attributes under fixed keys. readScriptConfig and processExit read all four, processEnter writes
 * all four, and equals and hashCode use exactly these four.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaSettings extends XmlProbeBase {
    private static final String HIBERNATE3_KEY = "hibernate3";
    private static final String HIBERNATE4_KEY = "hibernate4";
    private static final String ECLIPSELINK23_KEY = "eclipseLink23";
    private static final String OPENJPA21_KEY = "openJpa21";
    private boolean hibernate3Enabled = true;
    private boolean hibernate4Enabled = true;
    private boolean eclipseLink23Enabled = true;
    private boolean openJpa21Enabled = true;

    public boolean getOpenJpa21Enabled() {
        return this.openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean openJpa21Enabled) {
        this.openJpa21Enabled = openJpa21Enabled;
    }

    public boolean getHibernate3Enabled() {
        return this.hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean hibernate3) {
        this.hibernate3Enabled = hibernate3;
    }

    public boolean getHibernate4Enabled() {
        return this.hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean hibernate4) {
        this.hibernate4Enabled = hibernate4;
    }

    public boolean getEclipseLink23Enabled() {
        return this.eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean eclipseLink23) {
        this.eclipseLink23Enabled = eclipseLink23;
    }

    @Override
    public void readScriptConfig(XMLElement probeElement) throws IOException {
        super.readScriptConfig(probeElement);
        // A missing attribute counts as true, the same as the field defaults.
        this.hibernate3Enabled = probeElement.getBooleanAttribute(HIBERNATE3_KEY, true);
        this.hibernate4Enabled = probeElement.getBooleanAttribute(HIBERNATE4_KEY, true);
        this.eclipseLink23Enabled = probeElement.getBooleanAttribute(ECLIPSELINK23_KEY, true);
        this.openJpa21Enabled = probeElement.getBooleanAttribute(OPENJPA21_KEY, true);
    }

    @Override
    public void processExit(Object o) {
        // A missing attribute defaults to "true". Any text other than "true", in any letter case,
        // parses as false.
        this.hibernate3Enabled = Boolean.parseBoolean(getAttribute(o, HIBERNATE3_KEY, "true"));
        this.hibernate4Enabled = Boolean.parseBoolean(getAttribute(o, HIBERNATE4_KEY, "true"));
        this.eclipseLink23Enabled = Boolean.parseBoolean(getAttribute(o, ECLIPSELINK23_KEY, "true"));
        this.openJpa21Enabled = Boolean.parseBoolean(getAttribute(o, OPENJPA21_KEY, "true"));
    }

    @Override
    public void processEnter(Object xmlProbeElement) {
        // Writes each flag as the text "true" or "false" under the same keys that processExit and
        // readScriptConfig read.
        setAttribute(xmlProbeElement, HIBERNATE3_KEY, Boolean.toString(this.hibernate3Enabled));
        setAttribute(xmlProbeElement, HIBERNATE4_KEY, Boolean.toString(this.hibernate4Enabled));
        setAttribute(xmlProbeElement, ECLIPSELINK23_KEY, Boolean.toString(this.eclipseLink23Enabled));
        setAttribute(xmlProbeElement, OPENJPA21_KEY, Boolean.toString(this.openJpa21Enabled));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a JpaSettings, and after this check only the four flags decide equality.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JpaSettings that = (JpaSettings) o;
        if (this.eclipseLink23Enabled != that.eclipseLink23Enabled) {
            return false;
        }
        if (this.hibernate3Enabled != that.hibernate3Enabled) {
            return false;
        }
        if (this.hibernate4Enabled != that.hibernate4Enabled) {
            return false;
        }
        if (this.openJpa21Enabled != that.openJpa21Enabled) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the flags in as 1 or 0 in the order hibernate3, hibernate4, eclipseLink23,
        // openJpa21, with multiplier 31. All true gives 31*(31*(31*1+1)+1)+1 = 30784, and all
        // false gives 0.
        return 31 * (31 * (31 * (this.hibernate3Enabled ? 1 : 0) + (this.hibernate4Enabled ? 1 : 0)) + (this.eclipseLink23Enabled ? 1 : 0)) + (this.openJpa21Enabled ? 1 : 0);
    }
}
