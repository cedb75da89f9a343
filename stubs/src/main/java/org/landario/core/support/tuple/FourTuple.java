// Stand-in for the framework's quadruple of values.
package org.landario.core.support.tuple;

import java.io.IOException;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;

public class FourTuple<A, B, C, D> extends ThreeTuple<A, B, C> {
    public D fourth;

    public static FourTuple<Object, Object, Object, Object> create(InputStream in) {
        return new FourTuple<>();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        out.write(fourth);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        fourth = in.read();
    }
}
