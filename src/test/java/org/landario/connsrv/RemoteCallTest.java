/*
 * Builds a second node in this JVM and links it to the connection server's node. On its port
 * "account" it registers Recorder services "account", "game" and "room", and queues every call
 * they get in CALLS, which tests drain with expect. Calls toward the server go through call and
 * ask, queued as tasks on the peer port. The tests cover where client frames are forwarded in each
 * connection state, what the server sends to its clients, and the cleanup after a client drops.
 */
package org.landario.connsrv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.landario.connsrv.ClientLinkTest.PONG;
import static org.landario.connsrv.ClientLinkTest.connect;
import static org.landario.connsrv.ClientLinkTest.frame;
import static org.landario.connsrv.ClientLinkTest.read;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.landario.core.CallPoint;
import org.landario.core.Chunk;
import org.landario.core.Node;
import org.landario.core.Port;
import org.landario.core.PortTask;
import org.landario.core.config.ConnConfig;
import org.landario.core.config.JowConfig;
import org.landario.core.config.JowDistr;
import org.landario.core.config.LoginConfig;
import org.landario.core.support.ConnectionStatus;
import org.landario.core.support.Param;
import org.landario.stubs.StandInServers;

/** A peer node "login" plays the login, game and room servers for the server that ConnStartup starts. */
public class RemoteCallTest {
    /**
     * Shared by every test. expect removes and drops each call it does not match, so a test must
     * expect calls in the order they arrive.
     */
    static final BlockingQueue<List<Object>> CALLS = new LinkedBlockingQueue<>();
    static final CallPoint GAME = new CallPoint(LoginConfig.NODE_LOGIN, "account", "game");
    static final CallPoint ROOM = new CallPoint(LoginConfig.NODE_LOGIN, "account", "room");
    static final byte[] PING = frame(8, 1116, 0);
    /**
     * Set once by start, so a second run of start does not build another peer node.
     */
    static Port peer;

    /** Records each call it receives as [service id, method key, arguments...]. */
    public static class Recorder extends StandInServers.StandInService {
        public Recorder(Port port, String id) {
            super(port, id);
        }

        @Override
        public void received(int methodKey, Object... args) {
            super.received(methodKey, args);
            List<Object> call = new ArrayList<>(List.of(getId(), methodKey));
            call.addAll(Arrays.asList(args));
            CALLS.add(call);
        }
    }

    public static class RecorderImpl extends StandInServers.StandInServiceImpl {
    }

    @BeforeAll
    static void start() throws Exception {
        // The connection server must be running first, because the peer links to its node.
        ClientLinkTest.start();
        if (peer != null) {
            return;
        }
        // The null address is never used, because this node's startup is not called: it only opens
        // a link and never listens.
        Node node = new Node(LoginConfig.NODE_LOGIN, null);
        peer = new Port("account");
        peer.startup(node);
        for (String id : List.of("account", "game", "room")) {
            Recorder service = new Recorder(peer, id);
            service.startup();
            peer.addService(service);
        }
        // addRemoteNode keeps retrying until the link is up, so the loop below waits for that.
        node.addRemoteNode(ConnConfig.getConnNodeId(0), JowDistr.connConfigs.get(0).nodeAddr);
        // Asks the conn service once per second whether connection 0 is online, until any answer
        // comes back. An answer proves that calls and returns both cross the link before the tests
        // start.
        while (call(service(0), 1, 0L).poll(1, SECONDS) == null) {
        }
    }

    /** The Connection with that id, on the port that ConnHandler gives it. */
    static CallPoint conn(long connId) {
        // The port is "conn" plus connId modulo the number of conn ports, and the service id is
        // the connection id. For example, with 4 ports connection 10 is on "conn2".
        return new CallPoint(ConnConfig.getConnNodeId(0), "conn" + connId % ConnConfig.getPortStartupNumConn(), connId);
    }

    /** The ConnService on the same port as that connection. */
    static CallPoint service(long connId) {
        CallPoint to = conn(connId);
        // Only the new CallPoint that conn just built is changed.
        to.servId = "conn";
        return to;
    }

