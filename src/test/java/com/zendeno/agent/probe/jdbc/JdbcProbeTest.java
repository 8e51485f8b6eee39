/*
 * Starts the agent with only the JDBC probe and opens an in-memory H2 database with one table.
 * Each test calls the probe's callee hooks by hand around real JDBC calls, in the order the
 * rewritten driver code would call them. It then checks the recorded payload descriptions, where
 * literals are replaced by "?". Payloads build up in the one shared context across tests, so the
 * checks test containment rather than exact lists. saveAndRead writes the probe data with private
 * ProbeHandler methods and parses it into a separate collector, so the recorded text is also
 * checked after a save and read.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.ProbeNameByKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeRecording;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.StoredPayloadInfo;
import com.zendeno.core.util.VersionedDataInput;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JDBC probe called through its callee's hooks around real H2 statements, as the rewritten
 * driver code calls it.
 */
public class JdbcProbeTest {

    /**
     * Shared by all tests: opened once in startAgent and closed in stop, and the in-memory
     * database lives only while it is open.
     */
    private static Connection connection;
    /**
     * The context for builtin.JdbcProbe, which is the same key used to start the probe and to stop
     * its recording.
     */
    private static ProbeContext2 context;

    @BeforeClass
    public static void startAgent() throws IOException, SQLException {
        ProbeAgent.start("builtin.JdbcProbe");
        context = ProbeHandler.getJavaCollector().getProbeContext("builtin.JdbcProbe");
        connection = DriverManager.getConnection("jdbc:h2:mem:probes");
        try (Statement statement = connection.createStatement()) {
            // Run without hook calls, so creating the table does not go through the probe.
            statement.execute("create table t (a varchar(10), b int)");
        }
    }

    @AfterClass
    public static void stop() throws SQLException {
        // Recording is stopped by the probe's key before the connection, and with it the in-memory
        // database, is closed.
        ControllerImpl.stopProbeRecording("builtin.JdbcProbe");
        connection.close();
    }

    @Test
    public void statementRecordedWithMaskedLiterals() throws Throwable {
        // Both literals, 'x' and 3, are expected to come out as "?" in the description.
        String sql = "select * from t where a = 'x' and b = 3";
        Statement statement = connection.createStatement();
        // The enter hook gets the statement's class, the statement and the SQL text, but the exit
        // hook gets only the class, so the two must be paired around the one call.
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
        statement.executeQuery(sql).close();
        PM1Callee.__ejt_i_exit_execute(statement.getClass());

        assertTrue(descriptions().contains("select * from t where a = ? and b = ?"));
    }

