// Stand-in for the game server's generated proxies: real calls to its game service.
package org.landario.gamesrv;

import org.landario.core.CallPoint;
import org.landario.core.gen.proxy.RPCProxyBase;

public final class RPCProxy {
    public static final class GameServiceProxy extends RPCProxyBase {
        private GameServiceProxy(CallPoint to) {
            super(to);
        }

        public static GameServiceProxy newInstance(CallPoint to) {
            return new GameServiceProxy(to);
        }

        public void msgHandler(long connId, long humanId, byte[] msg) {
            call(1, connId, humanId, msg);
        }

        public void connCheck(long connId, long humanId) {
            call(2, connId, humanId);
        }

        public void connClosed(long connId, long humanId) {
            call(3, connId, humanId);
        }

        public void connDropped(long connId, long humanId) {
            call(4, connId, humanId);
        }
    }
}
