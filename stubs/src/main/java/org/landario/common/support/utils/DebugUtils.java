// Stand-in for the game's debug helper: logs each client message's id and size at debug level.
package org.landario.common.support.utils;

import org.landario.core.Chunk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebugUtils {
    private static final Logger log = LoggerFactory.getLogger(DebugUtils.class);

    public static void printMsg(int msgId, Chunk chunk) {
        log.debug("msg id={} size={}", msgId, chunk.length);
    }
}
