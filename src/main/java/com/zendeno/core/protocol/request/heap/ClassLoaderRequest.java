package com.zendeno.core.protocol.request.heap;

import com.zendeno.core.report.request.BaseRequest;

/**
 * Asks for a set of the objects whose classes were loaded by one class loader.
 */
public class ClassLoaderRequest extends BaseRequest {
    private final long classLoaderId;

    /**
     * The set id goes to the base request. The loader id selects the objects whose classes that
     * loader loaded.
     */
    public ClassLoaderRequest(int setId, long classLoaderId) {
        super(setId);
        this.classLoaderId = classLoaderId;
    }

    public long getClassLoaderId() {
        return classLoaderId;
    }
}
