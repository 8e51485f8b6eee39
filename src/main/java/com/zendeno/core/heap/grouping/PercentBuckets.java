/*
 * Buckets percentages into tens with labels such as 40 - 49% plus suffix; 100 joins the 90 bucket,
 * whose label runs to 100.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.decode.HeapAnalysisSession;

public class PercentBuckets extends BaseGrouping {
    private boolean percentMode;

    public PercentBuckets(long rootSetCount, HeapAnalysisSession session, boolean percentMode) {
        super(rootSetCount, session);
        this.percentMode = percentMode;
    }

    @Override
    protected String groupLabel(String suffix, Long percent) {
        return percent + " - " + (percent == 90 ? 100 : (percent + 9)) + (percentMode ? "% " : " ") + suffix;
    }

    @Override
    protected long toGroupKey(long value) {
        if (value == 100) {
            return 90;
        }
        // Integer division floors to the decade, e.g. 47 / 10 * 10 = 40.
        return value / 10 * 10;
    }
}
