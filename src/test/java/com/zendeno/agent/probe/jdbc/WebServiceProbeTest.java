/*
 * Publishes a JAX-WS payload-mode provider on a free local port and calls it through a Dispatch.
 * The probe's hooks are called by hand around each call. The exit hook of createDispatch ties the
 * dispatch to its service, and the invoke hooks then record under the service's qualified name. A
 * second call after the endpoint is stopped fails, and that call goes through the exception hook.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.callee.PM33Callee;
import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPBinding;
import java.io.StringReader;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The web service probe's hooks around JAX-WS dispatch calls (reference implementation) to an
 * endpoint published in this JVM.
 */
public class WebServiceProbeTest {

    /**
     * Answers every request with the same fixed count element.
     */
    @WebServiceProvider(serviceName = "OrderService", portName = "OrderPort", targetNamespace = "urn:shop")
    @ServiceMode(Service.Mode.PAYLOAD)
    public static class OrderProvider implements Provider<Source> {
        public Source invoke(Source request) {
            return new StreamSource(new StringReader("<count xmlns=\"urn:shop\">3</count>"));
        }
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        ProbeAgent.start("builtin.WsProbe");
    }

    @Test
    public void dispatchCallsRecordedUnderServiceName() throws Throwable {
        int port;
        // Binding to port 0 picks a free port; the socket is closed so the endpoint can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://localhost:" + port + "/orders";
        Endpoint endpoint = Endpoint.publish(address, new OrderProvider());
        QName portName = new QName("urn:shop", "OrderPort");
        Service service = Service.create(new QName("urn:shop", "OrderService"));
        service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, address);
        Dispatch<Source> dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
        // Links the dispatch to the service that created it, which is where the invoke hooks get
        // the recorded name.
        PM33Callee.__ejt_i_exit_createDispatch(dispatch, Service.class, service);

        PM33Callee.__ejt_i_enter_invoke_invoke(dispatch.getClass(), dispatch);
        dispatch.invoke(new StreamSource(new StringReader("<count xmlns=\"urn:shop\"/>")));
        PM33Callee.__ejt_i_exit_invoke_invoke(dispatch.getClass());

        // After the endpoint stops, the same dispatch call fails with WebServiceException.
        endpoint.stop();
        PM33Callee.__ejt_i_enter_invoke_invoke(dispatch.getClass(), dispatch);
        try {
            dispatch.invoke(new StreamSource(new StringReader("<count xmlns=\"urn:shop\"/>")));
            fail();
        } catch (WebServiceException e) {
            PM33Callee.__ejt_i_exception_invoke_invoke(e, dispatch.getClass());
        }

        // the failed call is recorded by the exception hook like a finished one
        BasePayloadInfo payload = ProbeHandler.getJavaCollector().getProbeContext("builtin.WsProbe").getCollector().getPayloads().iterator().next();
        // The service's QName in {namespace}localPart form; both calls land in this one payload,
        // giving a count of 2.
        assertEquals("{urn:shop}OrderService", payload.getDescription());
        assertEquals(2, payload.getCount());
    }
}