    @Test
    public void failingStatementRecordsNoPayload() throws Throwable {
        String sql = "select * from missing where a = 1";
        Statement statement = connection.createStatement();
        // The table does not exist, so H2 throws SQLException and the exception hook is called in
        // place of the exit hook.
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
        try {
            statement.executeQuery(sql);
            fail();
        } catch (SQLException e) {
            PM1Callee.__ejt_i_exception_execute(e, statement.getClass());
        }
        // A statement that ended in an exception leaves no payload with its masked text.
        assertTrue(!descriptions().contains("select * from missing where a = ?"));

        // the failed statement's level was left: the next statement is recorded as outermost
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, "delete from t where b = 7");
        statement.executeUpdate("delete from t where b = 7");
        PM1Callee.__ejt_i_exit_execute(statement.getClass());
        // The literal 7 is masked, as in the first test.
        assertTrue(descriptions().contains("delete from t where b = ?"));
    }

    @Test
    public void preparedStatementRecordedWithCreationText() throws Throwable {
        String sql = "select * from t where b = ?";
        // The prepare hooks bracket prepareStatement: enter sees the connection and the text, and
        // exit sees the new statement, which ties the text to that statement.
        PM1Callee.__ejt_i_enter_prepare(connection.getClass(), connection, sql);
        PreparedStatement statement = connection.prepareStatement(sql);
        PM1Callee.__ejt_i_exit_prepare(statement, connection.getClass());
        // The setInt hook sees index 1 and value 3, yet the expected description is the creation
        // text with its "?" unchanged.
        PM1Callee.__ejt_i_enter_setInt(statement.getClass(), statement, 1, 3);
        statement.setInt(1, 3);
        // This hook receives no SQL, so the description can only come from what the prepare hooks
        // recorded for this statement.
        PM1Callee.__ejt_i_enter_execPrep(statement.getClass(), statement);
        statement.executeQuery().close();
        PM1Callee.__ejt_i_exit_execPrep(statement.getClass());

        assertTrue(descriptions().contains(sql));
    }

    @Test
    public void statementReadsBackFromSnapshot() throws Throwable {
        String sql = "select * from t where a = 'y'";
        Statement statement = connection.createStatement();
        PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
        statement.executeQuery(sql).close();
        PM1Callee.__ejt_i_exit_execute(statement.getClass());

        List<String> read = new ArrayList<String>();
        // Reads the payloads from the collector that saveAndRead parsed, not from the live
        // context.
        for (BasePayloadInfo payload : saveAndRead().getProbeContext("builtin.JdbcProbe").getCollector().getPayloads()) {
            read.add(payload.getDescription());
        }
        assertTrue(read.contains("select * from t where a = ?"));
    }

    /**
     * Saves the probes' part of a snapshot with the agent's writer and reads it back as the core
     * does: contexts from the agent's meta data, each one's recording, then the probe names.
     */
    public static JavaCollector saveAndRead() throws Exception {
        File file = File.createTempFile("probes", ".snapshot");
        file.deleteOnExit();
        // The save and meta data methods are private, so they are reached by reflection. The save
        // runs in the order startSave, savePayloads, finishSave.
        Method startSave = ProbeHandler.class.getDeclaredMethod("startSave", byte[].class, ZendeNoThreadManager[].class);
        Method savePayloads = ProbeHandler.class.getDeclaredMethod("savePayloads");
        Method finishSave = ProbeHandler.class.getDeclaredMethod("finishSave");
        Method putMetaData = ProbeHandler.class.getDeclaredMethod("putMetaData", JavaCollector.class, byte[].class, int.class);
        for (Method method : new Method[] {startSave, savePayloads, finishSave, putMetaData}) {
            method.setAccessible(true);
        }
        // Gives the target path as bytes and null for the thread managers.
        startSave.invoke(null, file.getPath().getBytes(), null);
        savePayloads.invoke(null);
        // finishSave returns a Boolean, and a successful save is expected to return true.
        assertTrue((Boolean) finishSave.invoke(null));

        // A new collector on the reading side, which putMetaData fills with the agent's contexts.
        JavaCollector core = new JavaCollector(new HashMap<>(), true);
        putMetaData.invoke(null, core, ProbeHandler.getMetaData(ProbeHandler.getJavaCollector(), true), Integer.MAX_VALUE);
        final Map<Integer, ProbeName> names = new HashMap<Integer, ProbeName>();
        // Creates a ProbeName for an id the first time it is asked for and returns the same object
        // afterwards. This lets the names read at the end update the names the recordings already
        // hold. Lookup by key is not supported.
        ProbeNameByKey probeNames = new ProbeNameByKey() {
            public ProbeName findProbeName(String key) {
                throw new UnsupportedOperationException();
            }

            public ProbeName getProbeName(int id) {
                if (!names.containsKey(id)) {
                    names.put(id, new ProbeName(id, null));
                }
                return names.get(id);
            }
        };
        try (VersionedDataInput in = new VersionedDataInput(new BufferedInputStream(new FileInputStream(file)))) {
            // A count followed by that many ints, all skipped.
            for (int i = in.readInt(); i > 0; i--) {
                in.readInt();
            }
            // Each true is followed by a context name and that context's recording, and a false
            // ends the list. The two loops below read the same way.
            while (in.readBoolean()) {
                ((ProbeRecording) core.getProbeContext(in.readUTF()).getCollector()).readFrom(in, null, probeNames, Integer.MAX_VALUE);
            }
            while (in.readBoolean()) {
                // Stored payloads are read only to move past them.
                new StoredPayloadInfo().read(in, null, probeNames, Integer.MAX_VALUE);
            }
            while (in.readBoolean()) {
                int id = in.readInt();
                // Sets the description on the shared ProbeName for this id.
                probeNames.getProbeName(id).setDescription(in.readUTF());
            }
        }
        return core;
    }

    /**
     * Reads from the live context, so it includes every payload recorded so far in this class.
     */
    private static List<String> descriptions() {
        List<String> result = new ArrayList<String>();
        for (BasePayloadInfo payload : context.getCollector().getPayloads()) {
            result.add(payload.getDescription());
        }
        return result;
    }
}
