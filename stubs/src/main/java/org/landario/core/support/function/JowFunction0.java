// Stand-in for the framework's function type: a generated method taking 0 arguments.
package org.landario.core.support.function;

@FunctionalInterface
public interface JowFunction0 {
    void call();
}
