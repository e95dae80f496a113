/*
 * Produces string ids of the form nodeID.epochSecond.sequence from one process-wide instance held
 * in a lazy holder class. The node part is a random letter followed by a non-negative hash of the
 * machine's network hardware addresses, computed once and cached. The sequence counts ids within
 * the current second and restarts when the second advances, so ids stay distinct within this
 * instance as long as the clock does not go backwards.
 */
package com.dalsatro.n6platform.util.basic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

public final class Uuid {

    private Uuid() {
    }

    private final AtomicLong sequence = new AtomicLong();
    private volatile long epochSecond = Instant.now().getEpochSecond();
    private volatile String nodeID;

    public synchronized String createId() {
        // When the clock has moved past the stored second, the sequence restarts at 0, so the
        // first id of the new second ends in .1.
        if (epochSecond < Instant.now().getEpochSecond()) {
            synchronized (this) {
                while (epochSecond < Instant.now().getEpochSecond()) {
                    sequence.set(0);
                    epochSecond = Instant.now().getEpochSecond();
                }
            }
        }
        // Example shape: a node part such as K123456, then the stored second, then the counter,
        // e.g. K123456.1000.1 followed by K123456.1000.2 within the same second.
        return nodeID() + "." + epochSecond + "." + sequence.incrementAndGet();
    }

    public static String newUUID() {
        return Singleton.INSTANCE.createId();
    }

    /**
     * The holder class defers creating the instance until newUUID is first called.
     */
    private static class Singleton {
        private final static Uuid INSTANCE = new Uuid();
    }

    private final SecureRandom secureRandom = new SecureRandom();

    private String nodeID() {
        // Lazily computed on first use; because createId is synchronized, the node id is normally
        // built only once.
        if (nodeID == null) {
            nodeID = createNodeID();
        }
        return nodeID;
    }

    private String createNodeID() {
        // random upper-case letter prefix
        int prefix = (int) ('A' + ('Z' - 'A') * secureRandom.nextDouble());
        return Character.toString((char) prefix) + netwID();
    }

    private int netwID() {
        int nodeId;
        try {
            nodeId = getNodeId();
        } catch (Exception ex) {
            // Any failure to read the interfaces falls back to a random int, so an id is still
            // produced.
            nodeId = secureRandom.nextInt();
        }
        // Masking with Integer.MAX_VALUE clears the sign bit, e.g. -5 becomes 2147483643, so no
        // minus sign appears in the id.
        return nodeId & Integer.MAX_VALUE;
    }

    /**
     * Generates a MAC address-dependent identifier from the hardware addresses of all network interfaces.
     */
    protected int getNodeId() throws SocketException {
        final StringBuilder sb = new StringBuilder();
        final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            byte[] mac = networkInterface.getHardwareAddress();
            // Interfaces without a hardware address, such as some virtual ones, add nothing to the
            // string.
            if (mac != null) {
                for (byte b : mac) {
                    // Each byte becomes two upper-case hex digits, with negative bytes shown as
                    // their unsigned value, e.g. -1 becomes FF.
                    sb.append(String.format("%02X", b));
                }
            }
        }

        return sb.toString().hashCode();
    }

}
