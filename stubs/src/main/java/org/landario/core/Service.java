// Stand-in for the framework's service: lives on a port, is pulsed every tick and runs remote calls
// through its generated <ClassName>Impl.
package org.landario.core;

import org.landario.core.gen.proxy.RPCImplBase;
import org.landario.core.support.SysException;

public abstract class Service {
    protected final Port port;
    RPCImplBase impl;

    public Service(Port port) {
        this.port = port;
    }

    public abstract Object getId();

    public void pulseOverride() {
    }

    public void startup() {
        try {
            impl = (RPCImplBase) Class.forName(getClass().getName() + "Impl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SysException(e);
        }
    }
}
