// Stand-in for the game's message registry: fills the id table with the messages the connection server names.
package org.landario.common.msg;

public final class MsgSerializer {
    public static void init() {
        MsgIds.CLASSES.put(1116, MsgCommon.CSPing.class);
        MsgIds.CLASSES.put(1117, MsgCommon.SCPing.class);
        MsgIds.CLASSES.put(1203, MsgCommon.CSBattleAction.class);
        MsgIds.CLASSES.put(1209, MsgCommon.CSBattleSync.class);
    }
}
