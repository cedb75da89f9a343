// Stand-in for the framework's port task: work handed to a port and run on its thread.
package org.landario.core;

public abstract class PortTask {
    public abstract void execute(Port port);
}
