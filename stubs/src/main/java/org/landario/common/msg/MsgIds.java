// Stand-in for the game's message id table: the message class for each client message id.
package org.landario.common.msg;

import java.util.HashMap;
import java.util.Map;

public final class MsgIds {
    static final Map<Integer, Class<?>> CLASSES = new HashMap<>();

    public static Class<?> getClassById(int msgId) {
        return CLASSES.get(msgId);
    }
}
