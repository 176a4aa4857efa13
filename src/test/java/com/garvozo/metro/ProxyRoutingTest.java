/*
 * Checks that node-a reaches node-c through node-b, and that node-b's proxy settings decide
 * whether the route exists. Node-b gets proxy depth 1 from its settings, and node-c and node-a
 * both dial it. Each peer runs the nested Peer in its own class loader and registers an Echo named
 * after its own node; the test then changes node-b's white list and depth by command. awaitState
 * polls node-a's view of node-c after each change, and complete turns send and call callbacks into
 * futures the test can wait on.
 */
package com.garvozo.metro;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.ProxyRule;
import com.garvozo.metro.impl.Server;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyRoutingTest {

    @TempDir
    Path dir;

    /**
     * A peer that serves the intent "echo" and takes its proxy settings and activity level by command.
     */
    public static class Peer extends PeerNode {

        protected Peer(MetroNode node) {
            super(node);
        }

        /**
         * Echo is registered after the node starts, under the node's local.system.id, so every
         * answer names the node that served it; RedundancyTest cuts that name out of the answer to
         * tell the pair members apart.
         */
        public static Peer start(Properties settings) throws Exception {
            Peer peer = new Peer(MetroNode.start(settings));
            peer.node.getCentralManager().registerIntent(new Echo(settings.getProperty("local.system.id")));
            return peer;
        }

        @Override
        public Object apply(String command, Object argument) {
            CentralManagerImpl manager = node.getCentralManager();
            switch (command) {
                // The test passes -1 here to end proxying through node-b, and then expects node-c
                // to become unrouted on node-a.
                case "maxProxyDepth" -> manager.getRouteManager().setMaxProxyDepth((Integer) argument);
                // A two-element String[] becomes a single Deny rule built from its two entries;
                // any other argument, such as null, passes null, which the test expects to restore
                // node-c's route.
                case "denyProxy" -> manager.getRouteManager().setProxyWhiteList(argument instanceof String[] rule
                    ? List.of(new ProxyRule(rule[0], rule[1], ProxyRule.Action.Deny, "")) : null);
                // The string must match an ActivityLevel constant's name exactly, or valueOf
                // throws IllegalArgumentException.
                case "activity" -> manager.updateActivityLevel(ServerId.ActivityLevel.valueOf((String) argument));
                // Other commands go to PeerNode, which knows serverStates and connectionStates and
                // throws IllegalArgumentException for anything else.
                default -> {
                    return super.apply(command, argument);
                }
            }
            // The setters have no result to hand back, so every command handled here answers null.
            return null;
        }
    }

    /**
     * Answers with the name of its node and the data it got.
     */
    static class Echo implements Intent<String, String> {
        private final String node;

        Echo(String node) {
            this.node = node;
        }

        @Override
        public String getName() {
            return "echo";
        }

        @Override
        public String receive(ServerId source, String data) {
            // For example, node-c receiving "call" from node-a answers "node-c got call from
            // node-a", which the test asserts.
            return node + " got " + data + " from " + source;
        }
    }

    /**
     * A and C dial B, which proxies at depth 1 from its settings: A reaches C through B, loses it to B's white list
     * and to B's proxying being turned off, and a message that reaches B for a server B does not know fails there.
     */
    @Test
    void nodesRouteThroughAProxyWithinDepthAndWhiteList() throws Exception {
        Properties b = TestNodes.settings(dir, "node-b");
        // Depth 1 comes from node-b's settings at startup, so node-c is reachable from node-a
        // before any command is sent.
        b.setProperty(MetroNode.PROXY_MAX_DEPTH, "1");
        // try-with-resources closes C and then B, and only after the inner finally has stopped
        // node-a.
        try (TestNodes.Peer nodeB = TestNodes.startPeer(Peer.class, b);
             TestNodes.Peer nodeC = TestNodes.startPeer(Peer.class,
                 TestNodes.settings(dir, "node-c", TestNodes.url(b)))) {
            MetroNode nodeA = MetroNode.start(TestNodes.settings(dir, "node-a", TestNodes.url(b)));
            try {
                CentralManagerImpl a = nodeA.getCentralManager();
                AtomicInteger routeChanges = new AtomicInteger();
                // The listener is added before the first wait so that the route changes made while
                // node-c is being routed are counted.
                a.addRouteChangeListener(routeChanges::incrementAndGet);
                awaitState(a, "node-c", true);
                ServerId c = new ServerId("node-c");
                // Node-c's status names node-b as its connection, which shows that the route runs
                // through the proxy and is not a direct link.
                assertEquals("node-b", a.getServerStatus().stream().filter(status -> c.equals(status.getServerId()))
                    .findFirst().orElseThrow().getConnectionId().getSystemName());
                assertTrue(routeChanges.get() > 0);

                CompletableFuture<Boolean> sent = new CompletableFuture<>();
                // send completes with a Boolean acknowledgement, while call completes with the
                // String that node-c's Echo returns.
                a.getServer(c).send(echo("hello"), (ok, error) -> complete(sent, ok, error));
                assertTrue(sent.get(10, TimeUnit.SECONDS));
                CompletableFuture<String> answer = new CompletableFuture<>();
                a.getServer(c).call(echo("call"), (String result, Throwable error) -> complete(answer, result, error));
                assertEquals("node-c got call from node-a", answer.get(10, TimeUnit.SECONDS));

                int changesBefore = routeChanges.get();
                // Denying the pair node-a, node-c on node-b's white list must make node-c unrouted
                // on node-a and fire more route changes.
                nodeB.call("denyProxy", new String[] {"node-a", "node-c"});
                awaitState(a, "node-c", false);
                assertTrue(routeChanges.get() > changesBefore);

                // A stale route on A hands B a message for a server that B does not route
                ServerId unknown = new ServerId("node-x");
                // node-a's settings give only node-b's URL, so its first connection leads to
                // node-b; binding node-x to it makes node-b receive a message for a server it does
                // not route.
                a.getConnections().iterator().next().connectRoute((Server) a.getServer(unknown), unknown);
                CompletableFuture<Boolean> lost = new CompletableFuture<>();
                a.getServer(unknown).send(echo("lost"), (ok, error) -> complete(lost, ok, error));
                // The failure reaches the future as an ExecutionException, whose cause is a
                // RemoteException carrying REMOTE_NOT_AVAILABLE.
                Throwable failed = assertThrows(ExecutionException.class, () -> lost.get(10, TimeUnit.SECONDS));
                assertEquals(ErrorCodes.REMOTE_NOT_AVAILABLE.getCode(), ((RemoteException) failed.getCause())
                    .getErrorNum());

                // Clearing the rule brings node-c back; depth -1 then removes it again without any
                // white list rule.
                nodeB.call("denyProxy", null);
                awaitState(a, "node-c", true);
                nodeB.call("maxProxyDepth", -1);
                awaitState(a, "node-c", false);
            } finally {
                nodeA.stop();
            }
        }
    }

    private static Message echo(String data) {
        return Message.MessageBuilder.newMessage("echo").data(data).build();
    }

    /**
     * A state other than "Connected", or no entry for the server at all (null), counts as
     * unrouted; the label is passed to TestNodes.await.
     */
    private static void awaitState(CentralManagerImpl manager, String server, boolean connected)
        throws InterruptedException {
        TestNodes.await(server + (connected ? " connected" : " unrouted"),
            () -> connected == "Connected".equals(PeerNode.serverStates(manager).get(server)));
    }

    /**
     * When error is non-null the value is ignored, so a failed send or call always fails the
     * future.
     */
    private static <T> void complete(CompletableFuture<T> future, T value, Throwable error) {
        if (error != null) {
            future.completeExceptionally(error);
        } else {
            future.complete(value);
        }
    }
}
