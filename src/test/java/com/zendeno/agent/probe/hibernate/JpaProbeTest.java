package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.callee.PM17Callee;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An entity manager find through the JPA probe's hooks, with the JDBC statement it runs reported
 * into the operation by the JDBC probe.
 */
public class JpaProbeTest {

    static class Order {
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        if (PM1Callee.probe == null) {
            NativeLibraryLoader.loadNativeLibrary("target/native");
            File config = File.createTempFile("agent", ".xml");
            config.deleteOnExit();
            try (FileWriter out = new FileWriter(config)) {
                out.write("<config><sessions><session id=\"3\"><probes/><triggers/></session></sessions></config>");
            }
            Agent.start(config.getPath(), 3, null);
        }
        ControllerImpl.startProbeRecording("builtin.PersistenceProbe", true);
        ControllerImpl.startProbeRecording("builtin.JdbcProbe", true);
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
    }
}
