package sun.rmi.transport;

import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;

import java.io.IOException;

/**
 * The input stream of a server call on a reusable TCP connection, put into StreamRemoteCall by
 * RmiProbe in place of the one it would create. Reads the call header that
 * ZendeNoConnectionOutputStream writes after the arguments. Lives in sun.rmi.transport because
 * StreamRemoteCall's field has the package-private type ConnectionInputStream (compiled into
 * java.rmi with --patch-module).
 */
public class ZendeNoConnectionInputStream extends ConnectionInputStream {

    /**
     * The split mode value that makes readSplitting fall back to the client's endpoint.
     */
    private static final int SPLIT_PER_CONNECTION = 1;

    private final Connection conn;
    private final RmiProbe probe;
    /**
     * Set by handleNextCall and cleared by readSplitting, so the header of one call is read at
     * most once.
     */
    private boolean headerPending;

    public ZendeNoConnectionInputStream(Connection conn, RmiProbe probe, int bufferSize) throws IOException {
        super(conn.getInputStream());
        this.conn = conn;
        this.probe = probe;
    }

    /**
     * The call read next was dispatched to a profiled server object, so its header is read.
     */
    public void handleNextCall() {
        headerPending = true;
    }

    /**
     * How the server call is split: the caller's call site when the client sent one, else per
     * connection (split mode 1) the client's endpoint, else null. A call without a header (a client
     * without the probe) gives the same fallbacks: the client sends the header with the arguments
     * and nothing more before the answer, so only a header already received is read.
     */
    public Object readSplitting() {
        InterceptionMethodDescriptor callSite = null;
        if (headerPending) {
            headerPending = false;
            try {
                // available() is checked first so that a call without a header does not block.
                // Only a header that starts with the magic number is parsed.
                if (available() > 0 && readInt() == RmiProbe.MAGIC_NUMBER) {
                    callSite = InterceptionMethodDescriptor.parse(readUTF());
                }
            } catch (IOException e) {
                // no header
            }
        }
        if (callSite != null) {
            return callSite;
        }
        if (probe.getSplitMode() == SPLIT_PER_CONNECTION) {
            // Keyed by the client's endpoint, so all calls over one connection share a split.
            return "RMI connection " + conn.getChannel().getEndpoint();
        }
        return null;
    }
}