    /** Calls from the peer's port; the queue gets the first value answered. */
    static BlockingQueue<Object> call(CallPoint to, int methodKey, Object... args) {
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        peer.addTask(new PortTask() {
            @Override
            public void execute(Port port) {
                port.call(to, methodKey, args);
                // A call that is never answered adds nothing, so ask's poll returns null after 5
                // s.
                port.listenResult((results, context) -> answer.add(((Param) results).get()));
            }
        });
        return answer;
    }

    static Object ask(CallPoint to, int methodKey, Object... args) throws InterruptedException {
        return call(to, methodKey, args).poll(5, SECONDS);
    }

    /** The next call to servId with that method key and first argument (any, if null); others are skipped. */
    static List<Object> expect(String servId, int methodKey, Object first) throws InterruptedException {
        for (List<Object> call; (call = CALLS.poll(10, SECONDS)) != null; ) {
            // first is matched with equals, so its boxed type must match: a Long connection id
            // never equals an Integer.
            if (call.get(0).equals(servId) && call.get(1).equals(methodKey) && (first == null || first.equals(call.get(2)))) {
                return call;
            }
        }
        // fail throws, so this return only satisfies the compiler.
        return fail("no call " + methodKey + " to " + servId + " for " + first);
    }

    /** Pings; the login server gets the ping with the connection's id. */
    static long login(Socket client) throws Exception {
        client.getOutputStream().write(PING);
        assertArrayEquals(PONG, read(client, 8));
        // The first frame is expected at account method 1 as [connection id, raw frame].
        List<Object> call = expect("account", 1, null);
        assertArrayEquals(PING, (byte[]) call.get(3));
        return (Long) call.get(2);
    }

    static void setInGame(long connId, long humanId) throws InterruptedException {
        ConnectionStatus status = new ConnectionStatus();
        // Step 1 puts the connection in game, and its frames are then expected at gamePoint.
        status.step = 1;
        status.humanId = humanId;
        status.gamePoint = GAME;
        // No answer is awaited. Callers then ask the same connection for its host and rely on that
        // reply coming after the status is set.
        call(conn(connId), 7, status);
    }

    static void send(Socket client, int... msgIds) throws Exception {
        for (int msgId : msgIds) {
            client.getOutputStream().write(frame(8, msgId, 0));
        }
    }

    @Test
    void stepZeroMessagesReachLoginAndAnsweredChecksKeepTheClient() throws Exception {
        try (Socket client = connect()) {
            long connId = login(client);
            // A fourth check (at 20 s) is only sent when the three before it were answered.
            for (int i = 0; i < 4; i++) {
                // Each check is expected at account method 2 with this connection's id.
                expect("account", 2, connId);
            }
            // A second ping reaches account with the same id, so the answered checks kept the
            // client connected.
            assertEquals(connId, login(client));
        }
    }

    @Test
    void inGameMessagesGoToGameBattleMessagesToRoomAndSwitchingHoldsThem() throws Exception {
        try (Socket client = connect()) {
            long connId = login(client);
            setInGame(connId, 7);
            assertEquals("127.0.0.1", ask(conn(connId), 2));
            // 1203 (CSBattleAction) is sent before any room is set, and only the ping is checked.
            // expect drops whatever arrives before it.
            send(client, 1203, 1116);
            // The forwarded frame is the third argument after the service id and method key.
            assertArrayEquals(PING, (byte[]) expect("game", 1, connId).get(4));
            // Method 6 sets ROOM as the room target with room id 55, and room calls then carry 55
            // as their first argument.
            call(conn(connId), 6, ROOM, 55L);
            assertEquals("127.0.0.1", ask(conn(connId), 2));
            send(client, 1209);
            // 1209 (CSBattleSync) goes to room; getInt(4) reads the message id from the forwarded
            // header.
            assertEquals(1209, ByteBuffer.wrap((byte[]) expect("room", 1, 55L).get(4)).getInt(4));
            // Method 5 with true holds the client's frames, so nothing may reach method 1 of any
            // service while it is set.
            call(conn(connId), 5, true);
            assertEquals("127.0.0.1", ask(conn(connId), 2));
            send(client, 1203, 1116);
            // Gives any leaked forward half a second to land in CALLS before the check below.
            Thread.sleep(500);
            assertTrue(CALLS.stream().noneMatch(call -> call.get(1).equals(1)));
            // Releasing the hold is expected to deliver the held frames in the order they were
            // sent. Because expect drops calls it does not match, room must be reached before
            // game.
            call(conn(connId), 5, false);
            assertEquals(1203, ByteBuffer.wrap((byte[]) expect("room", 1, 55L).get(4)).getInt(4));
            assertArrayEquals(PING, (byte[]) expect("game", 1, connId).get(4));
        }
    }

