// Stand-in for the framework's serialization contract: an object that writes and reads its own state.
package org.landario.core.interfaces;

import java.io.IOException;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;

public interface ISerilizable {
    void writeTo(OutputStream out) throws IOException;

    void readFrom(InputStream in) throws IOException;
}
