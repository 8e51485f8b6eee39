package com.zendeno.core.query;

import com.zendeno.core.data.ClassRecordsResponse;
import com.zendeno.core.decode.GraphSession;
import com.zendeno.core.report.request.PathQuery;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShortestPathFinderTest {

    /** 0 -> 1 -> 3 -> 4 -> 5 and 0 -> 2 -> 5: breadth-first order finds the two-hop path. */
    @Test
    public void findsShortestPath() throws Exception {
        GraphSession session = new GraphSession(new int[][] { { 1, 2 }, { 3 }, { 5 }, { 4 }, { 5 }, {} }, 0);
        ClassRecordsResponse response = ShortestPathFinder.findShortestPath(session,
            new PathQuery(0, 5, true, false, false, true, false));
        assertEquals(2, response.getRecords().size());
    }
}
