/*
 * Replaces the WebSocket control endpoint with one that refuses every request. It leaves the Jetty
 * factory unconfigured, logs the caller's address as an error and answers 403.
 */
package com.garvozo.metro.impl.protocol.websocket.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyWSControlServlet extends WebSocketControlServlet {
    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        //don't configure the factory as this is a Dummy Servlet
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String errMsg = String.format("Gateway Network is disabled, connection from '%s' forbidden.", request.getRemoteAddr());
        // The logger is created on each call; its name follows the same pattern as
        // DataChannelServlet's.
        final Logger logger = LoggerFactory.getLogger("metro.Transports.Websocket.Servlet." + this.getClass().getSimpleName());
        logger.error(errMsg);
        // service is overridden without calling super, so the upgrade handling in
        // JettyWebSocketServlet never runs.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
    }
}
