// Stand-in for the login, game and room servers: their nodes at the settings' addresses, each with one service
// that logs every call it receives and answers connCheck with true.
package org.landario.stubs;

import java.util.Arrays;

import org.landario.connsrv.SerialRegistry;
import org.landario.core.Node;
import org.landario.core.Port;
import org.landario.core.Service;
import org.landario.core.config.ConnConfig;
import org.landario.core.config.JowConfig;
import org.landario.core.config.JowDistr;
import org.landario.core.config.LoginConfig;
import org.landario.core.gen.proxy.RPCImplBase;
import org.landario.core.support.function.JowFunction1;
import org.landario.core.support.function.JowFunction2;
import org.landario.core.support.function.JowFunction3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInServers {
    static {
        System.setProperty("logFileName", "standins");
    }
    private static final Logger log = LoggerFactory.getLogger(StandInServers.class);
    private static final String[] METHODS = {null, "msgHandler", "connCheck", "connClosed", "connDropped"};

    /** Starts login (login/account/account), game0/game/game and room0/room/room; login and game link to conn0. */
    public static void main(String[] args) {
        SerialRegistry.register();
        Node login = start(LoginConfig.NODE_LOGIN, "account");
        Node game = start("game0", "game");
        start("room0", "room");
        String conn = ConnConfig.getConnNodeId(0), connAddr = JowDistr.connConfigs.get(0).nodeAddr;
        login.addRemoteNode(conn, connAddr);
        game.addRemoteNode(conn, connAddr);
    }

    private static Node start(String nodeId, String servId) {
        Node node = new Node(nodeId, JowConfig.PROPS.getProperty(nodeId + ".nodeAddr"));
        Port port = new Port(servId);
        port.startup(node);
        StandInService service = new StandInService(port, servId);
        service.startup();
        port.addService(service);
        node.startup();
        return node;
    }

    /** A login ("account"), game or room service: keys 1 msgHandler, 2 connCheck, 3 connClosed, 4 connDropped. */
    public static class StandInService extends Service {
        private final String id;

        public StandInService(Port port, String id) {
            super(port);
            this.id = id;
        }

        @Override
        public Object getId() {
            return id;
        }

        public void received(int methodKey, Object... args) {
            log.info("{} got {}{}", id, METHODS[methodKey], Arrays.deepToString(args));
            if (methodKey == 2) {
                port.returns(true);
            }
        }
    }

    public static class StandInServiceImpl extends RPCImplBase {
        @Override
        public Object getMethodFunction(Service service, int methodKey) {
            StandInService s = (StandInService) service;
            if (methodKey < 1 || methodKey >= METHODS.length) {
                return null;
            }
            // The login server's methods take the connection id, the game's and room's also the human id;
            // msgHandler takes the message too.
            switch ((methodKey == 1 ? 1 : 0) + ("account".equals(s.getId()) ? 1 : 2)) {
                case 1: return (JowFunction1) a -> s.received(methodKey, a);
                case 2: return (JowFunction2) (a, b) -> s.received(methodKey, a, b);
                default: return (JowFunction3) (a, b, c) -> s.received(methodKey, a, b, c);
            }
        }
    }
}
