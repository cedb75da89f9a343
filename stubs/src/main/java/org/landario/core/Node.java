// Stand-in for the framework's node: holds ports and hands calls and returns to the port they are for.
package org.landario.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.landario.core.interfaces.ISerilizable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Node {
    private static final Logger log = LoggerFactory.getLogger(Node.class);

    private final String id;
    private final String addr;
    private final Map<String, Port> ports = new ConcurrentHashMap<>();

    public Node(String id, String addr) {
        this.id = id;
        this.addr = addr;
    }

    public String getId() {
        return id;
    }

    public Port getPort(String id) {
        return ports.get(id);
    }

    void addPort(Port port) {
        ports.put(port.getId(), port);
    }

    public void startup() {
        log.info("node {} started at {}", id, addr);
    }

    public void addRemoteNode(String id, String addr) {
        log.info("node {} knows remote node {} at {}, not linked", this.id, id, addr);
    }

    void send(String nodeId, String portId, ISerilizable callOrReturn) {
        Port port = id.equals(nodeId) ? ports.get(portId) : null;
        if (port == null) {
            log.warn("node {} has no link to {}/{}, dropped {}", id, nodeId, portId, callOrReturn);
            return;
        }
        port.receive(callOrReturn);
    }
}
