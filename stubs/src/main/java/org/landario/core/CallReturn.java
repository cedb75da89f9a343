// Stand-in for the framework's call return: the values answered to a call, addressed to the calling port.
package org.landario.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.landario.core.interfaces.ISerilizable;

public class CallReturn implements ISerilizable {
    public String nodeId;
    public String portId;
    public long callId;
    public Object[] values;

    public CallReturn() {
    }

    public CallReturn(String nodeId, String portId, long callId, Object[] values) {
        this.nodeId = nodeId;
        this.portId = portId;
        this.callId = callId;
        this.values = values;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(nodeId);
        out.write(portId);
        out.write(callId);
        out.write(Arrays.asList(values));
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        nodeId = in.read();
        portId = in.read();
        callId = in.read();
        values = in.<List<Object>>read().toArray();
    }

    @Override
    public String toString() {
        return "return of call " + callId + " to " + nodeId + "/" + portId;
    }
}
