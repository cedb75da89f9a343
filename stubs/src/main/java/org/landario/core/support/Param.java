// Stand-in for the framework's parameter list, as handed to result listeners.
package org.landario.core.support;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.interfaces.ISerilizable;

public class Param implements ISerilizable {
    private Object[] values;

    public Param(Object... values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) values[0];
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(Arrays.asList(values));
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        values = in.<List<Object>>read().toArray();
    }
}
