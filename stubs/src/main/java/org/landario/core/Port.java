// Stand-in for the framework's port: a thread that ticks its tasks, remote calls and services.
package org.landario.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.landario.core.interfaces.ISerilizable;
import org.landario.core.support.Param;
import org.landario.core.support.function.JowFunction0;
import org.landario.core.support.function.JowFunction1;
import org.landario.core.support.function.JowFunction2;
import org.landario.core.support.function.JowFunction3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Port {
    private static final Logger log = LoggerFactory.getLogger(Port.class);
    private static final ThreadLocal<Port> CURRENT = new ThreadLocal<>();
    private static final long TICK_MS = 10;

    private final String id;
    private Node node;
    private volatile long timeCurrent = getTime();
    private final Map<Object, Service> services = new ConcurrentHashMap<>();
    private final Set<Object> toDelete = ConcurrentHashMap.newKeySet();
    private final Queue<Object> inbox = new ConcurrentLinkedQueue<>();
    private final Map<Long, JowFunction2> listeners = new HashMap<>();
    private Call currentCall;
    private long lastCallId;

    public Port(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public long getTimeCurrent() {
        return timeCurrent;
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    /** The port whose thread is running, or null off the port threads. */
    public static Port getCurrent() {
        return CURRENT.get();
    }

    public void startup(Node node) {
        this.node = node;
        node.addPort(this);
        new Thread(this::run, id).start();
    }

    public void addTask(PortTask task) {
        inbox.add(task);
    }

    void receive(ISerilizable callOrReturn) {
        inbox.add(callOrReturn);
    }

    public void addService(Service service) {
        services.put(service.getId(), service);
    }

    public Service getService(Object id) {
        return services.get(id);
    }

    public Collection<Service> getServices() {
        return services.values();
    }

    public void delServiceBySafe(Object id) {
        toDelete.add(id);
    }

    public void pulseOverride() {
    }

    /** Answers the call being run with these values. */
    public void returns(Object... values) {
        node.send(currentCall.fromNodeId, currentCall.fromPortId,
                new CallReturn(currentCall.fromNodeId, currentCall.fromPortId, currentCall.id, values));
    }

    /** Sends a call from this port; its answer goes to the next listenResult. */
    public void call(CallPoint to, int methodKey, Object... args) {
        node.send(to.nodeId, to.portId, new Call(to, methodKey, args, ++lastCallId, node.getId(), id));
    }

    /** Runs fn(results, context) on this port when the last call sent from it is answered. */
    public void listenResult(JowFunction2 fn) {
        listeners.put(lastCallId, fn);
    }

    private void run() {
        CURRENT.set(this);
        while (true) {
            timeCurrent = getTime();
            for (Object item; (item = inbox.poll()) != null; ) {
                try {
                    handle(item);
                } catch (Exception e) {
                    log.error("port {} failed on {}", id, item, e);
                }
            }
            for (Service service : services.values()) {
                try {
                    service.pulseOverride();
                } catch (Exception e) {
                    log.error("port {} failed to pulse service {}", id, service.getId(), e);
                }
            }
            try {
                pulseOverride();
            } catch (Exception e) {
                log.error("port {} failed to pulse", id, e);
            }
            services.keySet().removeAll(toDelete);
            toDelete.clear();
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handle(Object item) {
        if (item instanceof PortTask task) {
            task.execute(this);
        } else if (item instanceof CallReturn ret) {
            JowFunction2 fn = listeners.remove(ret.callId);
            if (fn != null) {
                fn.call(new Param(ret.values), new Param());
            }
        } else if (item instanceof Call call) {
            Service service = services.get(call.to.servId);
            Object fn = service == null ? null : service.impl.getMethodFunction(service, call.methodKey);
            if (fn == null) {
                log.warn("port {} has no service or method for {}, dropped", id, call);
                return;
            }
            Object[] a = call.methodParam;
            currentCall = call;
            try {
                if (fn instanceof JowFunction0 f) {
                    f.call();
                } else if (fn instanceof JowFunction1 f) {
                    f.call(a[0]);
                } else if (fn instanceof JowFunction2 f) {
                    f.call(a[0], a[1]);
                } else if (fn instanceof JowFunction3 f) {
                    f.call(a[0], a[1], a[2]);
                }
            } finally {
                currentCall = null;
            }
        }
    }
}
