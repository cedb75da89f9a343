// Stand-in for the framework's value reader: reads what OutputStream wrote, creating each ISerilizable
// through the function that the generated SerialRegistry registers.
package org.landario.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.landario.core.interfaces.ISerilizable;

public class InputStream {
    public interface CreateCommonFunc {
        Object apply(Object type, Object in) throws IOException;
    }

    private static CreateCommonFunc createCommonFunc;
    private final DataInputStream in;

    public InputStream(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void setCreateCommonFunc(CreateCommonFunc func) {
        createCommonFunc = func;
    }

    @SuppressWarnings("unchecked")
    public <T> T read() throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return (T) Integer.valueOf(in.readInt());
            case 2: return (T) Long.valueOf(in.readLong());
            case 3: return (T) Boolean.valueOf(in.readBoolean());
            case 4: return (T) in.readUTF();
            case 5: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return (T) bytes;
            }
            case 6: {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read());
                }
                return (T) list;
            }
            case 7: {
                int type = in.readInt();
                ISerilizable value = (ISerilizable) createCommonFunc.apply(type, this);
                if (value == null) {
                    throw new IOException("unknown type id " + type);
                }
                value.readFrom(this);
                return (T) value;
            }
            default: throw new IOException("unknown value tag " + tag);
        }
    }
}
