// Stand-in for the framework's random helper; the connection server draws nothing, so it carries no state.
package org.landario.core.support.random;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.interfaces.ISerilizable;

public class RandomFixUtils implements ISerilizable {
    @Override
    public void writeTo(OutputStream out) {
    }

    @Override
    public void readFrom(InputStream in) {
    }
}
