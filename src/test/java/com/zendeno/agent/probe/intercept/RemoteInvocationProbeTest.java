package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.PM34Callee;
import com.zendeno.agent.probe.ProbeAgent;
import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.EJBClientInterceptor;
import org.jboss.ejb.client.EJBClientInvocationContext;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A remote EJB call through the real JBoss EJB client: the receiver's client hook stores the calling
 * site in the invocation's context data, and the server's hook, given that data as the request's
 * last argument on a server thread, enters an interception for it there until the request ends.
 */
public class RemoteInvocationProbeTest {

    public interface OrderService {
        int count(String shop);
    }

    /** The server: runs the request between the server hooks, answering the open interceptions. */
    static int serve(Object[] request) throws Throwable {
        PM34Callee.__ejt_i_enter_jbServer(RemoteInvocationProbeTest.class, null, request);
        ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
        manager.initRequestState();
        int open = manager.getRequestCount();
        PM34Callee.__ejt_i_exit_jbServer(RemoteInvocationProbeTest.class);
        // Refreshes the request state again so the second count is taken after the server hook's
        // exit.
        manager.initRequestState();
        // Packs two counts into one number: open during the request times ten, plus open after it.
        // For example, 10 means one during and none after.
        return open * 10 + manager.getRequestCount();
    }

    /** The receiver: sends the request with a copy of the context data as its attachments, as the wire does. */
    static class Receiver implements EJBClientInterceptor {
        final ExecutorService server = Executors.newSingleThreadExecutor();
        final Map<String, Object> sent = new HashMap<String, Object>();
        boolean sameThread;
        int result;

        public void handleInvocation(EJBClientInvocationContext context) throws Exception {
            try {
                PM34Callee.__ejt_i_enter_jbClient(Receiver.class, this, context);
                // The context data is read after the client hook, so it already holds the stored
                // call site.
                sent.putAll(context.getContextData());
                // The copied map is the request's last element, where the server hook looks for
                // the attachments, and changes to it do not reach the client's map.
                final Object[] request = {context.getInvokedMethod(), context.getParameters(), new HashMap<String, Object>(sent)};
                Callable<Integer> call = new Callable<Integer>() {
                    public Integer call() throws Exception {
                        try {
                            return serve(request);
                        } catch (Throwable t) {
                            throw new Exception(t);
                        }
                    }
                };
                // With sameThread set the request is served on the calling thread; otherwise the
                // caller blocks until the server thread answers.
                result = sameThread ? call.call() : server.submit(call).get();
                PM34Callee.__ejt_i_exit_jbClient(Receiver.class);
            } catch (Throwable t) {
                throw new Exception(t);
            }
        }

        /**
         * The served count is returned as the proxy call's int result.
         */
        public Object handleInvocationResult(EJBClientInvocationContext context) {
            return result;
        }
    }

    @Test
    public void callSiteCarriedToServerThread() throws Exception {
        ProbeAgent.start();
        // Only the remote EJB tracking type is recorded, and it is stopped in the finally block.
        ControllerImpl.startCPURecording(false, Arrays.asList(ExecutorProbe.TYPE_REMOTE_EJB));
        final OrderService orders = EJBClient.createProxy(new StatelessEJBLocator<OrderService>(OrderService.class, "shop", "orders", "OrderBean", ""));
        Receiver receiver = new Receiver();
        Callable<Integer> call = new Callable<Integer>() {
            public Integer call() {
                return orders.count("north");
            }
        };
        try {
            // one interception open on the server thread during the request, none after it
            assertEquals(10, (int) EJBClientContext.getCurrent().withAddedInterceptors(receiver).runCallable(call));
            // The client hook stores the site under this key. Only its prefix is checked.
            String site = (String) receiver.sent.get("__ejt.rcs");
            assertTrue(site, site.startsWith("R1:"));

            // served on the calling thread, where the call site is still open: no second interception
            receiver.sameThread = true;
            assertEquals(0, (int) EJBClientContext.getCurrent().withAddedInterceptors(receiver).runCallable(call));
        } finally {
            receiver.server.shutdown();
            ControllerImpl.stopCPURecording();
        }
    }
}
