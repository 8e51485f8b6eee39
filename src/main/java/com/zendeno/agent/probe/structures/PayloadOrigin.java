package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * The origin taken from a freshly filled payload; the values are copied, since the payload is
 * reused.
 */
public class PayloadOrigin extends Origin {

    public PayloadOrigin(BasePayloadInfo payload) {
        // Takes the ids now, so refilling the payload later leaves this origin unchanged.
        super(payload);
    }
}
