package com.dalsatro.n6platform.cloud.agent.cmd;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Message de-duplicator which ignores messages it already received.
 * <p/>
 * The internal set stays bounded because expired messages are removed on every call to {@link #filter}.
 */
public class CmdDeDuplicator {

    private final Set<CmdMessage> receivedMessages = new HashSet<>();

    private final Lock lock = new ReentrantLock();

    public Collection<CmdMessage> filter(Collection<CmdMessage> messages) {

        lock.lock();
        try {
            // This is a LinkedHashSet, so the input order is kept.
            Collection<CmdMessage> newMessages = new LinkedHashSet<>();
            messages.forEach(m -> {
                // add returns false for a message already held, so only first arrivals pass;
                // equality comes from Lombok @Value over all fields.
                if (receivedMessages.add(m)) {
                    newMessages.add(m);
                }
            });

            // Pruning runs after filtering, so a repeat that arrives after its original expired is
            // accepted again.
            removeExpiredMessages();

            return newMessages;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the given messages, so the next filter lets them through again.
     */
    public void forget(Collection<CmdMessage> messages) {
        lock.lock();
        try {
            receivedMessages.removeAll(messages);
        } finally {
            lock.unlock();
        }
    }

    private void removeExpiredMessages() {
        receivedMessages.removeIf(CmdMessage::isExpired);
    }
}
