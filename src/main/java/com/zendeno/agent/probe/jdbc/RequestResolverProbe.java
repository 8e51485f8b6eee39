/*
 * Holds the request-resolution settings of a probe and copies them between three places: XML
 * config read by readScriptConfig, string attributes on a control object through processEnter and
 * processExit, and the fields behind the getters and setters. processEnter writes all four values
 * as strings under the same keys processExit parses back, so a write then read returns the same
 * settings. One script, "requestResolver", takes a uri and a query string and returns a String. It
 * counts as instrumented only when resolution is 3.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

public class RequestResolverProbe extends XmlProbeBase {  

    private static final String RESOLUTION_KEY = "resolution";  //단계
    private static final String RETAINED_PARAMETERS_KEY = "retainedParameters";
    private static final String URL_SPLITTING_KEY = "urlSplitting";
    private static final String FULL_QUERY_KEY = "fullQuery";

    public static final int RESOLUTION_1 = 1;
    public static final int RESOLUTION_2 = 2;
    public static final int RESOLUTION_3 = 3;

    public static final String REQUEST_RESOLVER_NAME = "requestResolver";

    /**
     * These defaults match the fallbacks processExit uses when an attribute is absent: resolution
     * 1, empty retained parameters, splitting on and full query off.
     */
    private int resolution = 1;
    private String retainedParameters = "";
    private boolean urlSplitting = true;
    private boolean fullQuery = false;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public boolean isFullQuery() {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery) {
        this.fullQuery = fullQuery;
    }

    public String getRetainedParameters() {
        return retainedParameters;
    }

    public void setRetainedParameters(String retainedParameters) {
        this.retainedParameters = retainedParameters;
    }

    public Script getRequestResolver() {
        return getScript(REQUEST_RESOLVER_NAME);
    }

    @Override
    public void readScriptConfig(XMLElement xmlElement) throws IOException {
        super.readScriptConfig(xmlElement);
        // Absent attributes give resolution 1 and "" for retained parameters, while urlSplitting
        // and fullQuery keep their current field values as defaults.
        this.resolution = xmlElement.getIntAttribute(RESOLUTION_KEY, 1);
        this.retainedParameters = xmlElement.getStringAttribute(RETAINED_PARAMETERS_KEY, "");
        this.urlSplitting = xmlElement.getBooleanAttribute(URL_SPLITTING_KEY, urlSplitting);
        this.fullQuery = xmlElement.getBooleanAttribute(FULL_QUERY_KEY, fullQuery);
    }

     @Override
     public void processExit(Object controlObject) {
        // An absent attribute yields "1"; a present value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        resolution = Integer.parseInt(getAttribute(controlObject, RESOLUTION_KEY, String.valueOf(RESOLUTION_1)));
        retainedParameters = getAttribute(controlObject, RETAINED_PARAMETERS_KEY, "");
        // Boolean.valueOf(String) is true only for "true" in any letter case, so any other stored
        // text reads back as false.
        urlSplitting = Boolean.valueOf(getAttribute(controlObject, URL_SPLITTING_KEY, "true"));
        fullQuery = Boolean.valueOf(getAttribute(controlObject, FULL_QUERY_KEY, "false"));
     }

     @Override
     public void processEnter(Object controlObject) {
        // Each field is stored as text, e.g. resolution 3 becomes "3" and urlSplitting true
        // becomes "true", in the form processExit parses.
        setAttribute(controlObject, RESOLUTION_KEY, String.valueOf(resolution));
        setAttribute(controlObject, RETAINED_PARAMETERS_KEY, retainedParameters);
        setAttribute(controlObject, URL_SPLITTING_KEY, Boolean.toString(urlSplitting));
        setAttribute(controlObject, FULL_QUERY_KEY, Boolean.toString(fullQuery));
     }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestResolverProbe requestResolverProbe = (RequestResolverProbe) o;

        // Resolution is compared, so two probes that differ only in resolution are not equal.
        if (resolution != requestResolverProbe.resolution) return false;
        if (urlSplitting != requestResolverProbe.urlSplitting) return false;
        if (fullQuery != requestResolverProbe.fullQuery) return false;
        // Null-safe comparison: two null retainedParameters are equal, and null never equals a
        // non-null string.
        if (retainedParameters != null ? !retainedParameters.equals(requestResolverProbe.retainedParameters) : requestResolverProbe.retainedParameters != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // The hash combines retainedParameters and urlSplitting, e.g. "" with splitting on gives
        // 31 * 0 + 1 = 1.
        result = (retainedParameters != null ? retainedParameters.hashCode() : 0);
        result = 31 * result + (urlSplitting ? 1 : 0);
        return result;
    }

    public boolean isUrlSplitting() {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting) {
        this.urlSplitting = urlSplitting;
    }

    @Override
    public String[] getScriptNames() {
        return new String[] {REQUEST_RESOLVER_NAME};
    }

    @Override
    public Class[] getArgumentTypes(String s) { //인자 타입정보
        // Two String arguments in the order given by getArgumentNames: uri, then queryString.
        return new Class[]{String.class, String.class};
    }

    @Override
    public String[] getArgumentNames(String scriptName) {
        return new String[]{"uri", "queryString"};
    }

    @Override
    public Class getReturnType(String s) {
        return String.class;
    }

    @Override
    public boolean isInstrumented(String scriptName) {
        // For "requestResolver" the answer depends only on resolution being RESOLUTION_3, so
        // resolution 1 or 2 leaves it off whatever the base class says. Other names defer to the
        // base class.
        return REQUEST_RESOLVER_NAME.equals(scriptName) ? (resolution == RESOLUTION_3) : super.isInstrumented(scriptName);
    }
}
