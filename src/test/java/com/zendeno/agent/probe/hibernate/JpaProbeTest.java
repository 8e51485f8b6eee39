package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM17Callee;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.JdbcProbeTest;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An entity manager find through the JPA probe's hooks, with the JDBC statement it runs reported
 * into the operation by the JDBC probe.
 */
public class JpaProbeTest {

    static class Order {
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        ProbeAgent.start("builtin.PersistenceProbe", "builtin.JdbcProbe");
    }

    @Test
    public void findRecordedWithItsStatement() throws Throwable {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:jpa")) {
            Statement statement = connection.createStatement();
            statement.execute("create table orders (id int)");
            PM17Callee.__ejt_i_enter_op_4(Object.class, null, Order.class);
            String sql = "select * from orders where id = 42";
            PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
            statement.executeQuery(sql).close();
            PM1Callee.__ejt_i_exit_execute(statement.getClass());
            PM17Callee.__ejt_i_exit_op_4(Object.class);
        }

        BasePayloadInfo find = null;
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            if (payload.getDescription().endsWith(Order.class.getName())) {
                find = payload;
            }
        }
        assertTrue(find != null);
        assertEquals(1, find.getSecondaryPayloads().size());
        assertEquals("select * from orders where id = ?", find.getSecondaryPayloads().iterator().next().getDescription());

        for (BasePayloadInfo read : JdbcProbeTest.saveAndRead().getProbeContext("builtin.PersistenceProbe").getCollector().getPayloads()) {
            if (read.getDescription().equals(find.getDescription())) {
                assertEquals("select * from orders where id = ?", read.getSecondaryPayloads().iterator().next().getDescription());
                return;
            }
        }
        fail();
    }
}
