/*
 * Points the client at a ZooKeeper port that nothing listens on and cuts retries and timeouts, so
 * the get fails quickly. The get's enter is closed by the exception hook and the put's enter by
 * its exit. The probe's payload descriptions are then read through IoProbesTest.descriptions, and
 * only the put must appear among them.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.callee.PM37Callee;
import com.zendeno.agent.probe.ProbeAgent;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The HBase probe's hooks around a real client table with no cluster behind it: a get fails, an
 * empty batch put succeeds.
 */
public class HbaseProbeTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        ProbeAgent.start("builtin.HbaseProbe");
    }

    @Test
    public void failedGetDroppedAndPutRecordedWithTable() throws Throwable {
        Configuration conf = HBaseConfiguration.create();
        // Port 0 yields a free port, and closing the socket at once leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            conf.setInt("hbase.zookeeper.property.clientPort", socket.getLocalPort());
        }
        conf.set("hbase.zookeeper.quorum", "localhost");
        // With no ZooKeeper or client retries and 1000 ms operation timeouts, the failing get
        // can't hang the test.
        conf.setInt("zookeeper.recovery.retry", 0);
        conf.setInt("hbase.client.retries.number", 0);
        conf.setInt("hbase.client.operation.timeout", 1000);
        conf.setInt("hbase.client.meta.operation.timeout", 1000);
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            Table table = connection.getTable(TableName.valueOf("users"));
            PM37Callee.__ejt_i_enter_get_0(table.getClass(), table);
            try {
                table.get(new Get("row1".getBytes()));
                fail();
            } catch (IOException e) {
                // The exception hook, not the exit hook, closes the level that the get's enter
                // opened.
                PM37Callee.__ejt_i_exception_get_0(e, table.getClass());
            }

            // the failed get's level was left: the put is recorded as outermost
            PM37Callee.__ejt_i_enter_put_1(table.getClass(), table);
            // An empty batch, which the test expects to complete without a cluster.
            table.put(new ArrayList<Put>());
            PM37Callee.__ejt_i_exit_put_1(table.getClass());
        }
        // The whole list is just the put, named by its table in brackets, so the failed get left
        // no payload.
        assertEquals(Collections.singletonList("[users] put"), IoProbesTest.descriptions("builtin.HbaseProbe"));
    }
}
