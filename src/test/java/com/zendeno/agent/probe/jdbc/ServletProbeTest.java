/*
 * Starts the agent with the servlet probe and calls the service hooks by hand around a servlet
 * serving a Spring mock GET request. The recorded payload is expected to be described by the
 * request path.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeAgent;
import com.zendeno.agent.callee.PM4Callee;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/**
 * The servlet probe called through its callee's hooks around a servlet serving a request.
 */
public class ServletProbeTest {

    /**
     * Only sets status 200; the probe sees it through the hooks, not through what it does.
     */
    static class OrderServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            response.setStatus(200);
        }
    }

    @BeforeClass
    public static void startAgent() throws IOException {
        ProbeAgent.start("builtin.ServletProbe");
    }

    @Test
    public void requestRecordedUnderUrl() throws Throwable {
        OrderServlet servlet = new OrderServlet();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/shop/orders");
        // The query string "id=5" is set, yet the expected description is the path "/shop/orders"
        // alone.
        request.setQueryString("id=5");
        // The enter hook gets the servlet's class, the servlet and the request before service
        // runs.
        PM4Callee.__ejt_i_enter_service(OrderServlet.class, servlet, request);
        servlet.service(request, new MockHttpServletResponse());
        PM4Callee.__ejt_i_exit_service(OrderServlet.class);

        assertTrue(IoProbesTest.descriptions("builtin.ServletProbe").contains("/shop/orders"));
    }
}
