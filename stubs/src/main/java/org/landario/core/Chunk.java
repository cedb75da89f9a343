// Stand-in for the framework's byte chunk: a message body that crosses node links.
package org.landario.core;

import com.google.protobuf.Message;

import java.io.IOException;
import java.util.Arrays;

import org.landario.core.interfaces.ISerilizable;

public class Chunk implements ISerilizable {
    public byte[] buffer = new byte[0];
    public int length;

    public Chunk() {
    }

    public Chunk(byte[] buffer, int offset, int length) {
        this.buffer = Arrays.copyOfRange(buffer, offset, offset + length);
        this.length = length;
    }

    public Chunk(Message.Builder builder) {
        this.buffer = builder.build().toByteArray();
        this.length = buffer.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(buffer);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        buffer = in.read();
        length = buffer.length;
    }
}
