// Stand-in for the framework's remote call: target, method key, arguments, call id and the calling port.
package org.landario.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.landario.core.interfaces.ISerilizable;

public class Call implements ISerilizable {
    public CallPoint to;
    public int methodKey;
    public Object[] methodParam;
    public long id;
    public String fromNodeId;
    public String fromPortId;

    public Call() {
    }

    public Call(CallPoint to, int methodKey, Object[] methodParam, long id, String fromNodeId, String fromPortId) {
        this.to = to;
        this.methodKey = methodKey;
        this.methodParam = methodParam;
        this.id = id;
        this.fromNodeId = fromNodeId;
        this.fromPortId = fromPortId;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(to);
        out.write(methodKey);
        out.write(Arrays.asList(methodParam));
        out.write(id);
        out.write(fromNodeId);
        out.write(fromPortId);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        to = in.read();
        methodKey = in.read();
        methodParam = in.<List<Object>>read().toArray();
        id = in.read();
        fromNodeId = in.read();
        fromPortId = in.read();
    }

    @Override
    public String toString() {
        return "call " + id + " key " + methodKey + " to " + to + " from " + fromNodeId + "/" + fromPortId;
    }
}
