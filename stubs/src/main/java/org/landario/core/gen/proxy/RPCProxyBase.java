// Stand-in for the framework's base of generated proxies: sends calls to one service from the current port.
package org.landario.core.gen.proxy;

import org.landario.core.CallPoint;
import org.landario.core.Port;
import org.landario.core.support.function.JowFunction2;

public abstract class RPCProxyBase {
    private final CallPoint to;

    protected RPCProxyBase(CallPoint to) {
        this.to = to;
    }

    protected void call(int methodKey, Object... args) {
        Port.getCurrent().call(to, methodKey, args);
    }

    public void listenResult(JowFunction2 fn) {
        Port.getCurrent().listenResult(fn);
    }
}
