/*
 * Gathers the payload entries recorded in call trees and merges equal entries. collectPayloads
 * returns a single tree's entries directly, or merges those of several trees. filterByCallTree and
 * filterByThread select from a given payload collection by call tree or by thread, and merge
 * copies of the matches. Results come from two fields that are reused across calls, so each call
 * clears what the previous one returned.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.MergedTreePayload;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.agent.probe.structures.CallTree;
import com.zendeno.agent.util.collections.stats.IdFilter;
import com.zendeno.agent.util.collections.stats.LongArrayIdFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class PayloadCollector {
    /**
     * Maps each merged entry to itself. A lookup with a new, equal entry therefore finds the
     * stored one to merge into; equality is defined by the payload classes.
     */
    private HashMap<BasePayloadInfo, BasePayloadInfo> mergedPayloads = new HashMap<BasePayloadInfo, BasePayloadInfo>();
    private ArrayList<BasePayloadInfo> payloadList = new ArrayList<BasePayloadInfo>();

    /**
     * With one id the tree's entries are returned unmerged. With several ids, equal entries across
     * trees are merged without deep copies. An id missing from the map contributes nothing. The
     * result is the reused list or a key-set view, so it changes on the next call.
     */
    public Collection<BasePayloadInfo> collectPayloads(Map<Integer, CallTree> map, int[] callTreeIds) {
        if (callTreeIds.length == 1) {
            payloadList.clear();
            CallTree callTree = map.get(callTreeIds[0]);
            if (callTree != null) {
                BasePayloadInfo[] payloadInfos = callTree.payloads;
                if (payloadInfos != null) {
                    // When payloadPosition lies within the array, the two loops together visit
                    // every index in ascending order. Only entries with a positive count are kept.
                    for (int i = 0; i < payloadInfos.length && i < callTree.payloadPosition; i++) {
                        BasePayloadInfo payloadInfo = payloadInfos[i];
                        if (payloadInfo != null && payloadInfo.getCount() > 0) {
                            payloadList.add(payloadInfo);
                        }
                    }
                    for (int i = callTree.payloadPosition; i < payloadInfos.length; i++) {
                        BasePayloadInfo payloadInfo = payloadInfos[i];
                        if (payloadInfo != null && payloadInfo.getCount() > 0) {
                            payloadList.add(payloadInfo);
                        }
                    }
                }
            }
            return payloadList;
        } else {
            mergedPayloads.clear();
            for (int callTreeId : callTreeIds) {
                CallTree callTree = map.get(callTreeId);
                if (callTree != null) {
                    BasePayloadInfo[] payloadInfos = callTree.payloads;
                    if (payloadInfos != null) {
                        for (int i = 0; i < payloadInfos.length && i < callTree.payloadPosition; i++) {
                            BasePayloadInfo payloadInfo = payloadInfos[i];
                            if (payloadInfo != null && payloadInfo.getCount() > 0) {
                                mergeInto(0, payloadInfo, false, false);
                            }
                        }
                        for (int i = callTree.payloadPosition; i < payloadInfos.length; i++) {
                            BasePayloadInfo payloadInfo = payloadInfos[i];
                            if (payloadInfo != null && payloadInfo.getCount() > 0) {
                                mergeInto(0, payloadInfo, false, false);
                            }
                        }
                    }
                }
            }
            return mergedPayloads.keySet();
        }
    }

    /**
     * Type 0 accepts any payload; otherwise only payloads of that type are merged. Each accepted
     * payload is wrapped in a new entry, which is merged into an equal stored entry if there is
     * one, or else stored.
     */
    private void mergeInto(int type, BasePayloadInfo payloadInfo, boolean deepCopy, boolean entryCallStyle) {
        if (type == 0 || payloadInfo.getType() == type) {
            PayloadEntry keyValue = createMerged(payloadInfo, deepCopy, entryCallStyle);
            PayloadEntry value = (PayloadEntry) mergedPayloads.get(keyValue);
            if (value != null) {
                value.merge(keyValue);
            } else {
                mergedPayloads.put(keyValue, keyValue);
            }
        }
    }

    /**
     * Deep copies become MergedTreePayload when entryCallStyle is set and MergedPayload otherwise.
     * Without a deep copy, a plain PayloadEntry wraps the payload.
     */
    private PayloadEntry createMerged(BasePayloadInfo payloadInfo, boolean deepCopy, boolean entryCallStyle) {
        PayloadEntry keyValue;
        if (deepCopy) {
            if (entryCallStyle) {
                keyValue = new MergedTreePayload(payloadInfo);
            } else {
                keyValue = new MergedPayload(payloadInfo);
            }
        } else {
            keyValue = new PayloadEntry(payloadInfo);
        }
        return keyValue;
    }

    public void clear() {
        mergedPayloads.clear();
        payloadList.clear();
    }

    /**
     * Each payload's own type is passed to mergeInto, so every payload whose call tree id passes
     * the filter is merged as a deep copy.
     */
    public Collection<BasePayloadInfo> filterByCallTree(Collection<BasePayloadInfo> payloads, long[] callTreeIds, boolean entryCallStyle) {
        mergedPayloads.clear();
        IdFilter callTreeFilter = new LongArrayIdFilter(callTreeIds);
        for (BasePayloadInfo payload : payloads) {
            if (callTreeFilter.contains(payload.getCallTreeId())) {
                mergeInto(payload.getType(), payload, true, entryCallStyle);
            }
        }
        return mergedPayloads.keySet();
    }

    /**
     * Only payloads with call tree id 0 are considered. A null threadIds array accepts all
     * threads; otherwise the payload's thread manager id must be listed.
     */
    public Collection<BasePayloadInfo> filterByThread(Collection<BasePayloadInfo> payloads, long[] threadIds, boolean entryCallStyle) {
        mergedPayloads.clear();
        IdFilter threadFilter = null;
        if (threadIds != null) {
            threadFilter = new LongArrayIdFilter(threadIds);
        }
        for (BasePayloadInfo payload : payloads) {
            if (payload.getCallTreeId() == 0) {
                if (threadFilter == null || threadFilter.contains(payload.getThreadManagerId())) {
                    mergeInto(payload.getType(), payload, true, entryCallStyle);
                }
            }
        }
        return mergedPayloads.keySet();
    }

}
