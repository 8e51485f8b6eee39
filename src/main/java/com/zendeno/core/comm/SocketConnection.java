/*
 * Socket client base for agent connections. The host and port are either given or a loopback host
 * with a free local port found by probing. openConnection retries connectSocket until a socket
 * opens, the attempt count runs out or an interrupt is requested, then passes the socket streams
 * to the superclass. Port probing is static and serialized on the shared Random, and
 * closeConnection clears the socket so openConnection can connect again.
 */
package com.zendeno.core.comm;

import com.util.bean.Platform;
import com.zendeno.core.event.AgentComEvent;
import com.zendeno.core.event.AgentComListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Random;

public abstract class SocketConnection extends AgentConnection {

   private enum ConnectResult {
      SUCCESS,
      IOEXCEPTION,
      UNKNOWNHOSTEXCEPTION,
      NO_VALID_PORT
   }

   /**
    * Pause after each failed connect; 10000 attempts mean about 10000 seconds of pauses before
    * timing out.
    */
   private static final int SLEEP_UNIT_MS = 1000;
   private static final Random random = new Random(System.currentTimeMillis());

   /**
    * Random port range, lower bound inclusive and upper exclusive.
    */
   private static final int MIN_SOCKET = 31000;
   private static final int MAX_SOCKET = 35000;

   /**
    * Sequential probing increments first, so the first port tried is 31757 and later probes in
    * this JVM continue from the last port returned.
    */
   private static int lastPort = 31756;

   private String host;
   private int port;
   /**
    * Attempt limit, also reported by getTimeout.
    */
   private int nAttempts;
   private int attempt = 0;
   private Socket socket;

   /**
    * Windows probes random ports, other platforms probe sequentially; -1 comes only from random
    * probing and makes connectSocket report NO_VALID_PORT.
    */
   public static int findFreePort() {
      if (Platform.isWindows()) {
         return findPortRandom();
      } else {
         return findPortSequential();
      }
   }

   /**
    * Binds and closes a server socket on each next port until one binds, then returns it; occupied
    * turns true only after a successful bind.
    */
   private static int findPortSequential() {
      synchronized (random) {
         boolean occupied = false;
         do {
            try {
               ServerSocket dummy = new ServerSocket(++lastPort);
               dummy.setReuseAddress(true);
               dummy.close();
               occupied = true;
            }
            catch (IOException ignored) {
            }
         } while (!occupied);

         return lastPort;
      } 
   }

   private static int findPortRandom() {
      synchronized (random) {
         for (int i = 0; i < 100; ++i) {
            ServerSocket dummy = null;
            // nextFloat is below 1, so ports lie in 31000 to 34999; 0.5 gives 33000.
            int port = (int) ((random.nextFloat() * (MAX_SOCKET - MIN_SOCKET)))  + MIN_SOCKET;
            try {
               dummy = new ServerSocket();
               SocketAddress address = new InetSocketAddress("127.0.0.1", port);
               dummy.bind(address);
               dummy.setReuseAddress(true);
               return dummy.getLocalPort();
            }
            catch (IOException e) {

            }
            finally {
               if (dummy != null) {
                  try {
                     dummy.close();
                  }
                  catch (IOException ignored) {
                  }
               }
            }
         }
         return -1;
      }
   }

   /**
    * A port of -1 replaces the given host with the loopback address and a free local port.
    */
   protected SocketConnection(AgentComListener eventDispatcher, boolean sanitize, String host, int port, int nAttempts, boolean remote) {
      super(eventDispatcher, sanitize, remote);
      this.host = host;
      this.port = port;
      this.nAttempts = nAttempts;
      if (port == -1) {
         performHandshake();
      }
   }

   public void setHost(String host) {
      this.host = host;
   }

   /**
    * Overwrites any host set earlier with the loopback address and probes a new port.
    */
   protected void performHandshake() {
      this.host = "127.0.0.1";
      port = findFreePort();
   }

   @Override
   protected boolean openConnection() {
      boolean stop = false;
      // SUCCESS sets socket, ending the loop; NO_VALID_PORT and UNKNOWNHOSTEXCEPTION stop it;
      // IOEXCEPTION counts an attempt and pauses, so up to nAttempts + 1 connects are tried.
      while (!isInterruptRequested() && socket == null && attempt <= nAttempts && !stop) {
         switch (connectSocket()) {
            case NO_VALID_PORT:
               fireEvent(new AgentComEvent(this, AgentComEvent.EventType.NO_VALID_PORT, null));
               stop = true;
               continue;

            case UNKNOWNHOSTEXCEPTION:
               fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNKNOWN_HOST, null));
               stop = true;
               continue;

            case IOEXCEPTION:
               fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRYING, null));
               attempt++;
               sleepMillis(SLEEP_UNIT_MS);
               continue;

            case SUCCESS:
               attempt++;
               continue;

         }
      }

      // An interrupt returns false with no event, even when a socket is open.
      if (isInterruptRequested())
         return false;

      if (socket == null && attempt > nAttempts) {
         fireEvent(new AgentComEvent(this, AgentComEvent.EventType.TIMED_OUT, null));
      }

      if (socket != null) {
         try {
            // If the streams cannot be obtained, the socket is dropped and an UNRECOVERABLE_ERROR
            // fires.
            setStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
            return true;
         }
         catch (IOException e) {
            socket = null;
            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, null));
         }
      }

      return false;
   }

   @Override
   protected void closeConnection() {
      if (socket != null) {
         try {
            socket.close();
         }
         catch (IOException ignored) {
         }
      }
      // Cleared even when close fails, so openConnection sees no socket.
      socket = null;
   }

   /**
    * Synchronized because it assigns the socket field.
    */
   private synchronized ConnectResult connectSocket() {
      if (port < 0) {
         return ConnectResult.NO_VALID_PORT;
      }
      try {

         Integer i = Integer.getInteger("zendeno.localPort");
         // The zendeno.localPort property binds the local port only for secure connections. If
         // that bind fails, it falls back to an ordinary connect.
         if ((i != null) && isSecure()) {
            try {
               int length = i;
               socket = new Socket(host, port, null, length);
            }
            catch (IOException e) {
               socket = new Socket(host, port);
            }
         }
         else {
            socket = new Socket(host, port);
         }

         return ConnectResult.SUCCESS;
      }
      catch (UnknownHostException e) {
         return ConnectResult.UNKNOWNHOSTEXCEPTION;
      }
      catch (IOException e) {
         return ConnectResult.IOEXCEPTION;
      }
   }

   @Override
   public int getPort() {
      return port;
   }

   @Override
   public int getTimeout() {
      return nAttempts;
   }

   /**
    * Requires an open socket; tracking is on only when the local end is a loopback address.
    */
   @Override
   protected boolean isTrackingEnabled() {
      return socket.getLocalAddress().isLoopbackAddress();
   }
}
