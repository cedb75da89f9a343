// Stand-in for the framework's database schema type; the connection server keeps no data, so it carries no state.
package org.landario.core.db;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.interfaces.ISerilizable;

public class Field implements ISerilizable {
    @Override
    public void writeTo(OutputStream out) {
    }

    @Override
    public void readFrom(InputStream in) {
    }
}
