/*
 * Lists the kinds of asynchronous hand-off between a call site and an execution site, each with a
 * numeric id used on the wire, a short label returned by toString and an HTML description for
 * display. fromId turns a stored id back into a constant, and toEnumSet turns a plain collection
 * into the EnumSet that SourceSetRequest serializes.
 */
package com.zendeno.core.recording;

import java.util.Collection;
import java.util.EnumSet;

public enum AsyncSiteType {
    EXECUTOR("Executors", 2, "The <b>call site</b> is the last profiled method before a task is handed off to an executor service from the <tt>java.util.concurrent</tt> package. The <b>execution site</b> is in the thread that executes the task."),
    AWT("AWT", 3, "The <b>call site</b> is last profiled method before a deferred action is posted to the AWT event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. The <b>execution site</b> is always in the event dispatch thread."),
    SWT("SWT", 4, "The <b>call site</b> is the last profiled method before a deferred action is posted on the UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. The <b>execution site</b> is always in the UI thread. "),
    /**
     * Declared fourth but given id 1, so ids do not follow declaration order; ordinal() and the
     * order of values() cannot stand in for getId().
     */
    THREAD_START("Thread start", 1, "The <b>call site</b> is the last profiled method before <tt>Thread.start()</tt> is called. The <b>execution site</b> is a a top-level node in the started thread. If multiple threads are merged, each recorded execution site is still displayed separately."),
    RMI("RMI", 5, "The <b>call site</b> is the origin of the RMI call, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."),
    EJB("Remote EJB", 6, "The <b>call site</b> is the origin of the remote EJB call, the <b>execution site</b> is in the implementation in the EJB server. Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.JBoss 7.1+ and Weblogic 11+ are supported."),
    WS("Web Services", 7, "The <b>call site</b> is where the web service call is made, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.");

    /**
     * Returns null rather than throwing for an unknown id, unlike the fromId methods of
     * AllocCollectionType and TimeType; fromId(5) gives RMI.
     */
    public static AsyncSiteType fromId(int id) {
        AsyncSiteType[] siteTypes = AsyncSiteType.values();
        int count = siteTypes.length;
        int index = 0;
        while (index < count) {
            AsyncSiteType asyncSiteType = siteTypes[index];
            if (asyncSiteType.getId() == id) {
                return asyncSiteType;
            }
            ++index;
        }
        return null;
    }

    /**
     * A non-empty input keeps only distinct constants, since the result is a set; for example a
     * list of AWT, AWT, EXECUTOR yields a set of two.
     */
    public static EnumSet<AsyncSiteType> toEnumSet(Collection<AsyncSiteType> collection) {
        // EnumSet.copyOf cannot determine the element type of an empty plain collection
        if (collection.size() == 0) return EnumSet.noneOf(AsyncSiteType.class);
        return EnumSet.copyOf(collection);
    }

    /**
     * Short display name returned by toString; the description field holds the longer HTML text.
     */
    private String label;
    private int id;
    private String description;

    private AsyncSiteType(String label, int id, String description) {
        this.label = label;
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
