/*
 * Chooses, for each remote server, the one connection this gateway uses to reach it, and works out
 * which servers this gateway offers as proxy routes to its peers. Each connection reports the
 * servers it can reach through updateAvailableServers. Those reports are filtered and stored in
 * two indexes of the same ConnectionRouteDetails objects, one keyed by connection and one keyed by
 * server. calculateRoutes then picks the best route per server, drops routes to servers no longer
 * reported, and connects new ones through the connection watchers. After that, updateProxyRouteSet
 * rebuilds the advertised set and notifies every connection, and the route listeners are told. For
 * master/backup pairs, RedundantServer watches both redundancy services and installs a virtual
 * route (distance -1) toward the active side through defineRedundantRoute, so route recalculation
 * also happens from that path.
 */
package com.garvozo.metro.impl;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ex.TimeoutExpiredException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.services.RedundancyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Manager that tracks routing between communications agents.
 */
public class RoutingManager {
    private Logger logger = MetroLoggers.getLogger("Manager.Routing");
    /**
     * Monitor for the routing tables below. Most methods take it before touching them. Java
     * monitors are reentrant, so a method that already holds it (for example removeConnection
     * calling updateAvailableServers and then calculateRoutes) can call the others without
     * deadlock.
     */
    Object lock = new Object();
    /**
     * Keyed by the lowercased connection id produced by key(), so lookups ignore case. It is a
     * synchronized map, so iterating its values needs a block on the map itself, as
     * updateProxyRouteSet does.
     */
    private Map<String,ConnectionWatcher> connections = Collections.synchronizedMap(new HashMap<>());
    /**
     * Route in use per server. defineRoute can store a null value when no details were found for
     * the alias, so a present key does not always mean a usable route.
     */
    private Map<ServerId,ConnectionRouteDetails> definedRoutes = new HashMap<>();
    /**
     * Routes this gateway offers to peers. It is replaced as a whole in updateProxyRouteSet and
     * compared by set equality to decide whether peers are notified.
     */
    private Set<ServerRouteDetails> availableProxyRoutes = new HashSet<>();
    /**
     * The -1 start value disables proxying, because canProxy only allows routes when this is
     * greater than zero.
     */
    private int maxProxyDepth = -1;
    /**
     * Null means no rules. The setter turns an empty list into null, and passesProxyWhitelist lets
     * every route through in that case.
     */
    private List<ProxyRule> proxyWhiteList = null;
    /**
     * Index by server of every offered route. It holds the same objects as connToAvailableRoutes,
     * plus the virtual redundant routes (distance -1) that defineRedundantRoute adds only here.
     * Empty lists are removed, so a key means at least one route exists, and calculateRoutes
     * relies on that to find lost routes.
     */
    private Map<ServerId,List<ConnectionRouteDetails>> serverToAvailableRoutes = new HashMap<>();
    /**
     * Index by lowercased connection id of the routes each connection last reported.
     * updateAvailableServers uses it for duplicate detection, and isBetterRoute uses it to check
     * whether a connection still offers a server.
     */
    private Map<String,List<ConnectionRouteDetails>> connToAvailableRoutes = new HashMap<>();

    /**
     * Keyed by the lowercased server name without role, so the master and backup of one pair share
     * a single tracker.
     */
    protected Map<String, RedundantServer> redundantServers = new HashMap<>();
    /**
     * Periodic refresh of all redundant trackers. It exists only while redundantServers is
     * non-empty.
     */
    private ScheduledFuture redundantRefreshTask = null;

    private List<RouteChangeListener> routeChangeListeners = new ArrayList<>();

    CentralManagerImpl centralManager;

    public RoutingManager(CentralManagerImpl centralManager) {
        this.centralManager = centralManager;
    }

    /**
     * Changing the depth changes what canProxy allows, so the advertised proxy set is rebuilt.
     * Setting the same value does nothing. The chosen routes themselves are not recalculated here.
     */
    public void setMaxProxyDepth(int distance) {
        if (maxProxyDepth != distance) {
            maxProxyDepth = distance;
            logger.info("Setting max proxy route depth = {}", distance);
            updateProxyRouteSet();
        }
    }

    public int getMaxProxyDepth() {
        return maxProxyDepth;
    }

    public void setProxyWhiteList(List<ProxyRule> proxyWhiteList) {
        // An empty list is stored as null so passesProxyWhitelist takes its no-rules shortcut.
        // Recalculation is left to the central manager's proxyRoutesChanged.
        this.proxyWhiteList = (proxyWhiteList != null && !proxyWhiteList.isEmpty()) ? proxyWhiteList : null;
        centralManager.proxyRoutesChanged();
    }

    public void notifyLocalServerIdChanged(ServerId oldId) {
        // The old local server id must no longer appear in the routing tables.
        synchronized (lock) {
            // Once the old id has no available routes, calculateRoutes counts any route defined
            // for it as lost and removes it.
            serverToAvailableRoutes.remove(oldId);
        }
        calculateRoutes();
    }

