/*
 * Connects to an agent listener started in this JVM: the constructor picks a free loopback port,
 * then starts the agent's offline listener on that port by reflection so connectSocket can reach
 * it. The handshake exchanges nothing and no output file is produced.
 */
package com.zendeno.core.comm;

import com.zendeno.core.event.AgentComListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class OfflineConnection extends SocketConnection {

   public OfflineConnection(AgentComListener dispatcher) {
      super(dispatcher, false, null, -1, 10000, true);
      performHandshake();
      // The agent class must be on the classpath. A missing class or method, or an exception from
      // the listener, is rethrown as a RuntimeException, while an access failure is only printed.
      try {
         Class<?> agentClass = Class.forName("Com.zendeno.agent.Agent".replace('C', 'c'));
         agentClass.getMethod("startOfflineListener", int.class).invoke(null, getPort());
      }
      catch (IllegalAccessException e) {
         e.printStackTrace();
      }
      catch (InvocationTargetException e) {
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e) {
         throw new RuntimeException(e);
      }
      catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected boolean handshake() {
      return true;
   }

   @Override
   public File getOutputFile() {
      return null;
   }
}
