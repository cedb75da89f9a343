// Stand-in for the framework's unchecked exception.
package org.landario.core.support;

public class SysException extends RuntimeException {
    public SysException(Throwable cause) {
        super(cause);
    }
}