    @Test
    void sentMessagesReachTheirClientsAndBroadcastOnlyInGameOnes() throws Exception {
        try (Socket inGame = connect(); Socket loggingIn = connect()) {
            long inGameId = login(inGame), loggingInId = login(loggingIn);
            setInGame(inGameId, 8);
            // A 3-byte body makes each client frame 4 + 4 + 3 = 11 bytes.
            Chunk body = new Chunk(new byte[] {1, 2, 3}, 0, 3);
            // The in-game client is expected to get six frames: one from connection method 3, two
            // from method 4, and one each from service methods 2, 3 and 4.
            call(conn(inGameId), 3, 5000, body);
            call(conn(inGameId), 4, List.of(5000, 5000), List.of(body, body));
            call(service(inGameId), 2, List.of(inGameId), 5000, body);
            call(service(inGameId), 3, List.of(inGameId), List.of(5000), List.of(body));
            call(service(inGameId), 4, 5000, body);
            // The logging-in client is not in game, so this broadcast must not reach it; its only
            // frame is expected to be the one with id 6000.
            call(service(loggingInId), 4, 5000, body);
            call(conn(loggingInId), 3, 6000, body);
            ByteBuffer expected = ByteBuffer.allocate(6 * 11);
            while (expected.hasRemaining()) {
                expected.putInt(11).putInt(5000).put(body.buffer);
            }
            assertArrayEquals(expected.array(), read(inGame, 6 * 11));
            assertArrayEquals(ByteBuffer.allocate(11).putInt(11).putInt(6000).put(body.buffer).array(), read(loggingIn, 11));
        }
    }

    @Test
    void callsAnswerOnlineStateAndHostAndCloseTheClient() throws Exception {
        try (Socket client = connect()) {
            long connId = login(client);
            // Service method 1 answers whether a connection id is online, and an id with no
            // connection is expected to give false.
            assertEquals(true, ask(service(connId), 1, connId));
            assertEquals(false, ask(service(connId), 1, -1L));
            assertEquals("127.0.0.1", ask(conn(connId), 2));
            // Method 1 closes the client, so the socket reads end of stream and account then hears
            // method 3 with the id.
            call(conn(connId), 1);
            assertEquals(-1, client.getInputStream().read());
            expect("account", 3, connId);
        }
    }

    @Test
    void droppedInGameClientWaitsForReconnectThenLeavesItsPort() throws Exception {
        long reconnectTime = JowConfig.CONN_RECONNECT_TIME;
        // A 1 s reconnect wait keeps the test short, and the shared value is restored in finally.
        JowConfig.CONN_RECONNECT_TIME = 1000;
        try {
            long connId;
            try (Socket client = connect()) {
                connId = login(client);
                setInGame(connId, 9);
                call(conn(connId), 6, ROOM, 66L);
                assertEquals("127.0.0.1", ask(conn(connId), 2));
            }
            // Leaving the try block dropped the in-game client. Game and room are expected to get
            // method 4 at once, then method 3 after the reconnect wait, in this order, since
            // unmatched calls are dropped.
            expect("game", 4, connId);
            expect("room", 4, 66L);
            expect("game", 3, connId);
            expect("room", 3, 66L);
            // After the wait, the connection is expected to be offline.
            assertEquals(false, ask(service(connId), 1, connId));
        } finally {
            JowConfig.CONN_RECONNECT_TIME = reconnectTime;
        }
    }
}
