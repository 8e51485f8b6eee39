/*
 * Starts the agent with the Cassandra and MongoDB probes and calls their callee hooks directly
 * with driver objects, with no server call made between enter and exit. The checks cover each
 * probe's description text, with Mongo query values masked, and the Cassandra probe's collected
 * stats.
 */
package com.zendeno.agent.probe.jdbc;

import com.datastax.driver.core.SimpleStatement;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM35Callee;
import com.zendeno.agent.callee.PM36Callee;
import com.zendeno.agent.probe.ProbeHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Cassandra and MongoDB probes called through their callees' hooks with the drivers' own
 * statement and query objects (no server needed).
 */
public class StatementProbesTest {

    @BeforeClass
    public static void startAgent() throws IOException {
        ProbeAgent.start("builtin.CassandraProbe", "builtin.MongoDbProbe");
    }

    @Test
    public void cassandraStatementRecorded() throws Throwable {
        SimpleStatement statement = new SimpleStatement("select * from users where id = 5");
        // The target is null with Object.class as the caller, so only the statement carries the
        // query text.
        PM36Callee.__ejt_i_enter_execute_1(Object.class, null, statement);
        PM36Callee.__ejt_i_exit_execute_1(Object.class);

        // The description puts "Statement execution [Async]" before the unmasked CQL text.
        assertTrue(IoProbesTest.descriptions("builtin.CassandraProbe").contains("Statement execution [Async] select * from users where id = 5"));
        // Filled by collectStats, with the first entry expected to be 1 after the one execution
        // above.
        long[] numbers = new long[2];
        ((EventStatsProbe) ProbeHandler.getJavaCollector().getProbeContext("builtin.CassandraProbe").getProbe()).collectStats(null, numbers);
        assertEquals(1, numbers[0]);
    }

    @Test
    public void mongoQueryMasked() throws Throwable {
        // Constructing the client is enough to get a collection object for the hooks; it is closed
        // in finally even if a hook throws.
        MongoClient client = new MongoClient("localhost");
        try {
            DBCollection collection = client.getDB("shop").getCollection("users");
            // The values 30 and 1 are expected to be masked to "?" while the keys and their order
            // stay.
            BasicDBObject query = new BasicDBObject("age", 30).append("active", 1);
            PM35Callee.__ejt_i_enter_queryOp_0(collection.getClass(), collection, query);
            PM35Callee.__ejt_i_exit_queryOp_0(collection.getClass());
        } finally {
            client.close();
        }
        assertTrue(IoProbesTest.descriptions("builtin.MongoDbProbe").contains("Query [users] find {age: ?, active: ?}"));
    }
}
