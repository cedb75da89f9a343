// Stand-in for the login server's generated proxies: real calls to its account service.
package org.landario.loginsrv;

import org.landario.core.CallPoint;
import org.landario.core.gen.proxy.RPCProxyBase;

public final class RPCProxy {
    public static final class AccountServiceProxy extends RPCProxyBase {
        private AccountServiceProxy(CallPoint to) {
            super(to);
        }

        public static AccountServiceProxy newInstance(CallPoint to) {
            return new AccountServiceProxy(to);
        }

        public void msgHandler(long connId, byte[] msg) {
            call(1, connId, msg);
        }

        public void connCheck(long connId) {
            call(2, connId);
        }

        public void connClosed(long connId) {
            call(3, connId);
        }
    }
}
