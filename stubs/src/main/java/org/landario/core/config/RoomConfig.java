// Stand-in for the framework's room node settings.
package org.landario.core.config;

public final class RoomConfig {
    public static String getRoomNodeId(int roomIndex) {
        return "room" + roomIndex;
    }
}
