// Stand-in for the framework's call target: a service on a port of a node.
package org.landario.core;

import java.io.IOException;

import org.landario.core.interfaces.ISerilizable;

public class CallPoint implements ISerilizable {
    public String nodeId;
    public String portId;
    public Object servId;

    public CallPoint() {
    }

    public CallPoint(String nodeId, String portId, Object servId) {
        this.nodeId = nodeId;
        this.portId = portId;
        this.servId = servId;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(nodeId);
        out.write(portId);
        out.write(servId);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        nodeId = in.read();
        portId = in.read();
        servId = in.read();
    }

    @Override
    public String toString() {
        return nodeId + "/" + portId + "/" + servId;
    }
}
