/*
 * Jetty WebSocket servlet for the control channel. When Jetty calls configure, it hands the
 * servlet factory to the WebSocketFactory for setup and then sets a one-minute idle timeout.
 */
package com.garvozo.metro.impl.protocol.websocket.servlet;

import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;

import java.time.Duration;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

public class WebSocketControlServlet extends JettyWebSocketServlet {
    public final static String SERVLET_NAME = "ws-control-servlet";
    public static final String CONTROL_URI = "/" + SERVLET_NAME;

    /**
     * Either injected by the constructor or filled in from the registry the first time configure
     * runs.
     */
    private WebSocketFactory wsFactory;

    public WebSocketControlServlet() {
        //the factory is looked up from the registry in configure
    }

    /**
     * Passing the factory here means configure skips the registry lookup.
     */
    public WebSocketControlServlet(WebSocketFactory factory) {
        wsFactory = factory;
    }

    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        if (wsFactory == null) {
            wsFactory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
        }
        wsFactory.configureServletFactory(factory);
        // Applied after configureServletFactory, so this timeout replaces any idle timeout that
        // call may have set.
        factory.setIdleTimeout(Duration.ofMinutes(1));
    }
}
