package com.zendeno.core.protocol.session;

import com.zendeno.core.session.SessionFactory;

import java.io.IOException;

/**
 * The connection to the JVM this code runs in: the agent in this JVM is asked to listen on a
 * local port, and the session connects to it.
 */
public class ThreadRecordingSession extends SessionBase {

    public ThreadRecordingSession() throws IOException {
        // The session is created first; the constructor returns only after connectAndWait.
        agent = SessionFactory.createSession(this);
        connectAndWait();
    }
}
