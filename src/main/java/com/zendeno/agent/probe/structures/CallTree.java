package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.Map;

/**
 * The payloads of one call tree. The first cap payloads fill the array; after that each new payload
 * replaces the oldest at payloadPosition, which is dropped from the thread's duplicate map so that
 * nothing is merged into it any more. Payloads appended beyond the capped part are kept as well.
 */
public class CallTree {

    public BasePayloadInfo[] payloads;
    public int size;
    public int payloadPosition;

    private final int cap;

    public CallTree(BasePayloadInfo payload, int cap, Map<BasePayloadInfo, BasePayloadInfo> duplicateMap) {
        // A negative cap counts as 0.
        this.cap = cap < 0 ? 0 : cap;
        payloads = new BasePayloadInfo[this.cap];
        add(payload, duplicateMap);
    }

    public synchronized void add(BasePayloadInfo payload, Map<BasePayloadInfo, BasePayloadInfo> duplicateMap) {
        if (cap == 0) {
            // With cap 0 nothing is kept, and the payload leaves the duplicate map so nothing
            // merges into it.
            duplicateMap.remove(payload);
            return;
        }
        if (size < cap) {
            payloads[size++] = payload;
            // With cap 3, the third add wraps the position to 0, the oldest payload.
            payloadPosition = size % cap;
        } else {
            BasePayloadInfo dropped = payloads[payloadPosition];
            if (dropped != null) {
                duplicateMap.remove(dropped);
            }
            payloads[payloadPosition] = payload;
            payloadPosition = (payloadPosition + 1) % cap;
        }
    }

    /**
     * Adds a payload beyond the capped part.
     */
    public synchronized void append(BasePayloadInfo payload) {
        // The array grows by one on each append. Appended payloads sit past the cap and are never
        // overwritten, and size counts only the capped part.
        BasePayloadInfo[] newPayloads = new BasePayloadInfo[payloads.length + 1];
        System.arraycopy(payloads, 0, newPayloads, 0, payloads.length);
        newPayloads[payloads.length] = payload;
        payloads = newPayloads;
    }
}
