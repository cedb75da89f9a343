// Stand-in for the framework's message statistics: counts client messages by id.
package org.landario.core.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.landario.core.Chunk;

public final class StatisticsMSG {
    private static final Map<Integer, Long> received = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> sent = new ConcurrentHashMap<>();

    public static void recevice(int msgId, Chunk chunk) {
        received.merge(msgId, 1L, Long::sum);
    }

    public static void send(int msgId, Chunk chunk) {
        sent.merge(msgId, 1L, Long::sum);
    }
}
