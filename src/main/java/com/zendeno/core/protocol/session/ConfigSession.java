package com.zendeno.core.protocol.session;

import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.event.LoadInfoHandler;
import com.zendeno.core.recording.ResourceRequest;
import com.zendeno.core.session.SessionFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A connection to an agent running in another JVM, which it configures during the handshake
 * through its LoadInfoHandler.
 */
public class ConfigSession extends SessionBase {

    public ConfigSession(String host, int port, int reconnectAttempts, LoadInfoHandler handler) throws IOException {
        // The handler is given before connecting, because it answers the load info during the
        // handshake.
        agent = SessionFactory.createRemoteSession(host, port, reconnectAttempts, handler, this, false);
        connectAndWait();
    }

    /**
     * Answers the agent's load info with the given config file (by default config.xml in the
     * user's .zendeno8 directory) in the given config mode.
     */
    public static LoadInfoHandler loadConfig(final int configMode, File configFile) throws IOException {
        final File file = resolveConfigFile(configFile);
        // The file is read once, here, as UTF-8. A missing file fails this call, and later edits
        // to the file are not sent.
        final String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        return new LoadInfoHandler() {
            @Override
            public ResourceRequest handleLoadInfo(LoadInfo loadInfo) {
                ResourceRequest request = new ResourceRequest();
                request.setKind(configMode);
                request.setContent(content);
                // The path of the file goes with the content as its hint.
                request.setHint(file.getPath(), false);
                return request;
            }
        };
    }
}
