package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JDBC probe called through its callee's hooks around real H2 statements, as the rewritten
 * driver code calls it.
 */
public class JdbcProbeTest {

    private static Connection connection;
    private static ProbeContext2 context;

    @BeforeClass
    public static void startAgent() throws IOException, SQLException {
        if (PM1Callee.probe == null) {
            NativeLibraryLoader.loadNativeLibrary("target/native");
            File config = File.createTempFile("agent", ".xml");
            config.deleteOnExit();
            try (FileWriter out = new FileWriter(config)) {
                out.write("<config><sessions><session id=\"3\"><probes/><triggers/></session></sessions></config>");
            }
            Agent.start(config.getPath(), 3, null);
        }
        context = ProbeHandler.getJavaCollector().getProbeContext("builtin.JdbcProbe");
        ControllerImpl.startProbeRecording("builtin.JdbcProbe", true);
        connection = DriverManager.getConnection("jdbc:h2:mem:probes");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table t (a varchar(10), b int)");
        }
    }

    @AfterClass
    public static void stop() throws SQLException {
        ControllerImpl.stopProbeRecording("builtin.JdbcProbe");
        connection.close();
    }

    @Test
    public void statementRecordedWithMaskedLiterals() throws Throwable {
        String sql = "select * from t where a = 'x' and b = 3";
        Statement statement = connection.createStatement();
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
        statement.executeQuery(sql).close();
        PM1Callee.__ejt_i_exit_execute(statement.getClass());

        assertTrue(descriptions().contains("select * from t where a = ? and b = ?"));
    }

    @Test
    public void failingStatementRecordsNoPayload() throws Throwable {
        String sql = "select * from missing where a = 1";
        Statement statement = connection.createStatement();
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
        try {
            statement.executeQuery(sql);
            fail();
        } catch (SQLException e) {
            PM1Callee.__ejt_i_exception_execute(e, statement.getClass());
        }
        assertTrue(!descriptions().contains("select * from missing where a = ?"));

        // the failed statement's level was left: the next statement is recorded as outermost
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, "delete from t where b = 7");
        statement.executeUpdate("delete from t where b = 7");
        PM1Callee.__ejt_i_exit_execute(statement.getClass());
        assertTrue(descriptions().contains("delete from t where b = ?"));
    }

    @Test
    public void preparedStatementRecordedWithCreationText() throws Throwable {
        String sql = "select * from t where b = ?";
        PM1Callee.__ejt_i_enter_prepare(connection.getClass(), connection, sql);
        PreparedStatement statement = connection.prepareStatement(sql);
        PM1Callee.__ejt_i_exit_prepare(statement, connection.getClass());
        PM1Callee.__ejt_i_enter_setInt(statement.getClass(), statement, 1, 3);
        statement.setInt(1, 3);
        PM1Callee.__ejt_i_enter_execPrep(statement.getClass(), statement);
        statement.executeQuery().close();
        PM1Callee.__ejt_i_exit_execPrep(statement.getClass());

        assertTrue(descriptions().contains(sql));
    }

    private static List<String> descriptions() {
        List<String> result = new ArrayList<String>();
        for (BasePayloadInfo payload : context.getCollector().getPayloads()) {
            result.add(payload.getDescription());
        }
        return result;
    }
}
