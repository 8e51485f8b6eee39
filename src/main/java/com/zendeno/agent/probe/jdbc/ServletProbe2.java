/*
 * Tracks servlet requests for the agent; handleServiceCall raises a per-call depth counter on a
 * ServletCallState from getCallState and handleServiceError lowers it, a null Throwable taking the
 * non-exception path. Only the outermost call of a nesting reads the request URI, query string and
 * a header through reflection, opens timed interception methods and, while the context records,
 * builds a ServletPayload. When that outermost call ends, the outcome (completed, error status,
 * exception or not found) is chosen, the payload and a custom event are stored and the state is
 * reset. setConfiguration supplies the URL settings used by buildUrl and filterQuery, several of
 * them static and so shared by every instance.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ClassModeCache;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServletProbe2 extends ServletProbe {
    /**
     * Taken from the resolver's resolution: 3 lets urlScript build the URL and 2 enables query
     * filtering; other values keep only the request URI.
     */
    private int urlMode;
    private Script urlScript;

    /**
     * Prefixes of query parameters to keep, each ending in '='; static, so the last
     * setConfiguration sets it for all instances.
     */
    private static String[] allowedParams = new String[0];
    /**
     * When true, each URL is entered as its own interception method, and URL work runs even while
     * the context is not recording.
     */
    private static boolean trackUrl = false;
    /**
     * When true, the recorded path with its query becomes the event description instead of the
     * payload's own description.
     */
    private static boolean useUrlDescription = false;
    /**
     * Outcome codes passed as each event's custom type; getMetaData groups telemetry by them and
     * names them in this order.
     */
    private static final int OUTCOME_COMPLETED = 0;
    private static final int OUTCOME_ERROR = 1;
    private static final int OUTCOME_EXCEPTION = 2;
    private static final int OUTCOME_NOT_FOUND = 3;

    public ServletProbe2() {
        super("X-ejt-ws-cs");
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Telemetry counts completions, errors (error and exception outcomes together) and
        // not-found outcomes, and averages duration over all four; the custom type names follow
        // outcome codes 0 to 3.
        MetaDataImpl md = (MetaDataImpl)ProbeMetaData.create("Servlet/JSP")
            .payload(true).events(true).telemetry(true);
        md.startTelemetryGroup("Page Impressions", true);
        md.addCountTelemetry("Completed", new int[] {OUTCOME_COMPLETED}, "pi", true);
        md.addCountTelemetry("Errors", new int[] {OUTCOME_ERROR, OUTCOME_EXCEPTION}, "pe", true);
        md.addCountTelemetry("Not Found", new int[] {OUTCOME_NOT_FOUND}, "pn", true);
        md.startTelemetryGroup("Average Request Duration");
        md.addAverageDurationTelemetry("Average Request Duration", new int[] { OUTCOME_COMPLETED, OUTCOME_ERROR,
                                                                              OUTCOME_EXCEPTION, OUTCOME_NOT_FOUND },
            "rd", true);
        md.customTypeNames(new String[] { "Completed", "Error", "Exception", "Not Found" });
        return md;

    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }

    @Override
    protected boolean isServletApiAvailable() {
        return false;
    }

    @Override
    protected void handleServiceCall(Object servlet, Object req) {
        ServletCallState cs = getCallState();
        // The reflection helper is resolved once per call state from the first non-null request
        // and kept only if it resolved.
        if (cs.reflection == null && req != null) {
            ServletReflection r = new ServletReflection(req.getClass());
            if (r.isResolved()) {
                cs.reflection = r;
            }
        }

        // Classification is cached per servlet class; only results 1, 2 and 5 are tracked, and a
        // null servlet gives 0.
        int status = servlet == null ? 0 : classifyRequest(cs, contextImpl, servlet.getClass(), req);
        cs.setStatus(status);
        if (status == 1 || status == 2 || status == 5) {

            try {
                // depth counts nested service calls on this state so only the outermost one does
                // the tracking below; it is raised even for excluded servlets so
                // handleServiceError can balance it.
                cs.depth++;
                boolean trackingEnabled = isTracking();
                boolean recording = trackUrl || contextImpl.isRecording();
                if (cs.depth == 1 && (trackingEnabled || recording)) {
                    Class servletClass = servlet.getClass();

                    String servletClassName = servletClass.getName();
                    if (!excludedServlets.contains(servletClassName)) {

                        String requestUrl = null;
                        String query = null;
                        InterceptionMethodDescriptor imd = null;
                        // Reflective failures are ignored, leaving the URL, query or descriptor
                        // null so the steps that need them are skipped.
                        try {
                            if (cs.reflection != null) {
                                requestUrl = (String)cs.reflection.getRequestUriMethod.invoke(
                                    req, OBJECTS_NO_PARAMETERS);
                                query = (String)cs.reflection.getQueryStringMethod.invoke(req, OBJECTS_NO_PARAMETERS);
                                String tagValue = (String)cs.reflection.getHeaderMethod.invoke(req, servletArgs);
                                if (tagValue != null)
                                    imd = InterceptionMethodDescriptor.parse(tagValue);
                            }
                        } catch (Throwable t) {
                        }

                        if (requestUrl != null && recording) {
                            ServletPayload servletPayload = null;
                            // A payload exists only while the context records; with trackUrl alone
                            // the URL is still built so buildUrl can open its interception method.
                            if (contextImpl.isRecording()) {
                                cs.path = requestUrl + formatQuery(query);
                                cs.servletPayload = servletPayload = new ServletPayload(null);
                                ProbeHandler.fillTimingAndId(contextImpl, servletPayload);
                            }

                            String url = buildUrl(requestUrl, query, cs);
                            if (servletPayload != null) {
                                servletPayload.setDescription(contextImpl, url != null ? url : requestUrl);
                            }
                        }

                        if (imd != null && trackingEnabled) {
                            // endTime is kept so handleServiceError can close this interception
                            // method.
                            cs.endTime = cs.manager.enterInterceptionMethod(imd);
                        }

                    } else {
                        // Excluded servlets are marked committed, so the end of the outermost call
                        // emits no payload or event but still resets the state.
                        cs.committed = true;
                    }
                }
                // pendingCalls counts open calls classified as 2; classifyRequest adds a name
                // mapping only while it is zero.
                if (status == 2) {
                    cs.pendingCalls++;
                }

            } catch (Throwable t) {
                try {
                    // Errors go to handleThrowable, and a failure there is only printed, so
                    // nothing thrown in this block leaves the method.
                    handleThrowable(t);
                } catch (Throwable exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Gives "?" plus the query, or an empty string for a null or blank query.
     */
    private static String formatQuery(String query) {
        if (query != null && query.trim().length() != 0)
            return "?" + query;
        return "";
    }

    /**
     * Only the call that brings depth back to 0 builds the outcome, and the finally block resets
     * the state even if that work throws.
     */
    @Override
    protected void handleServiceError(Throwable t) {
        ServletCallState cs = getCallState();
        int status = cs.getStatus();
        if (status == 1 || status == 2 || status == 5) {

            if (cs.depth > 0) {
                cs.depth--;
                if (cs.depth == 0)
                    try {
                        if (!cs.committed) {
                            int outcome = OUTCOME_COMPLETED;
                            String description = null;
                            Object payload = null;
                            if (cs.servletPayload != null) {
                                cs.servletPayload.calculateTime(contextImpl);
                                contextImpl.storePayload(cs.servletPayload);

                                // With useUrlDescription the recorded path and query replace the
                                // payload's description; otherwise description stays null unless
                                // an error needs one.
                                if (useUrlDescription) {
                                    if (cs.path != null) description = cs.path;
                                }

                                if (t != null) {
                                    if (description == null) description = cs.servletPayload.getDescription();
                                    // One level of cause is unwrapped; that throwable becomes the
                                    // payload and its text is appended, falling back to the class
                                    // name if toString throws.
                                    if (t.getCause() != null) t = t.getCause();
                                    payload = t;
                                    try {
                                        description += " (Throwable: " + t.toString() + ")";
                                    } catch (Throwable exc) {
                                        description += " (Throwable: " + t.getClass().getName() + ")";
                                    }

                                    outcome = OUTCOME_EXCEPTION;
                                } else {
                                    // Here cs.status is tested, not the classification from
                                    // getStatus(): 404 gives not found without touching the
                                    // description, and any other value of 400 or more gives an
                                    // error, e.g. 500 appends " (Status 500)".
                                    if (cs.status == 404) {
                                        payload = Integer.valueOf(cs.status);
                                        outcome = OUTCOME_NOT_FOUND;
                                    } else if (cs.status >= 400) {
                                        payload = Integer.valueOf(cs.status);
                                        if (description == null) {
                                            description = cs.servletPayload.getDescription();
                                        }

                                        description += " (Status " + cs.status + ")";
                                        outcome = OUTCOME_ERROR;
                                    }
                                }
                            }

                            // The header-driven interception method is closed before the URL one,
                            // the reverse of the order in which they were entered.
                            if (cs.endTime != 0)
                                cs.manager.exitInterceptionMethod(cs.endTime, payload);

                            if (cs.startTime != 0) {
                                // If closing the URL interception method returns false, the
                                // outcome falls back to completed.
                                if (!cs.manager.exitInterceptionMethod(cs.startTime, payload))
                                    outcome = OUTCOME_COMPLETED;
                            }

                            if (cs.servletPayload != null) {
                                // The outcome code is passed as the event's custom type; an event
                                // is added only when a payload was recorded.
                                BaseProbeEvent event = (BaseProbeEvent)
                                    contextImpl
                                        .createCustomEventWithPayload(cs.manager, cs.servletPayload, outcome, null);
                                if (description != null) {
                                    event.withDescriptor(contextImpl, description);
                                }

                                contextImpl.addEvent(event);
                            }
                        }
                    } finally {
                        cs.reset();
                    }
            }
            // Lowered for each status-2 call, nested ones included, and never below zero.
            if (status == 2 && cs.pendingCalls > 0) {
                cs.pendingCalls--;
            }
        }
    }

    /**
     * On the first sight of a class the mode is computed and reserved, and for mode 2 with no
     * pending calls the request's servlet path is stored as a name mapping; later calls return the
     * cached value.
     */
    private int classifyRequest(ServletCallState cs, ProbeContext2 ctx, Class clazz, Object req) {
        ClassModeCache recorderDescriptor = ctx.getRecorderDescriptor();
        Integer resultObj = recorderDescriptor.getEntry(clazz);
        int result;
        if (resultObj == null) {
            result = recorderDescriptor.computeMode(clazz);
            recorderDescriptor.reserve(clazz, result);
            if (req != null && result == 2 && cs.pendingCalls == 0)
                addNameMapping(cs, recorderDescriptor, clazz, req);
        } else
            result = resultObj;

        return result;
    }

    private void addNameMapping(ServletCallState cs, ClassModeCache recorderDescriptor, Class clazz, Object req) {
        if (req != null && cs.reflection != null) {
            try {
                // A result that is not a String, or a failed invocation, stores nothing.
                Object paintingName = cs.reflection.getServletPathMethod.invoke(req, OBJECTS_NO_PARAMETERS);
                if (paintingName instanceof String) {
                    String sPaintingName = (String)paintingName;
                    recorderDescriptor.store(clazz, clazz.getName(), sPaintingName, 2);
                }

            } catch (Throwable t) {
            }
        }
    }

    /**
     * Builds the URL from the request URI in sQuery and the query string: in mode 3 the script
     * computes it, falling back to URI plus filtered query if it throws; otherwise filterQuery
     * applies. A null result skips the URL interception method, and any failure is swallowed,
     * returning the result built so far.
     */
    public String buildUrl(String sQuery, String query, ServletCallState cs) {

        // Compress the url by filtering out (almost) unnecessary parameters
        String result = null;

            try {
                if (urlScript != null && urlMode == 3) {
                    try {
                        result = (String)urlScript.evaluate(new Object[] { sQuery, query });
                    } catch (Throwable t) {
                        result = sQuery + filterQuery(query);
                    }
                } else {
                    result = sQuery + filterQuery(query);
                }

                if (result != null) {
                    if (trackUrl) {
                        cs.startTime = cs.manager.enterInterceptionMethod("URL: " + result);
                    }
                }
            } catch (Throwable t) {
            }

        return result;
    }

    /**
     * Keeps the '&'-separated parameters that start with an allowed prefix, in their order; with
     * "id=" allowed, "id=5&idx=2&x=1" gives "?id=5", since the '=' stops idx from matching.
     * Returns an empty string when nothing is kept or filtering is off.
     */
    private String filterQuery(String query) {
        if (query != null && allowedParams.length != 0 && urlMode == 2) {
                StringTokenizer tok = new StringTokenizer(query, "&");
                StringBuilder buf = new StringBuilder();
                while (tok.hasMoreTokens()) {
                    String s = tok.nextToken();

                    for (String allowedParam : allowedParams) {
                        if (s.startsWith(allowedParam)) {
                            if (buf.length() > 0) buf.append('&');
                            buf.append(s);
                            // found url part to keep
                            break;
                        }
                    }
                }

                String p = buf.toString();
                if (p.length() == 0) return "";

                return "?" + p;

        }
        return "";
    }

    /**
     * Settings from a RequestResolverProbe replace the URL options, the static ones for all
     * instances; a DISABLED callback then turns URL tracking off whatever the resolver said.
     */
    @Override
    public void setConfiguration(XmlProbeBase config, ProbeCallback callback, boolean enabledAsDefault) {
        super.setConfiguration(config, callback, enabledAsDefault);

        if (config instanceof RequestResolverProbe) {
            RequestResolverProbe rrp = (RequestResolverProbe)config;
            trackUrl = rrp.isUrlSplitting();
            useUrlDescription = rrp.isFullQuery();
            urlScript = rrp.getRequestResolver();
            urlMode = rrp.getResolution();
                
            replaceParams(rrp.getRetainedParameters());
        }

        if (callback == ProbeCallback.DISABLED) {
            trackUrl = false;
        }
    }

    /**
     * Splits the comma-separated names, trims them and appends '=' so they match whole parameter
     * names, e.g. "id, page" becomes "id=" and "page="; a null argument keeps the current list.
     * Returns the previous array.
     */
    private static String[] replaceParams(String arg) {
        String[] old = allowedParams;
        if (arg != null) {
            StringTokenizer st = new StringTokenizer(arg, ",");
            List<String> list = new ArrayList<>();
            while (st.hasMoreTokens()) {
                list.add(st.nextToken().trim() + '=');
            }
            allowedParams = list.toArray(new String[list.size()]);
        }
        return old;
    }
}
