package sun.rmi.transport;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.RmiProbe;

import java.io.IOException;

/**
 * The output stream of a client call on a reusable TCP connection, put into StreamRemoteCall by
 * RmiProbe in place of the one it would create. After the arguments it carries the call header of
 * the RMI probe: the magic number and the remote form of the caller's call site (empty when the
 * call is not tracked), which ZendeNoConnectionInputStream reads on the server. Lives in
 * sun.rmi.transport because StreamRemoteCall's field has the package-private type
 * ConnectionOutputStream (compiled into java.rmi with --patch-module).
 */
public class ZendeNoConnectionOutputStream extends ConnectionOutputStream {

    private final RmiProbe probe;
    /**
     * True for the stream a server sends results on; such a stream carries no header.
     */
    private final boolean resultStream;

    public ZendeNoConnectionOutputStream(RmiProbe probe, Connection conn, boolean resultStream, int bufferSize) throws IOException {
        super(conn, resultStream);
        this.probe = probe;
        this.resultStream = resultStream;
    }

    /**
     * Writes the call header and returns the call site entered for a tracked call, else null.
     * Results sent back by a server carry no header.
     */
    public ProbeHandler.CallSite writeAndEnterCallSite(ProbeThreadManager manager) throws IOException {
        if (resultStream) {
            return null;
        }
        ProbeHandler.CallSite callSite = null;
        // A call site is entered only for a tracked call. The header is written either way, so the
        // server always sees the same layout.
        if (probe.consumeTracking()) {
            // The class name is stored with slashes and the call site takes the dotted form, so
            // a/b/C becomes a.b.C.
            callSite = manager.enterCallSite(RmiProbe.UNICAST_REF_CLASS.replace('/', '.'), RmiProbe.INVOKE_METHOD);
        }
        writeInt(RmiProbe.MAGIC_NUMBER);
        // An empty string keeps the header's shape when the call is untracked.
        writeUTF(callSite != null ? callSite.toRemoteString() : "");
        return callSite;
    }
}
