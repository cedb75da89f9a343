// Stand-in for the framework's pair of values.
package org.landario.core.support.tuple;

import java.io.IOException;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.interfaces.ISerilizable;

public class TwoTuple<A, B> implements ISerilizable {
    public A first;
    public B second;

    public static TwoTuple<Object, Object> create(InputStream in) {
        return new TwoTuple<>();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(first);
        out.write(second);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        first = in.read();
        second = in.read();
    }
}
