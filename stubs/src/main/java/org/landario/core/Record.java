// Stand-in for the framework's data record; the connection server holds none, so it carries no state.
package org.landario.core;

import org.landario.core.interfaces.ISerilizable;

public class Record implements ISerilizable {
    @Override
    public void writeTo(OutputStream out) {
    }

    @Override
    public void readFrom(InputStream in) {
    }
}
