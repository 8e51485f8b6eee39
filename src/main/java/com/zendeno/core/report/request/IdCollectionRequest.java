/*
 * Carries a collection of ids, a second collection of extra ids, and an IdKind that says how the
 * ids are to be read, on top of the kind kept by BaseRequest.
 */
package com.zendeno.core.report.request;

import java.util.Collection;
import java.util.Collections;

public class IdCollectionRequest extends BaseRequest {

    private IdKind idKind;

    private Collection<Long> ids;

    private Collection<Long> extraIds;

    public IdCollectionRequest(int kind, Collection<Long> ids, IdKind idKind) {
        // The short form passes an empty list as the extra ids, so getExtraIds returns an empty
        // collection rather than null on this path.
        this(kind, ids, Collections.emptyList(), idKind);
    }

    public IdCollectionRequest(int kind, Collection<Long> ids, Collection<Long> extraIds, IdKind idKind) {
        super(kind);
        this.ids = ids;
        this.extraIds = extraIds;
        this.idKind = idKind;
    }

    public Collection<Long> getIds() {
        return ids;
    }

    public Collection<Long> getExtraIds() {
        return extraIds;
    }

    public IdKind getIdKind() {
        return idKind;
    }

    public enum IdKind {

        ITEM_ID, CLASS_ID, TAG

    }

}
