/*
 * Fixed table of component kinds, each with a numeric id and two flags: whether the kind is remote
 * and whether it is an EJB kind. fromId maps a stored id back to its constant.
 */
package com.zendeno.core.heap;

public enum ComponentType {
    NONE                  ( 0, false, false),
    SERVLET               ( 1, false, false),
    JSP                   ( 2, true, false),
    EJB_OBJECT            ( 3, true, true),
    EJB_HOME              ( 4, true, true),
    FILTER                ( 5, false, false),
    EJB_STATEFUL          ( 6, false, true),
    EJB_STATELESS         ( 7, false, true),
    EJB_MESSAGE_DRIVEN    ( 8, false, true),
    EJB_ENTITY            ( 9, false, true),
    RMI_REMOTE            (10, true, false),
    RMI_IMPL              (11, false, false),
    WEB_SERVICE           (12, true, false),
    EJB_REMOTE            (13, true, true),
    EJB_SINGLETON         (14, false, true),
    /**
     * Ids jump from 14 to 50 and then 80, so ids cannot be used as indexes into values().
     */
    PAYLOAD_CLASS         (50, false, false),
    CUMULATION_CLASS      (80, false, false),
    ;

    /**
     * Linear scan over all constants. An id with no match, such as 20, throws AssertionError
     * instead of returning null, so callers must only pass ids that appear in the table above.
     */
    public static ComponentType fromId(int id) {
        for (ComponentType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }

        throw new AssertionError("no component type with id " + id + " found");
    }

    private int id;
    private boolean remote;
    private boolean ejb;

    private ComponentType(int id, boolean remote, boolean ejb) {
        this.id = id;
        this.remote = remote;
        this.ejb = ejb;
    }

    public int getId() {
        return id;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isEjb() {
        return ejb;
    }
}