    public void addRouteChangeListener(RouteChangeListener listener) {
        routeChangeListeners.add(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        routeChangeListeners.remove(listener);
    }

    /**
     * Empties every table and drops listeners under the lock. cancel(true) may interrupt a refresh
     * that is running at that moment.
     */
    public void shutdown() {
        synchronized (lock) {
            connections.clear();
            definedRoutes.clear();
            availableProxyRoutes.clear();
            serverToAvailableRoutes.clear();
            connToAvailableRoutes.clear();

            redundantServers.clear();
            routeChangeListeners.clear();

            if (redundantRefreshTask != null) {
                redundantRefreshTask.cancel(true);
                redundantRefreshTask = null;
            }
        }
    }

    //------------------
    //- Routing Methods
    //------------------

    protected ServerId getCurrentId() {
        return centralManager.getServerAddress();
    }

    /**
     * Checks only that a key is present, so a server whose stored route is null still counts as
     * routable.
     */
    public boolean isRoutable(ServerId serverAddress) {
        synchronized (lock) {
            return definedRoutes.containsKey(serverAddress);
        }
    }

    /**
     * Builds the set this gateway advertises to one peer connection. It starts with this gateway
     * at distance 0, then adds virtual redundant ids at distance 1, then proxy routes derived from
     * what every other connection reported. Results are keyed by ServerId, so each server appears
     * once, with the shortest route found.
     */
    public Set<ServerRouteDetails> getRoutableServersForConnection(ConnectionWatcher cw) {
        synchronized (lock) {
            // The asking connection's own reports are skipped below, so routes learned from a peer
            // are never offered back to that peer.
            String connIdKey = key(cw.getId().id);
            // The system name may be null. Redundant routes are then left out, while proxy routes
            // skip the circular and whitelist checks.
            String askingServer = cw.getId().getSystemName();
            Map<ServerId, ServerRouteDetails> results = new HashMap<>();
            ServerId thisGw = centralManager.getServerAddress();
            // This gateway itself, offered at distance 0 with the asking connection's serializer
            // and serialization flag.
            results.put(thisGw, new ServerRouteDetails(cw.getSerializer(), cw.remoteAllowsJavaSerialization(), thisGw, 0));

            //Adds any virtual routes that are available as a result of redundancy.
            for(RedundantServer rs : redundantServers.values()) {
                // Only pairs that currently have a target are offered. The target route has
                // distance -1, so whenever proxying is enabled canProxy passes unless the target
                // is this gateway.
                if(rs.currentRedundantRoute != null && canProxy(rs.currentRedundantRoute.server)) {
                    ServerRouteDetails srd = new ServerRouteDetails(rs.serializer, rs.allowsJavaSerialization, rs.redundantId, 1, thisGw.getServerName());
                    // The whitelist is checked against the real master or backup address the
                    // virtual route points to, not against the virtual id.
                    if (askingServer != null && passesProxyWhitelist(askingServer, rs.currentRedundantRoute.getServerAddress())) {
                        results.put(rs.redundantId, srd);
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("Added virtual redundant route '%s' to proxy servers list", srd));
                        }
                    }
                }
            }

            // Keys are already lowercased by key(), so the ignore-case compare also matches the
            // lowercased key of the asking connection.
            for(Map.Entry<String, List<ConnectionRouteDetails>> e : connToAvailableRoutes.entrySet()) {
                if(!e.getKey().equalsIgnoreCase(connIdKey)) {
                    for(ConnectionRouteDetails c : e.getValue()) { 
                        maybeGenerateNewRouteForConnection(c, results, cw);
                    }
                }
            }

            Set<ServerRouteDetails> retVal = new HashSet<>(results.values());
            if(logger.isDebugEnabled())
                logger.debug("For connection '{}', returning the following available proxy servers: {}", cw.getId(), retVal);
            return retVal;
        }
    }

    /**
     * Given a ConnectionRouteDetails object c, a map of results, and the ConnectionWatcher asking for the routable
     * servers, looks up the serializer supported by the connection of c. It then
     * evaluates whether a new ServerRouteDetails should be added to the results map based on the supported serializer,
     * the "askingServer" and "connectionServer," and whether or not the ServerRouteDetails object of the contained
     * in "c" is already in the "results" map.
     *
     * @param c - ConnectionRouteDetails to link the key of "results" to
     * @param results - Map<ServerId, ServerRouteDetails> used to hold the list of all routable servers for this connection
     * @param askingConnection - The ConnectionWatcher which modifies the results map, representing the connection
     *                           through which a client requests the routable servers for another connection
     */
    protected void maybeGenerateNewRouteForConnection(ConnectionRouteDetails c, Map<ServerId,ServerRouteDetails> results, ConnectionWatcher askingConnection)
    {
        ServerId thisGw = centralManager.getServerAddress();
        ServerId id = c.getServerAddress();

        String askingServer = askingConnection.getId().getSystemName();
        // The connection that reported c. Its routed-server list supplies the serializer details
        // for the target.
        ConnectionWatcher cw = getConnection(c.getConnectionId());

        // see if current connection id serves up a shorter route for same target
        if (!results.containsKey(id) || results.get(id).getRouteDistance() > (c.getRouteDistance() + 1)) {

            List<Server> routedServers = cw.getRoutedServers();
            Optional<String> existing = routedServers.stream()
                . filter(server -> server.getServerAddress().equals(id))
                .map(Server::getSerializer)
                .findFirst();
            // Uses the serializer recorded for this server on that connection, falling back to the
            // connection's own serializer.
            String theSerializer = existing.orElse(cw.getSerializer());

            // Java serialization is assumed allowed when the server is not in the connection's
            // routed list.
            boolean allowJavaSerialization = routedServers.stream()
                    .filter(server -> server.getServerAddress().equals(id))
                    .map(Server::allowsJavaSerialization)
                    .findFirst()
                    .orElse(true);


            // One hop is added for this gateway, and this gateway's name is appended to the path.
            // Example: distance 1 with path "A" becomes distance 2 with path "A/B", where B is
            // this gateway's name.
            ServerRouteDetails newSrd = new ServerRouteDetails(theSerializer, allowJavaSerialization, id, c.getRouteDistance() + 1, c.getRoutePath() + "/" + thisGw.getServerName());

            // Four filters must pass: the depth limit and not-self check, no circular path back to
            // the asking server, the whitelist, and serializer compatibility with the asking
            // connection.
            if (canProxy(newSrd) && ((askingServer == null) || (!isCircularRoute(newSrd, askingServer))) && passesProxyWhitelist(askingServer, c.getServerAddress()) && javaSerializationOk(askingConnection, newSrd)) {
                results.put(id, newSrd);
                logger.trace("Added new proxy route with id {} and SRD {} for connection {}", id, newSrd, c.getServerAddress().toDescriptiveString());
            }
        }
    }

    /**
     * Rules are tried in list order and the first match decides. Allow returns true, deny returns
     * false. No rules, or a null source, allows the route.
     */
    protected boolean passesProxyWhitelist(String sourceId, ServerId destinationId) {
        if (proxyWhiteList == null || proxyWhiteList.isEmpty() || sourceId == null)
            return true;
        else {
            for (ProxyRule rule : proxyWhiteList) {
                if (isProxyRuleMatch(rule, sourceId, destinationId)) {
                    if (ProxyRule.Action.Deny == rule.getAction()) {
                        if (logger.isDebugEnabled())
                            logger.debug("Proxy rules: deny match found for source gateway '{}' and destination gateway '{}'. Matching rule: '{}'", sourceId, destinationId.toDescriptiveString(), rule);
                        return false;
                    } else {
                        if (logger.isDebugEnabled())
                            logger.debug("Proxy rules: allow match found for source gateway '{}' and destination gateway '{}'. Matching rule: '{}'", sourceId, destinationId.toDescriptiveString(), rule);
                        return true;
                    }
                }
            }

            // No match was found, we will assume that this should pass the whitelist.
            if (logger.isDebugEnabled()) {
                logger.debug("Proxy rules: no allow or deny match found for source gateway '{}' and destination gateway '{}'. This proxy route will be allowed by default.", sourceId, destinationId.toDescriptiveString());
            }
            // A pair that no rule covers is allowed by default.
            return true;
        }
    }

    // Checks the rule in both directions, since rules are not necessarily written in a consistent direction.
    private boolean isProxyRuleMatch(ProxyRule rule, String sourceId, ServerId destinationId) {
        // Both names are lowercased before they are handed to the rule's matchers.
        String sourceName = sourceId.toLowerCase();
        String destinationName = destinationId.getServerName().toLowerCase();

        boolean match = rule.sourceGatewaysMatch(sourceName) && rule.destinationGatewaysMatch(destinationName);
        if (match)
            return true;

        // We will now be querying destination as source and vice versa
        return rule.sourceGatewaysMatch(destinationName) && rule.destinationGatewaysMatch(sourceName);
    }

    public void registerConnection(ConnectionWatcher cw) {
        // A second registration whose id differs only in case replaces the first. Routes for a
        // connection arrive later through updateAvailableServers.
        connections.put(key(cw.getId().id), cw);
        logger.debug(String.format("Connection '%s' registered with routing manager.", cw.getId().getSystemName()));
    }

    public void removeConnection(ConnectionWatcher cw) {
        // The connection leaves the map first, so the recalculation that follows can no longer
        // pick it.
        connections.remove(key(cw.getId().id));


        synchronized (lock) {
            // remove the available server/route details that came from the recently deleted connection
            updateAvailableServers(cw.getId(), null);
        }

        logger.debug(String.format("Connection '%s' removed from routing manager.", cw.getId().getSystemName()));
    }

    protected ConnectionWatcher getConnection(String id) {
        // Lookup is case-insensitive through key().
        return connections.get(key(id));
    }

    protected ConnectionRouteDetails getDefinedRouteFor(ServerId serverAddress) {
        synchronized (lock) {
            return definedRoutes.get(serverAddress);
        }
    }

    /**
     * Switches a server to a new route under the lock. The previous route's connection is
     * disconnected first, then the new route is stored and connected through its connection.
     * Returns false only when the new route equals the one already in place.
     */
    protected boolean defineRoute(Server server, ServerId targetAliasId, ConnectionRouteDetails routeDetails) {

        synchronized (lock) {
            ServerId serverId = server.getServerAddress();

            ConnectionRouteDetails prevRoute = definedRoutes.get(serverId);
            if(routeDetails == null) {
                // Check the target alias
                routeDetails = getDefinedRouteFor(targetAliasId);
            }

            // Equality covers both the connection id and the route details, so the same server
            // over a different connection still counts as a change.
            if(prevRoute != null && prevRoute.equals(routeDetails)) {
                // Same route, ignore
                logger.debug("Ignoring route request, attempting to change to existing route.");
                return false;
            }

            definedRoutes.remove(serverId);

            // Disconnect existing route
            ConnectionWatcher prevConn = prevRoute == null ? null :
                    getConnection(prevRoute.getConnectionId());

            // The previous connection may already have been unregistered, in which case nothing is
            // disconnected.
            if(prevConn != null) {
                prevConn.disconnectRoute(server);
            }

            // Stored even when no connection is found, so the server stays in the table until a
            // later calculation replaces the entry or counts it as lost.
            definedRoutes.put(serverId, routeDetails);

            ConnectionWatcher newConn = routeDetails == null ? null : getConnection(routeDetails.getConnectionId());
            if(newConn != null) {
                // Redundant tracking is updated before the route is connected, so the pair's
                // tracker sees the new master or backup route.
                updateRedundantRouteDetails(serverId, routeDetails, false);
                newConn.connectRoute(server, targetAliasId);
            } else {
                logger.warn(String.format("The route manager calculated a route for a connection which is no longer " +
                                "value. Connection name: '%s'. The server will be re-routed as soon as possible.",
                        routeDetails == null ? "null_route" : routeDetails.getConnectionId()));
            }

            logger.debug(String.format("Route established between server '%s' and connection '%s' (alias: '%s'). Previous" +
                            " route connection: '%s'", server.getServerAddress(),
                    routeDetails == null ? "null_route" : routeDetails.getConnectionId(),
                    targetAliasId, prevConn == null ? "none" : prevConn.getId()));

            return true;
        }
    }

    /**
     * Feeds master and backup route changes into the RedundantServer for their pair, creating it
     * on the first direct, non-removed route. Ignored cases: the local gateway's own pair,
     * non-redundant roles, and proxied routes (distance above 0) or removals for a pair that has
     * no tracker yet. A tracker that becomes invalid is shut down and dropped.
     */
    private void updateRedundantRouteDetails(ServerId server, ConnectionRouteDetails details, boolean removed) {
        if(server == null || details == null) return;

        // The name without role is the key, so master and backup updates land on the same tracker.
        String key = key(server.getServerName());
        RedundantServer rs = redundantServers.get(key);
        //We don't care about traffic from the local server or origin servers w/o redundancy defined
        if(TypeUtilities.equalsIgnoreCase(key, key(getCurrentId().getServerName())) || !server.getRole().isRedundant()
                || (details.getRouteDistance() > 0 && rs == null)) {
            return;
        } else if(rs == null && (removed || details.getRouteDistance() > 0)) {
            //It must be getting removed...
            return;
        } else if(rs == null) {
            rs = new RedundantServer(server.getServerName(), details.server.getSerializer(), details.server.allowsJavaSerialization());
            redundantServers.put(key, rs);
            logger.debug(String.format("Created redundant server '%s'", key));
        }

        rs.update(details, removed);
        if(!rs.isValid()) {
            redundantServers.remove(key);
            rs.shutdown();
            logger.debug(String.format("Removed redundant server '%s'", key));
        }

        if(!redundantServers.isEmpty() && redundantRefreshTask == null) {
            // First run after 100 ms, then every 10 s. Each run re-reads both services' states.
            // Exceptions are caught because a periodic task that throws would have its later runs
            // suppressed by the scheduler.
            redundantRefreshTask = MetroExecutors.SharedScheduled.scheduleAtFixedRate(()-> {
                        try {
                            redundantServers.values().forEach(r -> r.refresh(false, null ,null));
                        } catch (Exception e) {
                            logger.error("Error refreshing state of redundant server", e);
                        }
                    },
                    100, 10_000, TimeUnit.MILLISECONDS);
        } else if (redundantServers.isEmpty() && redundantRefreshTask != null) {
            redundantRefreshTask.cancel(true);
            redundantRefreshTask = null;
        }
    }

    /**
     * A null server is ignored. The table entry is removed and the redundant tracker is told the
     * route is gone, both under the lock. Then the old connection disconnects the server.
     */
    public void removeRoute(Server server) {

        if(server == null) return;

        ConnectionRouteDetails crd;
        synchronized (lock) {

            crd = definedRoutes.remove(server.getServerAddress());
            updateRedundantRouteDetails(server.getServerAddress(), crd, true);
        }

        ConnectionWatcher cw = crd == null ? null : getConnection(crd.getConnectionId());
        if(cw != null) {
            cw.disconnectRoute(server);
            logger.info(String.format("Route disconnected between server '%s' and connection '%s'",
                    server.getServerAddress(), cw.getId()));
        }
    }

    /**
     * Splits the path on "/" and compares each segment to thisId ignoring case. Example: path
     * "A/B" with thisId "b" returns true.
     */
    protected boolean isCircularRoute(ServerRouteDetails route, String thisId) {
        String[] parts = route.getRoutePath().split("/");
        for(String gw : parts) {
            if(gw.equalsIgnoreCase(thisId)) return true;
        }

        return false;
    }

    /**
     * Entry point for a connection's report of reachable servers. A null report means empty. The
     * report is filtered, compared with the connection's previous report, stored in both indexes,
     * and then routes are recalculated. An unchanged report returns early without recalculation.
     */
    public void updateAvailableServers(RemoteSystemId connId, Set<ServerRouteDetails> reportedServers) {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Available servers updated for connection '%s': %s", connId, reportedServers));
        }

        synchronized (lock) {

            // Clean out servers that cannot be proxied to
            Set<ServerRouteDetails> servers = new HashSet<>();
            if (reportedServers != null) {
                servers.addAll(reportedServers);
            }
            Iterator<ServerRouteDetails> itr = servers.iterator();
            ServerId thisSid = getCurrentId();
            while (itr.hasNext()) {
                ServerRouteDetails srd = itr.next();
                // different conditions for routing to the same gateway but different role and different gateway but
                // same ROOT role.
                if (srd.getServerAddress().getRootServerId().equals(thisSid.getRootServerId())) {
                    // only keep direct connections to a specific role other than the role of this gateway.
                    ServerId.Role r = srd.getServerAddress().getRole();
                    if (srd.getRouteDistance() <= 0 && r != ServerId.Role.Unspecified && r != thisSid.getRole())
                        continue; // keep redundant routable servers

                    // otherwise remove it
                    itr.remove();
                } else if (isCircularRoute(srd, thisSid.getServerName())) {
                    itr.remove();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Adjusted servers for connection '%s': %s", connId, servers));
            }

            if(logger.isTraceEnabled())
                logger.trace("updateAvailableServers(): connToAvailableRoutes={}", connToAvailableRoutes);

            // see if the list of servers has changed from the same connection id
            List<ConnectionRouteDetails> prev = connToAvailableRoutes.get(key(connId.id));
            if(prev != null)  {
                // prev was built from a set, so its route details are distinct. Equal size plus
                // every old entry being in the new set therefore means the two reports are
                // identical.
                if (prev.size() == servers.size()) {
                    // sizes are the same, check to see if contents are the same
                    boolean equal = true;
                    for(ConnectionRouteDetails d : prev) {
                        if (!servers.contains(d.server)) {
                            equal = false;
                            break;
                        }
                    }

                    if(equal) {
                        // this appears to be a duplicate event, don't refresh the overall route set
                        logger.trace("updateAvailableServers(): No changes found for CRD '{}', calculateRoutes will not be called", prev);
                        return;
                    }
                }

                // clean out the previous entries
                logger.trace("updateAvailableServers(): removing entry '{}' from connToAvailableRoutes", key(connId.id));
                connToAvailableRoutes.remove(key(connId.id));

                // Removal is by equality on connection id and details. Lists left empty are
                // dropped so the lost-route check in calculateRoutes sees the server as
                // unreachable.
                for(ConnectionRouteDetails crd : prev) {
                    List<ConnectionRouteDetails> svrRoutes = serverToAvailableRoutes.get(crd.getServerAddress());
                    if(svrRoutes != null) {
                        svrRoutes.remove(crd);
                        if(svrRoutes.isEmpty())
                            serverToAvailableRoutes.remove(crd.getServerAddress());
                    }
                }
            }

            if (!servers.isEmpty()) {
                // The stored connection id keeps its original case, while the map key is
                // lowercased.
                List<ConnectionRouteDetails> newConnRteDetails = servers.stream()
                        .map(srd -> new ConnectionRouteDetails(connId.id, srd))
                        .collect(Collectors.toList());

                logger.trace("updateAvailableServers(): adding entry with key='{}' and value '{}' to connToAvailableRoutes", key(connId.id), newConnRteDetails);
                connToAvailableRoutes.put(key(connId.id), newConnRteDetails);

                for(ConnectionRouteDetails d : newConnRteDetails) {
                    serverToAvailableRoutes.computeIfAbsent(d.getServerAddress(), s-> new ArrayList<>()).add(d);
                }
            }
        }

        calculateRoutes();
    }

    /**
     * Replaces the virtual redundant route for a server in serverToAvailableRoutes only, then
     * recalculates. A null target removes it. A null target for a server with no list returns
     * without recalculating.
     */
    protected void defineRedundantRoute(ServerId server, ConnectionRouteDetails target) {
        synchronized (lock) {
            List<ConnectionRouteDetails> r = serverToAvailableRoutes.get(server);
            if(r == null) {
                if(target != null) {
                    r = new ArrayList<>();
                    serverToAvailableRoutes.put(server, r);

                } else {
                    return;
                }
            }

            // remove the existing redundant route
            Iterator<ConnectionRouteDetails> itr = r.iterator();
            while(itr.hasNext()) {
                // Distance -1 marks a redundant route, and only the first one found is removed.
                if(itr.next().getRouteDistance() == -1) {
                    itr.remove();
                    break;
                }
            }

            if(target != null) {
                //Add the redundant route
                r.add(target);
                logger.debug(String.format("Defined redundant route between %s->%s", server, target));
            } else {
                //Remove list if empty
                if(r.isEmpty())
                    serverToAvailableRoutes.remove(server);

                logger.debug(String.format("Redundant route disconnected for %s", server) );
            }
        }

        calculateRoutes();
    }

    /**
     * Forgets the defined routes for the pair's master, backup and virtual ids and drops its
     * tracker. calculateRoutes then finds no existing route for any of them and defines the best
     * available ones again. Through defineRoute, that creates a fresh tracker for the pair.
     */
    public void restartRedundantRoutes(ServerId server) {
        String key = key(server.getServerName());
        RedundantServer rs = redundantServers.get(key);
        if (rs != null) {
            definedRoutes.remove(rs.masterId);
            definedRoutes.remove(rs.backupId);
            definedRoutes.remove(rs.redundantId);
            rs.shutdown();
            redundantServers.remove(key);
        }
        calculateRoutes();
    }

    /**
     * Recomputes the whole route table from the available routes. Lost routes are removed, changed
     * best routes are defined, invalid redundant trackers are dropped, then the proxy set and
     * listeners are updated outside the lock. Any exception is logged and ends the call early.
     */
    protected void calculateRoutes() {
        try {
            synchronized (lock) {

                logger.trace("Starting calculateRoutes()");

                // Determine lost routes
                Set<ServerId> lostRoutes = new HashSet<>(definedRoutes.keySet());
                // A defined server with no remaining available route is lost. Example: defined
                // {S1, S2} with available {S1} leaves {S2}.
                lostRoutes.removeAll(serverToAvailableRoutes.keySet());

                // Iterate thru all available servers, determine best path
                Map<ServerId, ConnectionRouteDetails> bestRoutes = new HashMap<>();
                serverToAvailableRoutes.forEach((s, crd) -> {

                    ConnectionRouteDetails best;

                    logger.trace("calculateRoutes(): Checking best route for server '{}' and CRD '{}'", s, crd);

                    // find the "best" connection regardless
                    logger.trace("Calling findBestRoute() for server '{}'", s);
                    best = findBestRoute(crd);
                    ConnectionRouteDetails existing = definedRoutes.get(s);

                    logger.trace("calculateRoutes(): crd.contains(existing) returned {}", crd.contains(existing));
                    if (crd.contains(existing)) {
                        // we need to evaluate the existing route. if there is a "better" one now in the list,
                        // we'll switch to that, otherwise we always assume we should use the current/existing one
                        logger.trace("calculateRoutes(): will be calling isBetterRoute() for server {}", s);
                    }

                    // With no defined route, contains(null) is false, so the best route is taken.
                    // An existing route is replaced when it is no longer offered, or when
                    // isBetterRoute says the best one beats it. Example: existing distance 1, best
                    // distance 0, so the route switches.
                    if (!crd.contains(existing) || isBetterRoute(best, existing)) {
                        logger.trace("calculateRoutes(): Adding serverId '{}' and CRD '{}' to bestRoutes", s, best);
                        bestRoutes.put(s, best);
                    }
                });

                // Log to print or avoid printing bestRoutes
                logger.debug(String.format("Optimum route changes calculated: %s. Lost routes: %s",
                        bestRoutes.isEmpty() ? "No changes" : bestRoutes.toString(), lostRoutes));

                // Disconnect lost routes
                for (ServerId svr : lostRoutes) {
                    removeRoute(centralManager.getServer(svr, false));
                }

                // Connect new routes
                bestRoutes.forEach((svr, crd) -> defineRoute(
                        centralManager.getServer(
                                svr,
                                true,
                                crd.server.getSerializer(),
                                crd.server.allowsJavaSerialization()),
                        crd.getServerAddress(),
                        crd)
                );

                // Trackers with neither side valid are shut down here as well, and the refresh
                // task is cancelled once none remain.
                Iterator<Map.Entry<String, RedundantServer>> itr = redundantServers.entrySet().iterator();
                while(itr.hasNext()) {
                    RedundantServer rs = itr.next().getValue();
                    if(!rs.isValid()) {
                        logger.debug(String.format("Shutting down redundant server '%s', it is no longer valid.", rs.getServerAddress()));
                        rs.shutdown();
                        itr.remove();
                    }
                }
                if (redundantServers.isEmpty() && redundantRefreshTask != null) {
                    redundantRefreshTask.cancel(false);
                    redundantRefreshTask = null;
                }

                // print the table if debugging enabled
                if (logger.isDebugEnabled()) {
                    logger.debug("Current route table: " + definedRoutes);
                }
            }

            // Runs after the lock is released, so peers and listeners are notified of the finished
            // table.
            updateProxyRouteSet();

            // notify any listeners that the route table changed
            routeChangeListeners.forEach(listener -> listener.routesChanged());

        } catch (Exception e) {
            logger.error("Error calculating optimal routes.", e);
        }
    }

    /**
     * Linear scan of the candidate routes. The first candidate always wins against null. A later
     * one replaces it when isBetterRoute agrees, and with equal distances that usually keeps the
     * earlier entry. An empty list returns null.
     */
    protected ConnectionRouteDetails findBestRoute(List<ConnectionRouteDetails> possibleRoutes) {
        ConnectionRouteDetails best = null;
        for(ConnectionRouteDetails r : possibleRoutes) {
            logger.trace("findBestRoute(): Checking CRD '{}' to see if it the best", r);
            if(isBetterRoute(r, best)) {
                logger.trace("findBestRoute(): CRD '{}' is now the new best route", r);
                best = r;
            }
        }

        logger.trace("findBestRoute(): Final determination: CRD '{}' is the best route", best);

        return best;
    }
    /**
     * Returns true when there is no current best, or when the option is strictly shorter. A null
     * option returns false. On an equal or longer distance, returns false while the current best's
     * connection still reports that server, and true otherwise. So a route whose connection
     * stopped offering the server is replaced even by a longer one.
     */
    protected boolean isBetterRoute(ConnectionRouteDetails option, ConnectionRouteDetails currentBest) {

        logger.trace("isBetterRoute(): comparing current best CRD '{}' to option CRD '{}'", currentBest, option);

        if(currentBest == null) {
            logger.trace("isBetterRoute(): currentBest is null, returning True");
            return true;
        } else if(option == null) {
            logger.trace("isBetterRoute(): option is null, returning True");
            return false;
        } else {

            if(option.getRouteDistance() < currentBest.getRouteDistance()) {
                // Route distance metric is better
                logger.trace("isBetterRoute(): option.getRouteDistance={}, currentBest.getRouteDistance={}, returning True",
                        option.getRouteDistance(), currentBest.getRouteDistance());
                return true;
            } else {

                // Check to see if the connection used for the current best has a better route to the server in question
                String bestConnectionId = key(currentBest.getConnectionId());
                List<ConnectionRouteDetails> connAvailable = connToAvailableRoutes.get(bestConnectionId);

                logger.trace("isBetterRoute(): for connectionId '{}', connAvailable list = {}", bestConnectionId, connAvailable);

                if (connAvailable != null &&
                        connAvailable.stream().anyMatch(crd -> crd.getServerAddress().equals(currentBest.getServerAddress()))
                ) {
                    logger.trace("isBetterRoute(): connAvailable list {} contained at least one match to currentBest.getServerAddress() {}, returning False ",
                            connAvailable, currentBest.getServerAddress());
                        return false;
                }

            }
        }

        logger.trace("isBetterRoute(): no other return conditions above matched, returning True");
        return true;
    }

    protected boolean canProxy(ServerRouteDetails svr) {
        // Example with maxProxyDepth 2: distance 2 is allowed, distance 3 is not. A depth of 0 or
        // -1 refuses every route.
        if(svr.getServerAddress().equals(getCurrentId())) {
            // can't proxy to ourself
            return false;
        } else if(maxProxyDepth > 0) {
            // proxying enabled
            return maxProxyDepth >= svr.getRouteDistance();
        } else {
            // proxying disabled
            return false;
        }
    }

    /**
     * Rejects the route when a source with no platform version reaches a destination that
     * disallows Java serialization. It also rejects a destination using the "java" serializer when
     * the source's remote disallows it. Everything else passes.
     */
    private boolean javaSerializationOk(ConnectionWatcher source, ServerRouteDetails dest) {
        // A source with a null or empty platform version is treated as an 8.1 source
        String sVersion = source.getRemotePlatformVersion();
        boolean sourceIs81 = sVersion == null || sVersion.isEmpty();

        boolean javaSerializationOk = true;
        if (sourceIs81 && !dest.allowsJavaSerialization()) {
            javaSerializationOk = false;
            if (logger.isTraceEnabled()) {
                logger.trace("javaSerializationOk(): source='{}', dest='{}', sourceIs81=true, dest.allowsJavaSerialization={}. java serialization allowed? {}", source.getId(), dest, dest.allowsJavaSerialization(), javaSerializationOk);
            }
        } else if ("java".equals(dest.getSerializer()) && !source.remoteAllowsJavaSerialization()) {
            javaSerializationOk =false;
            if (logger.isTraceEnabled()) {
                logger.trace("javaSerializationOk(): source='{}', dest='{}', dest serializer='{}', source.remoteAllowsJavaSerialization=false. java serialization allowed? {}", source.getId(), dest, dest.getSerializer(), javaSerializationOk);
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("javaSerializationOk(): source='{}', dest='{}'. java serialization allowed? {}", source.getId(), dest, javaSerializationOk);
            }
        }
        return javaSerializationOk;
    }

    /**
     * Rebuilds the advertised set from definedRoutes, adding one hop for this gateway, so a
     * virtual redundant route at -1 is offered at 0. The set is replaced and all connections are
     * notified only when it differs from the previous one.
     */
    protected void updateProxyRouteSet() {
        boolean fireChange = false;
        synchronized (lock) {
            Set<ServerRouteDetails> newSet = new HashSet<>();
            definedRoutes.entrySet().forEach(e -> {
                ServerRouteDetails newDetails =
                        new ServerRouteDetails(
                                e.getValue().server.getSerializer(),
                                e.getValue().server.allowsJavaSerialization(),
                                e.getKey(),
                                e.getValue().getRouteDistance() + 1);

                if(canProxy(newDetails)) {
                    newSet.add(newDetails);
                }
            });

            if(!availableProxyRoutes.equals(newSet)) {
                availableProxyRoutes = newSet;
                fireChange = true;
            }
        }

        if(fireChange) {
            logger.debug(String.format("Proxy routes available to other gateways changed: %s", availableProxyRoutes));
            // Need to update peers
            synchronized (connections) {
                connections.values().forEach(c -> {
                    try {
                        c.notifyRoutableServersChanged();
                    } catch (Exception e) {
                        logger.error("Error notifying routable server listener.", e);
                    }
                });
            }
        }
    }

    /**
     * Pairs the id of the reporting connection with a route it offers. equals and hashCode cover
     * both fields, which is what the list removals and contains checks in this class depend on.
     */
    protected class ConnectionRouteDetails implements Comparable {
        String connId;
        ServerRouteDetails server;
        public ConnectionRouteDetails(String connId, ServerRouteDetails details) {
            this.connId = connId;
            this.server = details;
        }

        public String getConnectionId() {
            return connId;
        }

        public ServerId getServerAddress() {
            return server.getServerAddress();
        }

        public int getRouteDistance() {
            return server.getRouteDistance();
        }

        public String getRoutePath() {
            return server.getRoutePath();
        }

        @Override
        public int compareTo(Object o) {
            // Non-route objects sort first. Otherwise ordering is by connection id as stored, then
            // by the route details.
            if(!(o instanceof ConnectionRouteDetails))
                return -1;

            ConnectionRouteDetails other = (ConnectionRouteDetails)o;

            if(!connId.equals(other.connId))
                return connId.compareTo(other.connId);

            return server.compareTo(other.server);
        }

        @Override
        public String toString() {
            return String.format("%s:%s", connId, server);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConnectionRouteDetails that = (ConnectionRouteDetails) o;
            return Objects.equals(connId, that.connId) &&
                    Objects.equals(server, that.server);
        }

        @Override
        public int hashCode() {
            return Objects.hash(connId, server);
        }
    }

    protected String key(String value) {
        // Lowercases ids so every map in this class matches them case-insensitively. Null stays
        // null.
        return value == null ? null : value.toLowerCase();
    }

    //------------------------------
    //- Redundant server track class
    //------------------------------
    protected class RedundantServer implements ServiceStateListener {

        /**
         * Name shared by the pair, used to build the three ids below.
         */
        String serverAddress;
        Server svr;
        /**
         * redundantId uses the Unspecified role and is the virtual id peers route to. masterId and
         * backupId are the two real sides.
         */
        ServerId redundantId, masterId, backupId;
        /**
         * True while that side has a direct route (distance 0). update sets these flags.
         */
        boolean masterValid = false, backupValid = false;
        Service<RedundancyService> masterService, backupService;
        ConnectionRouteDetails master, backup;
        /**
         * Route last installed through defineRedundantRoute, or null when neither side is active.
         */
        ConnectionRouteDetails currentRedundantRoute;
        TargetNode curTarget = TargetNode.None;
        /**
         * Read by refresh on other threads, so it is volatile.
         */
        volatile boolean started = false;
        final String serializer;
        final boolean allowsJavaSerialization;

        public RedundantServer(String serverAddress, String serializer, boolean allowsJavaSerialization) {
            this.serverAddress = serverAddress;
            redundantId = new ServerId(serverAddress, ServerId.Role.Unspecified);
            masterId = new ServerId(serverAddress, ServerId.Role.Master);
            backupId = new ServerId(serverAddress, ServerId.Role.Backup);

            // Seeds both sides from routes already defined. Either can be null until update
            // supplies it.
            setMaster(RoutingManager.this.getDefinedRouteFor(masterId));
            setBackup(RoutingManager.this.getDefinedRouteFor(backupId));

            this.serializer = serializer;
            this.allowsJavaSerialization = allowsJavaSerialization;
        }

        /**
         * Subscribes to the redundancy service of both sides and fetches the virtual server entry.
         * started is set last, so shutdown only unregisters once both listeners are registered.
         */
        public void startup() {

            this.masterService = RoutingManager.this.centralManager.getServiceManager()
                    .getService(masterId, RedundancyService.class);
            this.backupService = RoutingManager.this.centralManager.getServiceManager()
                    .getService(backupId, RedundancyService.class);

            masterService.addStateChangeListener(this);
            backupService.addStateChangeListener(this);

            svr = RoutingManager.this.centralManager.getServer(new ServerId(serverAddress, ServerId.Role.Unspecified),
                    true,
                    serializer,
                    allowsJavaSerialization);

            // mark as started, shutdown method can be used to clean up...
            started = true;
        }

        /**
         * Safe to call repeatedly. The started flag makes every call after the first do nothing.
         */
        public void shutdown() {

            if(started) {
                started = false;
                masterService.removeStateChangeListener(this);
                backupService.removeStateChangeListener(this);
                masterService = backupService = null;
            }
        }

        public synchronized boolean isValid() {
            // The pair stays usable while at least one side has a direct route.
            return masterValid || backupValid;
        }

        public String getServerAddress() {
            return this.serverAddress;
        }
        public synchronized void setMasterValid(boolean isValid) {
            masterValid = isValid;
        }

        public synchronized void setBackupValid(boolean isValid) {
            backupValid = isValid;
        }

        public synchronized void setMaster(ConnectionRouteDetails details) {
            master = details;
        }

        public synchronized  ConnectionRouteDetails getMaster() {
            return master;
        }

        public synchronized void setBackup(ConnectionRouteDetails backup) {
            this.backup = backup;
        }

        public synchronized ConnectionRouteDetails getBackup() {
            return backup;
        }

        /**
         * Records a master or backup route and its validity, then asks for a refresh. The refresh
         * is forced when that side's connection changed, when the side is first seen, or when the
         * tracker starts.
         */
        public void update(ConnectionRouteDetails details, boolean removed) {
            boolean forceRefresh = false;
            ServerId.Role role = details.getServerAddress().getRole();

            // Received a state update for the master or backup route. Invalid if removed or has non-0 route distance (indicates proxy route)
            boolean valid = !removed && (details.getRouteDistance() == 0);
            RoutingManager.this.logger.debug(String.format("Redundant server '%s' validity updated: %s->%s", serverAddress, role.name(), valid));

            if(role == ServerId.Role.Master) {
                ConnectionRouteDetails theMaster = getMaster();
                if(theMaster == null || !theMaster.getConnectionId().equals(details.getConnectionId())) {
                    // Master Id was null, or no longer associated with same servers
                    forceRefresh = true;
                }
                setMasterValid(valid);
                setMaster(details);
            } else if(role == ServerId.Role.Backup) {
                ConnectionRouteDetails theBackup = getBackup();
                if(theBackup == null || !theBackup.getConnectionId().equals(details.getConnectionId())) {
                    // Backup Id was null, or no longer associated with same servers
                    forceRefresh = true;
                }
                setBackupValid(valid);
                setBackup(details);
            }

            // The first valid update starts the tracker, and the forced refresh then sets up the
            // first virtual route.
            if(isValid() && !started) {
                startup();
                forceRefresh = true;
            }

            refresh(forceRefresh, null, null);
        }

        @Override
        public void serviceStateChanged(ServiceState state) {
            if (logger.isTraceEnabled()) {
                RoutingManager.this.logger.trace(String.format("[%s] Redundancy service state changed -> %s", serverAddress, state));
            }

            ServiceState masterState = null;
            ServiceState backupState = null;
            // States are read only for sides whose route is known. A null state makes
            // buildRedundantRoute skip that side.
            if (getMaster() != null) {
                masterState = masterService.getState();
            }

            if (getBackup() != null) {
                backupState = backupService.getState();
            }
            refresh(false, masterState, backupState);
        }

        /**
         * Does nothing until the tracker is started. Otherwise the route build is handed to
         * MetroExecutors.SharedSingleThreadExecutor instead of running on the caller's thread.
         */
        protected void refresh(boolean forceRoute, @Nullable ServiceState masterState, @Nullable ServiceState backupState) {

            if (logger.isTraceEnabled())
                RoutingManager.this.logger.trace(String.format("[%s] Scheduling a refresh of the redundant route. Force: %s. Master state=%s, backup state=%s.",
                        serverAddress,  forceRoute ? "true" : "false", masterState, backupState));

            if(!started) {
                RoutingManager.this.logger.debug("RedundantServer is not running, will not submit route check");
                return;
            }

            MetroExecutors.SharedSingleThreadExecutor.submit(() -> buildRedundantRoute(forceRoute, masterState, backupState));
        }

        /**
         * Picks the master when its service is Available and reports Active, otherwise the backup
         * under the same test, otherwise no target. When the result differs from the current
         * route, or the refresh is forced, it installs the new route and copies the target
         * server's connected state onto the virtual server.
         */
        protected void buildRedundantRoute(boolean forceRoute, @Nullable ServiceState masterState, @Nullable ServiceState backupState) {
            try {
                TargetNode newTarget = TargetNode.None;
                ConnectionRouteDetails newRoute = null;

                if (isValid()) {
                    ConnectionRouteDetails theMaster = getMaster();
                    ConnectionRouteDetails theBackup = getBackup();
                    ServiceState currentMasterState = null;
                    ServiceState currentBackupState = null;

                    // States passed in by the listener are used as given. Missing ones are queried
                    // from the services.
                    if (masterState != null) {
                        currentMasterState = masterState;
                    } else if (getMaster() != null) {
                        currentMasterState = masterService.getState();
                    }

                    if (backupState != null) {
                        currentBackupState = backupState;
                    } else if (getBackup() != null) {
                        currentBackupState = backupService.getState();
                    }

                    // Example: a master that is Available but not Active, with an Active and
                    // Available backup, selects the backup.
                    if (ServiceState.Available == currentMasterState &&
                            masterService.get().getActivityLevel() == ServerId.ActivityLevel.Active) {
                        newTarget = TargetNode.Master;
                        ConnectionWatcher cw = getConnection(theMaster.connId);
                        // A route distance of -1 marks the redundant route
                        newRoute = new ConnectionRouteDetails(theMaster.connId,
                                new ServerRouteDetails(theMaster.server.getSerializer(), cw.remoteAllowsJavaSerialization(), theMaster.getServerAddress(), -1));
                    } else if (ServiceState.Available == currentBackupState &&
                            backupService.get().getActivityLevel() == ServerId.ActivityLevel.Active) {
                        ConnectionWatcher cw = getConnection(theBackup.getConnectionId());
                        newTarget = TargetNode.Backup;
                        // A route distance of -1 marks the redundant route
                        newRoute = new ConnectionRouteDetails(theBackup.connId,
                                new ServerRouteDetails(theBackup.server.getSerializer(), cw.remoteAllowsJavaSerialization(), theBackup.getServerAddress(), -1));
                    } else {
                        if (logger.isTraceEnabled())
                            RoutingManager.this.logger.trace(String.format("Neither masterService nor backupService is available. masterService service " +
                                            "state='%s', backupService service state='%s'",
                                    currentMasterState, currentBackupState));
                    }

                }

                RoutingManager.this.logger.trace(String.format("[%s] Refresh of redundant target complete. Previous: %s [%s], " +
                                "Current: %s [%s], Force: %s", serverAddress, curTarget, currentRedundantRoute, newTarget,
                        newRoute, forceRoute));

                // Updated on every run, even when the route itself is unchanged.
                curTarget = newTarget;
                ServerState targetState;
                if (forceRoute || !TypeUtilities.equals(currentRedundantRoute, newRoute)) {

                    RoutingManager.this.logger.info(String.format("Changing target route for redundant server '%s' to '%s' (forced=%s)",
                            serverAddress, newTarget.name(), forceRoute));
                    currentRedundantRoute = newRoute;
                    // Installing the route triggers a full route recalculation through
                    // defineRedundantRoute.
                    RoutingManager.this.defineRedundantRoute(redundantId, currentRedundantRoute);

                    Server virtualServer = RoutingManager.this.centralManager.getServer(redundantId, false);

                    // With no target, the virtual server's connected flag is left as it was.
                    if(newTarget != TargetNode.None) {
                        Server targetServer = RoutingManager.this.centralManager.getServer(currentRedundantRoute.getServerAddress(), false);
                        targetState =  targetServer.getState();
                        virtualServer.setConnected(targetState.connected());
                    }

                }
            } catch(TimeoutExpiredException te) {
                // The route stays as it was. The periodic refresh tries again on its next run.
                logger.debug("Redundant route refresh operation unsuccessful, operation expired.");
            }
            catch (Exception e) {
                logger.error("Error refreshing redundant route.", e);
            }
        }

    }

    /**
     * Which side of a redundant pair the virtual route currently points to.
     */
    protected enum TargetNode {
        None,
        Master,
        Backup
    }


}
