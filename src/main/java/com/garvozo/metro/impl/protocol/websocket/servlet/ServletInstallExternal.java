package com.garvozo.metro.impl.protocol.websocket.servlet;

import jakarta.servlet.http.HttpServlet;

/**
 * A servlet the host web server must install, mapped at "/" + name under the app path.
 */
public record ServletInstallExternal(String name, Class<? extends HttpServlet> servletClass) {
}
