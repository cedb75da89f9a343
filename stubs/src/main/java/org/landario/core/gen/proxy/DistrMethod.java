// Stand-in for the framework's marker of a remotely called method.
package org.landario.core.gen.proxy;

public @interface DistrMethod {
    boolean argsImmutable() default false;
}
