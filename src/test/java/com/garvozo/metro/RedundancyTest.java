package com.garvozo.metro;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.services.RedundancyService;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RedundancyTest {

    @TempDir
    Path dir;

    /**
     * The Master and the Backup of "pair" both dial A: A reads each one's activity level through its
     * RedundancyService, and routes the plain name "pair" to whichever is active.
     */
    @Test
    void plainNameRoutesToTheActiveMemberOfAPair() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        // A starts first because both members' settings carry A's url.
        MetroNode nodeA = MetroNode.start(a);
        // The role travels in the node's id: local.system.id "pair:Master" is ServerId("pair", Role.Master)
        try (TestNodes.Peer master = TestNodes.startPeer(ProxyRoutingTest.Peer.class,
                 TestNodes.settings(dir, "pair:Master", TestNodes.url(a)));
             TestNodes.Peer backup = TestNodes.startPeer(ProxyRoutingTest.Peer.class,
                 TestNodes.settings(dir, "pair:Backup", TestNodes.url(a)))) {
            CentralManagerImpl manager = nodeA.getCentralManager();
            // Both members must be Connected before their RedundancyService is looked up.
            TestNodes.await("both members connected", () -> "Connected".equals(PeerNode.serverStates(manager)
                .get("pair:Master")) && "Connected".equals(PeerNode.serverStates(manager).get("pair:Backup")));
            RedundancyService masterLevel = manager.getServiceManager()
                .getService(new ServerId("pair", ServerId.Role.Master), RedundancyService.class).get();
            // A member starts at Basic until a command raises it.
            assertEquals(ServerId.ActivityLevel.Basic, masterLevel.getActivityLevel());

            master.call("activity", "Active");
            // The level on A is checked straight after the command, without waiting.
            assertEquals(ServerId.ActivityLevel.Active, masterLevel.getActivityLevel());
            // Routing may lag behind the level, so this waits.
            TestNodes.await("pair routed to the master", () -> "pair:Master".equals(echoFrom(manager)));

            // The master drops before the backup rises, so the two are never Active at the same
            // time.
            master.call("activity", "Basic");
            backup.call("activity", "Active");
            TestNodes.await("pair routed to the backup", () -> "pair:Backup".equals(echoFrom(manager)));
        } finally {
            nodeA.stop();
        }
    }

    /**
     * The node that answers "echo" sent to the plain name "pair", or null when none answers within a second.
     */
    private static String echoFrom(CentralManagerImpl manager) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        manager.getServer(new ServerId("pair")).call(
            Message.MessageBuilder.newMessage("echo").data("ping").timeoutMS(1000).build(),
            (String result, Throwable error) -> answer.complete(result));
        try {
            String result = answer.get(2, TimeUnit.SECONDS);
            // "pair:Master got ping from node-a" becomes "pair:Master". A reply without " got"
            // makes substring throw, which the catch turns into null.
            return result == null ? null : result.substring(0, result.indexOf(" got"));
        } catch (Exception e) {
            // Any failure yields null, so the await keeps retrying.
            return null;
        }
    }
}
