/*
 * Builds a size histogram for one page of heap objects, and picks the objects of a page whose
 * sizes fall in chosen ranges. Both methods iterate the page from the session, fetch each object's
 * RecordInfo and report per-object progress, so each call is one full pass over the page. The
 * histogram comes back as (size, count) pairs plus the bucket width, which is zero when sizes are
 * exact.
 */
package com.zendeno.core.query;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.memory.LongBox;
import com.zendeno.core.heap.IntPair;
import com.zendeno.core.data.IndexedListRecord;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.report.request.ClassRecordRequest;
import com.zendeno.core.util.collections.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HeapHistogram {

    /**
     * Upper bound on histogram rows: above this many resolved objects, sizes are grouped into at
     * most this many equal-width buckets.
     */
    private static final int BUCKET_COUNT = 10000;

    private HeapAnalysisSession heap;

    public HeapHistogram(HeapAnalysisSession heap) {
        this.heap = heap;
    }

    public IndexedListRecord createChronoData(int set) throws IOException {
        ObjectIdSet input = heap.getPage(set);

        List<IntPair> pairs = new ArrayList<>();
        // The first pair carries the unresolved count under size 0; the size pairs that follow
        // count only objects with positive size.
        pairs.add(new IntPair(0, input.getUnresolvedCount()));

        int totalCount = input.size();
        long processedCount = 0;
        int size2;

        if (input.getResolvedCount() > BUCKET_COUNT) {
            // group by size range
            size2 = (input.getMaxValue() - input.getMinValue()) / BUCKET_COUNT + 1;
            // Width comes from the range: min 100 and max 50099 give 49999 / 10000 + 1 = 5, so
            // size 137 lands in bucket (137 - 100) / 5 = 7, reported under lower bound 135. The +1
            // keeps the width at least 1 and the index below BUCKET_COUNT while sizes stay within
            // min..max.
            int[] buckets = new int[BUCKET_COUNT];

            IntIterator it = input.iterator();
            while (it.hasNext()) {
                int i = it.next();

                RecordInfo info = heap.getItemData(i);

                // Progress is a percentage of the page; the counter is a long, so multiplying by
                // 100 cannot overflow int.
                heap.reportProgress(ProgressStage.COLLECTING_DATA, ++processedCount * 100 / totalCount);

                int size = info.getSize();
                if (size > 0) {
                    buckets[(size - input.getMinValue()) / size2]++;
                }
            }
            for (int bucket = 0; bucket < BUCKET_COUNT; bucket++) {
                if (buckets[bucket] > 0) {
                    pairs.add(new IntPair(input.getMinValue() + bucket * size2, buckets[bucket]));
                }
            }
        }
        else {
            // scan all objects
            size2 = 0;
            // TreeMap keeps exact sizes ascending, so the pairs come out sorted by size.
            SortedMap<Integer, LongBox> map = new TreeMap<>();
            IntIterator it = input.iterator();
            while (it.hasNext()) {
                int i = it.next();

                RecordInfo info = heap.getItemData(i);

                heap.reportProgress(ProgressStage.COLLECTING_DATA, ++processedCount * 100 / totalCount);

                int size = info.getSize();
                if (size > 0) {
                    LongBox box = map.get(size);
                    if (box == null) {
                        box = new LongBox(1);
                        map.put(size, box);
                    }
                    else {
                        box.value++;
                    }
                }
            }

            for (Map.Entry<Integer, LongBox> entry : map.entrySet()) {
                pairs.add(new IntPair(entry.getKey(), (int) entry.getValue().value));
            }
        }

        return new IndexedListRecord(pairs, size2);
    }

    /**
     * Returns a new page holding the objects of the stack.getKind() page whose size lies in any
     * inclusive [first, second] range of stack.getRecords(). Unlike the histogram, zero sizes are
     * tested here too.
     */
    public ObjectIdSet createSet(ClassRecordRequest stack) throws IOException {
        ObjectIdSet ret = heap.createPage(false);
        ObjectIdSet old = heap.getPage(stack.getKind());

        int totalCount = old.size();
        long processedCount = 0;

        IntIterator it = old.iterator();
        while (it.hasNext()) {
            int i = it.next();

            RecordInfo info = heap.getItemData(i);

            heap.reportProgress(ProgressStage.CREATING_DATA_SET, ++processedCount * 100 / totalCount);

            int size = info.getSize();

            for (IntPair record : stack.getRecords()) {
                if (size >= record.getFirst() && size <= record.getSecond()) {
                    ret.addRecord(info, i);
                    // Stops at the first matching range, so overlapping ranges add an object only
                    // once.
                    break;
                }
            }
        }

        return ret;
    }

}
