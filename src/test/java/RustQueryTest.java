/*
 * Runs RustQuery.read against UDP sockets on the loopback address. In one test a responder thread
 * plays a server that asks for one challenge; in the other the socket never answers. If the
 * retried request lacks the challenge, the responder stops without replying, so read times out and
 * the test fails.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class RustQueryTest {
    @Test
    void readsPlayersAfterOneChallenge() throws Exception {
        try (var socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            var responder = new Thread(() -> {
                try {
                    var packet = new DatagramPacket(new byte[1400], 1400);
                    socket.receive(packet);
                    // A challenge reply: the -1 header, then A, then four challenge bytes.
                    reply(socket, packet, new byte[] {-1, -1, -1, -1, 'A', 9, 8, 7, 6});
                    socket.receive(packet);
                    var request = Arrays.copyOf(packet.getData(), packet.getLength());
                    // The repeated request must carry the challenge.
                    if (!Arrays.equals(Arrays.copyOfRange(request, request.length - 4, request.length),
                            new byte[] {9, 8, 7, 6})) return;
                    // An info reply: the header, I, protocol 17, four zero-ended strings, app id
                    // 0, then 7 players out of 32.
                    var info = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                    info.putInt(-1).put((byte) 'I').put((byte) 17).put("Kentucky\0Muldraugh\0zomboid\0PZ\0".getBytes())
                            .putShort((short) 0).put((byte) 7).put((byte) 32);
                    reply(socket, packet, Arrays.copyOf(info.array(), info.position()));
                } catch (IOException ignored) {
                }
            });
            responder.start();
            var status = RustQuery.read("127.0.0.1", socket.getLocalPort());
            assertEquals(7, status.players());
            assertEquals(32, status.capacity());
            // On loopback the round trip can round down to 0 ms.
            assertTrue(status.ping() >= 0);
        }
    }

    @Test
    void silentServerThrows() throws Exception {
        try (var socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Nothing answers on this socket, so read waits out its three-second timeout and
            // throws.
            assertThrows(IOException.class, () -> RustQuery.read("127.0.0.1", socket.getLocalPort()));
        }
    }

    private static void reply(DatagramSocket socket, DatagramPacket to, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }
}
