// Stand-in for the framework's distribution settings: where each node listens.
package org.landario.core.config;

import java.util.ArrayList;
import java.util.List;

public final class JowDistr {
    public static final class Conn {
        public String nodeAddr;
    }

    public static final class Room {
        public String nodeAddr;
    }

    public static final List<Conn> connConfigs = new ArrayList<>();
    public static final List<Room> roomConfigs = new ArrayList<>();
    public static final Room centralConfig = new Room();

    static {
        String addr;
        for (int i = 0; (addr = JowConfig.PROPS.getProperty(ConnConfig.getConnNodeId(i) + ".nodeAddr")) != null; i++) {
            connConfigs.add(new Conn());
            connConfigs.get(i).nodeAddr = addr;
        }
        for (int i = 0; (addr = JowConfig.PROPS.getProperty(RoomConfig.getRoomNodeId(i) + ".nodeAddr")) != null; i++) {
            roomConfigs.add(new Room());
            roomConfigs.get(i).nodeAddr = addr;
        }
        centralConfig.nodeAddr = JowConfig.PROPS.getProperty("central.nodeAddr");
    }
}
