// Stand-in for the framework's function type: a generated method taking 2 arguments.
package org.landario.core.support.function;

@FunctionalInterface
public interface JowFunction2 {
    void call(Object args0, Object args1);
}
