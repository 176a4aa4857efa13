package com.garvozo.metro;

import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * A node started in a class loader of its own by {@link TestNodes#startPeer}; the test drives it by commands
 * whose arguments and results are JDK types. A test that needs more commands extends it, with a static
 * {@code start(Properties)} of its own, and falls back to {@code super.apply}.
 */
public class PeerNode implements BiFunction<String, Object, Object>, AutoCloseable {

    protected final MetroNode node;

    protected PeerNode(MetroNode node) {
        this.node = node;
    }

    public static PeerNode start(Properties settings) throws Exception {
        return new PeerNode(MetroNode.start(settings));
    }

    @Override
    public Object apply(String command, Object argument) {
        CentralManagerImpl manager = node.getCentralManager();
        // Unknown commands throw IllegalArgumentException carrying the command, and subclasses
        // that pass unhandled commands to super.apply fail the same way.
        return switch (command) {
            case "serverStates" -> serverStates(manager);
            case "connectionStates" -> connectionStates(manager);
            default -> throw new IllegalArgumentException(command);
        };
    }

    /**
     * Each known server's name with its state, as {@code getServerStatus} gives them.
     */
    static Map<String, String> serverStates(CentralManagerImpl manager) {
        // A TreeMap of Strings keeps the result to JDK types the test's loader can read, sorted by
        // name. Two statuses with the same name leave only the last one.
        Map<String, String> states = new TreeMap<>();
        for (ServerStatus status : manager.getServerStatus()) {
            states.put(status.getServerId().toString(), status.getState().name());
        }
        return states;
    }

    /**
     * Each connection's remote system name with its status.
     */
    static Map<String, String> connectionStates(CentralManagerImpl manager) {
        Map<String, String> states = new TreeMap<>();
        for (ConnectionWatcher watcher : manager.getConnections()) {
            states.put(watcher.getId().getSystemName(), watcher.getStatus().name());
        }
        return states;
    }

    @Override
    public void close() throws Exception {
        // Closing the peer stops its node, so try-with-resources in the tests shuts the peer down.
        node.stop();
    }
}
