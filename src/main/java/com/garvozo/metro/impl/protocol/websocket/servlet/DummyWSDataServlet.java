/*
 * Refuses every data channel request with 403 and logs the caller's address. The
 * DataChannelServlet constructor still runs, so the factory registry lookup still happens when
 * this servlet is created.
 */
package com.garvozo.metro.impl.protocol.websocket.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyWSDataServlet extends DataChannelServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String errMsg = String.format("Gateway Network is disabled, connection from '%s' forbidden.", req.getRemoteAddr());
        // Uses DataChannelServlet's logger name, so these errors are logged under the same name as
        // the working data channel.
        final Logger logger = LoggerFactory.getLogger("metro.Transports.Websocket.Servlet.DataChannelServlet");
        logger.error(errMsg);
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
    }
}
