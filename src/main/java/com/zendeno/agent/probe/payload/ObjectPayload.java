package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext2;

/**
 * A payload of a given type that carries an object value besides its description.
 */
public class ObjectPayload extends BasePayloadInfo {

    private Object value;

    public ObjectPayload(Object descriptor, Object value, int type) {
        super(descriptor);
        this.value = value;
        // The type is set after the super constructor, and it takes part in equals and hashCode.
        this.type = type;
    }

    public ObjectPayload(ProbeContext2 context, String description, Object value, int type) {
        super(context, description);
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }
}
