package com.garvozo.metro.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * A known server: its queues, state and call statistics. As a MessageQueue it stands for its
 * default queue.
 */
public interface ServerInterface extends MessageQueue {

    List<MessageQueue> getAvailableQueues();

    /**
     * An empty Optional rather than null when the server has no queue with this id.
     */
    Optional<MessageQueue> getQueue(String queueId);

    Collection<MessageStatistics> getIncomingCallStatistics();

    Collection<MessageStatistics> getOutgoingCallStatistics();

    ServerState getState();

    MessageQueue createQueue(Properties queueProperties);

    void destroyQueue(MessageQueue queue);

    void updateQueueSettings(String queueId, Properties queueUpdates);
}
