// Stand-in for the framework's marker of a class whose methods are called remotely.
package org.landario.core.gen.proxy;

public @interface DistrClass {
    Class<?>[] importClass() default {};
}
