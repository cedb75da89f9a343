// Stand-in for the framework's function type: a generated method taking 1 arguments.
package org.landario.core.support.function;

@FunctionalInterface
public interface JowFunction1 {
    void call(Object args0);
}
