/*
 * Each test calls one probe's hooks in the host's order, with enters before the real call and
 * exits after it carrying its result. It then looks for a payload whose description names the
 * resource: the file path, the remote address, the command line or the JNDI name. The five probes
 * record into collectors shared by the whole class, so the tests check containment rather than
 * exact lists. The class loader test instead inspects the open control object, both live and after
 * JdbcProbeTest.saveAndRead.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM10Callee;
import com.zendeno.agent.callee.PM11Callee;
import com.zendeno.agent.callee.PM12Callee;
import com.zendeno.agent.callee.PM3Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The file, socket, process and JNDI probes called through their callees' hooks around real
 * calls, and the class loader probe called as the host calls it on a class load.
 */
public class IoProbesTest {

    @BeforeClass
    public static void startAgent() throws IOException {
        ProbeAgent.start("builtin.FileProbe", "builtin.SocketProbe", "builtin.ProcessProbe", "builtin.JndiProbe", "builtin.ClassLoaderProbe");
    }

    @Test
    public void fileWriteRecordedUnderFileName() throws Throwable {
        File file = File.createTempFile("probe", ".txt");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // Only the exit of open is called, after the stream exists, so the probe receives the
        // stream together with its path.
        PM10Callee.__ejt_i_exit_open_1(FileOutputStream.class, out, file.getPath());
        PM10Callee.__ejt_i_enter_write(FileOutputStream.class, out);
        out.write(new byte[10], 0, 10);
        // The exit hook receives the byte count written, 10.
        PM10Callee.__ejt_i_exit_write(FileOutputStream.class, out, 10);
        PM10Callee.__ejt_i_enter_close(FileOutputStream.class, out);
        out.close();

        assertTrue(descriptions("builtin.FileProbe").contains(file.getPath()));
    }

    @Test
    public void socketWriteRecordedUnderRemoteAddress() throws Throwable {
        // Port 0 picks a free port; both sockets close when the block ends.
        try (ServerSocket server = new ServerSocket(0); Socket socket = new Socket()) {
            InetSocketAddress address = new InetSocketAddress("localhost", server.getLocalPort());
            socket.connect(address, 1000);
            // The connect exit gets the address; its toString is the description checked below.
            PM11Callee.__ejt_i_exit_connect_0(Socket.class, socket, address);
            OutputStream out = socket.getOutputStream();
            // Links the returned output stream to its socket, so the write on that stream can be
            // tied to the socket's address.
            PM11Callee.__ejt_i_exit_getStream(out, Socket.class, socket);
            PM11Callee.__ejt_i_enter_socketWrite(out.getClass(), out);
            out.write(new byte[5], 0, 5);
            PM11Callee.__ejt_i_exit_socketWrite(out.getClass(), out, 5);

            // Checked inside the block, while the socket is still open.
            assertTrue(descriptions("builtin.SocketProbe").contains(address.toString()));
        }
    }

    @Test
    public void processStartRecordedWithCommand() throws Throwable {
        // Runs a real child process; the expected description joins the command and its argument
        // with a space.
        ProcessBuilder builder = new ProcessBuilder("java", "-version");
        PM12Callee.__ejt_i_enter_start(ProcessBuilder.class, builder);
        Process process = builder.start();
        PM12Callee.__ejt_i_exit_start(process, ProcessBuilder.class);
        // Waits for the child to end before the check.
        process.waitFor();

        assertTrue(descriptions("builtin.ProcessProbe").contains("java -version"));
    }

    @Test
    public void failedLookupRecorded() throws Throwable {
        InitialContext context = new InitialContext();
        PM3Callee.__ejt_i_enter_lookup_0(InitialContext.class, context, "java:comp/env/jdbc/orders");
        try {
            // The expected NamingException goes to the exception hook; the failed lookup is still
            // recorded as "lookup: " followed by the name.
            context.lookup("java:comp/env/jdbc/orders");
        } catch (NamingException e) {
            PM3Callee.__ejt_i_exception_lookup_0(e, InitialContext.class);
        }

        assertTrue(descriptions("builtin.JndiProbe").contains("lookup: java:comp/env/jdbc/orders"));
    }

    @Test
    public void classLoadOpensLoaderControlObject() throws Exception {
        // No URLs and the test's loader as parent; only the loader's class matters here.
        URLClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        // Called directly, as the host does on a class load, with Object.class as the loaded
        // class.
        ClassLoaderProbe.getInstance().onClassLoad(Object.class, loader);

        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext("builtin.ClassLoaderProbe");
        // The open event for this loader is described by the loader's class name.
        assertEquals(URLClassLoader.class.getName(), context.getOpenEventDescription(loader));

        // the control object reads back on the core side under the same name
        Field field = ProbeRecorder.class.getDeclaredField("activeDescriptors");
        field.setAccessible(true);
        List<String> read = new ArrayList<String>();
        for (ControlObject controlObject : ((Map<Integer, ControlObject>) field.get(JdbcProbeTest.saveAndRead().getProbeContext("builtin.ClassLoaderProbe").getCollector())).values()) {
            read.add(controlObject.getControlObject().getDescription());
        }
        assertTrue(read.contains(URLClassLoader.class.getName()));
    }

    /**
     * Lists the descriptions in the collector's order, duplicates included; HbaseProbeTest uses it
     * too.
     */
    static List<String> descriptions(String probeName) {
        List<String> result = new ArrayList<String>();
        for (BasePayloadInfo payload : ProbeHandler.getJavaCollector().getProbeContext(probeName).getCollector().getPayloads()) {
            result.add(payload.getDescription());
        }
        return result;
    }
}
