// Stand-in for the framework's base of generated Impl classes: a service's method function by method key.
package org.landario.core.gen.proxy;

import org.landario.core.Service;

public abstract class RPCImplBase {
    public abstract Object getMethodFunction(Service service, int methodKey);
}
