/*
 * Tests the route table of a manager whose local server is node-a. Connections report the servers
 * they reach, each with a distance and a path. The table keeps the nearest route per server and
 * drops routes that lead back through node-a. A second test covers what may be offered to others:
 * the proxy depth limit and the ordered allow/deny rules.
 */
package com.garvozo.metro.impl;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.RemoteSystemIdUUID;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.security.DefaultSecurityManager;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoutingManagerTest {

    /**
     * The manager comes from a central manager for node-a, so node-a is the local server in every
     * check; the connection listener does nothing.
     */
    private final RoutingManager routes = new CentralManagerImpl(new ServerId("node-a"), new DefaultSecurityManager(),
        new MetricRegistry(), (id, direction) -> { }).getRouteManager();

    private static ServerRouteDetails route(String server, int distance, String path) {
        return new ServerRouteDetails("protobuf", true, new ServerId(server), distance, path);
    }

    /**
     * Null stands for no route, so assertNull means the server is unreachable.
     */
    private String connectionOf(String server) {
        RoutingManager.ConnectionRouteDetails details = routes.getDefinedRouteFor(new ServerId(server));
        return details == null ? null : details.getConnectionId();
    }

    @Test
    void routesTakeTheShortestDistanceAndNeverLoopBack() {
        var b = new RemoteSystemIdUUID("uuid-b", "node-b");
        var c = new RemoteSystemIdUUID("uuid-c", "node-c");
        // node-d's path names the local server in other case and is dropped. node-e's path only
        // holds a name that starts with node-a, so it is kept. node-a itself is never given a
        // route.
        routes.updateAvailableServers(b, Set.of(route("node-b", 0, null), route("node-c", 1, "/node-b"),
            route("node-d", 2, "/node-A/node-b"), route("node-e", 2, "/node-ab/node-b"), route("node-a", 1, "/node-b")));
        assertEquals("uuid-b", connectionOf("node-c"));
        // Distance 0 through c beats distance 1 through b, so node-c moves to c.
        routes.updateAvailableServers(c, Set.of(route("node-c", 0, null)));
        assertEquals("uuid-c", connectionOf("node-c"));
        assertEquals("uuid-b", connectionOf("node-b"));
        assertNull(connectionOf("node-d"));
        assertEquals("uuid-b", connectionOf("node-e"));
        assertNull(connectionOf("node-a"));

        // A null set withdraws all of c's routes, and node-c falls back to b's distance-1 route.
        routes.updateAvailableServers(c, null);
        assertEquals("uuid-b", connectionOf("node-c"));
    }

    @Test
    void proxyDepthAndWhiteListDecideWhatMayBeOffered() {
        // Before a depth is set, distance 1 is refused; after depth 1 is set, the local server
        // node-a is still refused.
        assertFalse(routes.canProxy(route("node-c", 1, null)));
        routes.setMaxProxyDepth(1);
        assertTrue(routes.canProxy(route("node-c", 1, null)));
        assertFalse(routes.canProxy(route("node-c", 2, null)));
        assertFalse(routes.canProxy(route("node-a", 1, null)));

        routes.setProxyWhiteList(List.of(new ProxyRule("node-a", "node-c", ProxyRule.Action.Allow, ""),
            new ProxyRule("node-a*", "*", ProxyRule.Action.Deny, "")));
        // Rules are tried in order and the first match decides: node-a to node-c fits both rules
        // and is allowed by the first.
        assertTrue(routes.passesProxyWhitelist("node-a", new ServerId("node-c")));
        assertFalse(routes.passesProxyWhitelist("node-ab", new ServerId("node-c")));
        // A rule matches either way round and ignores case, so Node-C to node-a is allowed.
        assertTrue(routes.passesProxyWhitelist("Node-C", new ServerId("node-a")));
        // The wildcard rule also matches the target, so node-ab is denied as a target.
        assertFalse(routes.passesProxyWhitelist("node-x", new ServerId("node-ab")));
        // No rule matches node-x to node-y, so it passes.
        assertTrue(routes.passesProxyWhitelist("node-x", new ServerId("node-y")));
        // An empty rule list lets everything pass.
        routes.setProxyWhiteList(List.of());
        assertTrue(routes.passesProxyWhitelist("node-ab", new ServerId("node-c")));
    }
}
