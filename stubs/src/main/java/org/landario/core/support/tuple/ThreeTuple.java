// Stand-in for the framework's triple of values.
package org.landario.core.support.tuple;

import java.io.IOException;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;

public class ThreeTuple<A, B, C> extends TwoTuple<A, B> {
    public C third;

    public static ThreeTuple<Object, Object, Object> create(InputStream in) {
        return new ThreeTuple<>();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        out.write(third);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        third = in.read();
    }
}
