// Stand-in for the room server's generated proxies: real calls to its room service.
package org.landario.roomsrv;

import org.landario.core.CallPoint;
import org.landario.core.gen.proxy.RPCProxyBase;

public final class RPCProxy {
    public static final class RoomServiceProxy extends RPCProxyBase {
        private RoomServiceProxy(CallPoint to) {
            super(to);
        }

        public static RoomServiceProxy newInstance(CallPoint to) {
            return new RoomServiceProxy(to);
        }

        public void msgHandler(long roomId, long humanId, byte[] msg) {
            call(1, roomId, humanId, msg);
        }

        public void connClosed(long roomId, long humanId) {
            call(3, roomId, humanId);
        }

        public void connDropped(long roomId, long humanId) {
            call(4, roomId, humanId);
        }
    }
}
