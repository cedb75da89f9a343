/*
 * Starts the connection server once through ConnStartup, then checks client framing over plain
 * sockets: pings answered with pongs, an encrypted link whose first frame carries the key, and bad
 * frames dropped before an idle close. Each frame is an int length that counts the 8-byte header,
 * then an int message id, then the body. RemoteCallTest reuses the static helpers.
 */
package org.landario.connsrv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.landario.connsrv.main.ConnStartup;
import org.landario.core.config.ConnConfig;
import org.landario.core.config.JowConfig;

/** Clients talking to the server that ConnStartup wires and starts. */
class ClientLinkTest {
    /**
     * An 8-byte frame with id 1117, which MsgSerializer maps to SCPing.
     */
    static final byte[] PONG = frame(8, 1117, 0);

    @BeforeAll
    static void start() {
        // Skips startup when CONN_NODE is already set, for example when RemoteCallTest has already
        // called this method.
        if (ConnStartup.CONN_NODE == null) {
            ConnStartup.main(new String[] {"0"});
        }
    }

    static byte[] frame(int len, int msgId, int bodySize) {
        // The buffer holds 8 + bodySize bytes and the body stays zero. len is written as given, so
        // frame(70000, 1116, 69992) makes a full 70000-byte frame.
        return ByteBuffer.allocate(8 + bodySize).putInt(len).putInt(msgId).array();
    }

    static Socket connect() throws Exception {
        // Retries every 100 ms while the server starts and rethrows the 51st failure, which comes
        // after about 5 s.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", ConnConfig.getConnPort());
                // With a 10 s read timeout, a missing reply fails the test instead of hanging it.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static byte[] read(Socket socket, int size) throws IOException {
        byte[] bytes = new byte[size];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    @Test
    void pingsAreAnsweredWithPongs() throws Exception {
        try (Socket socket = connect()) {
            // Two pings go out back to back, so the decoder must split them and answer each one.
            socket.getOutputStream().write(frame(8, 1116, 0));
            socket.getOutputStream().write(frame(8, 1116, 0));
            assertArrayEquals(PONG, read(socket, 8));
            assertArrayEquals(PONG, read(socket, 8));
        }
    }

    @Test
    void encryptedLinkSendsKeyThenDecryptsFrames() throws Exception {
        // The flag is static and shared, so it is set before connecting and reset in finally.
        JowConfig.CONN_ENCRYPT = true;
        try (Socket socket = connect()) {
            // The first frame carries the key, and its length includes itself, so the key is len -
            // 4 bytes.
            int len = new DataInputStream(socket.getInputStream()).readInt();
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(read(socket, len - 4), "ARCFOUR"));
            for (int i = 0; i < 2; i++) {
                byte[] ping = frame(8, 1116, 0);
                // Only bytes 4 to 7, the message id, are encrypted, and the length stays plain.
                // The one Cipher is kept across both pings to match the server's continuing
                // keystream.
                rc4.update(ping, 4, 4, ping, 4);
                socket.getOutputStream().write(ping);
                assertArrayEquals(PONG, read(socket, 8));
            }
        } finally {
            JowConfig.CONN_ENCRYPT = false;
        }
    }

    @Test
    void oversizedUnknownAndShortFramesAreDroppedAndIdleClientIsClosed() throws Exception {
        long pingTimeout = JowConfig.CONN_PING_TIMEOUT;
        // Shortened so the idle close falls inside the 5 s wait below; the old value is restored
        // in finally.
        JowConfig.CONN_PING_TIMEOUT = 1500;
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(frame(70000, 1116, 70000 - 8));
            out.write(frame(8, 9999, 0));
            // A lone length of 4 makes a header-only frame, which Decoder drops because it is
            // shorter than 8.
            out.writeInt(4);
            out.write(frame(8, 1116, 0));
            // If the 70000-byte ping were also answered, its extra pong would make the read below
            // return 0 instead of -1.
            assertArrayEquals(PONG, read(socket, 8));
            // No ping follows, so the server is expected to close the idle link, which shows here
            // as -1 for end of stream.
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> assertEquals(-1, socket.getInputStream().read()));
        } finally {
            JowConfig.CONN_PING_TIMEOUT = pingTimeout;
        }
    }
}
