package com.zendeno.api.platform.connection;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.event.LoadInfoHandler;
import com.zendeno.core.session.CommandType;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.recording.PlainFlagRequest;
import com.zendeno.core.protocol.session.ThreadRecordingSession;
import com.zendeno.core.protocol.session.ConfigSession;
import com.zendeno.core.protocol.session.SnapshotSession;

import java.io.File;
import java.io.IOException;

/**
 * Factory for creating <code>Connection</code>s to ZendeNo.
 */
public abstract class ConnectionFactory {
    /**
     * Property name for requesting the library path at runtime.
     */
    private static final String LIBRARY_PATH_PROPERTY = "zendeno.library.path";

    /**
     * Has the native library been loaded?
     */
    private static boolean libraryLoaded = false;

    /**
     * Singleton local connection.
     */
    private static ThreadRecordingSession localConnection;

    /**
     * Returns the shared connection to the local JVM, creating it on first use.
     *
     * @return a <code>Connection</code> to the local JVM
     * @throws IOException
     *             if the connection to the local JVM cannot be made
     */
    public static Connection getLocalConnection() throws IOException {
        // The session is created lazily on the first call, and every later call returns that same
        // session.
        if (localConnection == null) {
            localConnection = new ThreadRecordingSession();
        }
        return localConnection;
    }

    /**
     * Creates a snapshot connection, and loads the native library if it hasn't been loaded before.
     *
     * @return the connection object
     * @throws IOException
     *             if the session could not be started
     */
    public static Connection createSnapshotConnection(File sessionDirectory, File agentLibraryDirectory)
            throws IOException {
        // The flag is set only after a successful load, so a failed attempt is retried on the next
        // call.
        if (!libraryLoaded) {
            try {
                // Tries java.library.path first. On UnsatisfiedLinkError it falls back to the
                // zendeno.library.path property. If that property is unset, the original error
                // is rethrown. If the fallback also fails, its error propagates.
                NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path"));
            } catch (UnsatisfiedLinkError err) {
                String customDir = System.getProperty(LIBRARY_PATH_PROPERTY);
                if (customDir == null) {
                    throw err;
                }
                // If the library is not on the java.library.path, look in the library path
                NativeLibraryLoader.loadNativeLibrary(customDir);
            }

            libraryLoaded = true;
        }
        // Unlike the local connection, every call creates a new session.
        return new SnapshotSession(sessionDirectory, agentLibraryDirectory);
    }

    /**
     * Creates a connection to a remote JVM on which ZendeNo is running.
     *
     * @param host
     *            host where ZendeNo is running
     * @param port
     *            port where ZendeNo is running
     * @param reconnectAttempts
     *            number of reconnect attempts
     * @return the connection object
     * @throws IOException
     *             if the session could not be started
     */
    public static Connection createRemoteConnection(String host, int port, int reconnectAttempts) throws IOException {
        // Every load info is answered with ResourceRequest(false).
        ConfigSession connection = new ConfigSession(host, port, reconnectAttempts, new LoadInfoHandler() {
            @Override
            public ResourceRequest handleLoadInfo(LoadInfo loadInfo) {
                return new ResourceRequest(false);
            }
        });

        // Sent before the connection is returned, so callers always receive it with this flag
        // already applied. Both remote overloads do this.
        connection.send(CommandType.SET_RECORD_THREAD, new PlainFlagRequest(false));

        return connection;
    }

    /**
     * Creates a connection to a remote JVM on which ZendeNo is running.
     *
     * @param host
     *            host where ZendeNo is running
     * @param port
     *            port where ZendeNo is running
     * @param reconnectAttempts
     *            number of reconnect attempts
     * @param configMode
     *            the config mode.
     * @param configFile
     *            the config file.
     * @return the connection object
     * @throws IOException
     *             if the session could not be started
     */
    public static Connection createRemoteConnection(String host, int port, int reconnectAttempts, int configMode,
            File configFile) throws IOException {
        // The configuration is loaded before the session is constructed.
        ConfigSession connection = new ConfigSession(host, port, reconnectAttempts,
                ConfigSession.loadConfig(configMode, configFile));

        connection.send(CommandType.SET_RECORD_THREAD, new PlainFlagRequest(false));

        return connection;
    }
}
