// Stand-in for the framework's function type: a generated method taking 3 arguments.
package org.landario.core.support.function;

@FunctionalInterface
public interface JowFunction3 {
    void call(Object args0, Object args1, Object args2);
}
