/**
 * Asks a game server for its player figures with the Steam server query A2S_INFO over UDP on the
 * server's query port. Current servers first answer with a challenge number, which is sent back
 * appended to the same request. The ping is the round trip of the request that got the info
 * reply. A timeout, or a reply that is not a complete info packet, throws an IOException.
 */
final class RustQuery {
    private static final int TIMEOUT = 3000;
    private static final byte[] INFO = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0"
            .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

    record Status(int players, int capacity, long ping) {}

    private RustQuery() {}

    static Status read(String host, int port) throws java.io.IOException {
        try (var socket = new java.net.DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(new java.net.InetSocketAddress(java.net.InetAddress.getByName(host), port));
            var request = INFO;
            // One challenge round at most; a second challenge counts as a malformed reply.
            for (var round = 0; round < 2; round++) {
                var start = System.nanoTime();
                socket.send(new java.net.DatagramPacket(request, request.length));
                var packet = new java.net.DatagramPacket(new byte[1400], 1400);
                socket.receive(packet);
                var ping = (System.nanoTime() - start) / 1_000_000;
                var reply = java.nio.ByteBuffer.wrap(packet.getData(), 0, packet.getLength())
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (reply.remaining() < 5 || reply.getInt() != -1) throw new java.io.IOException("Invalid query reply");
                var kind = reply.get();
                if (kind == 'A' && round == 0 && reply.remaining() >= 4) {
                    request = java.util.Arrays.copyOf(INFO, INFO.length + 4);
                    reply.get(request, INFO.length, 4);
                    continue;
                }
                if (kind != 'I') throw new java.io.IOException("Invalid query reply");
                try {
                    // Protocol byte, then name, map, folder and game as zero-ended strings, the
                    // Steam app id, and then the player and maximum player counts.
                    reply.get();
                    for (var text = 0; text < 4; text++) while (reply.get() != 0) {}
                    reply.getShort();
                    return new Status(reply.get() & 0xff, reply.get() & 0xff, ping);
                } catch (java.nio.BufferUnderflowException cause) {
                    throw new java.io.IOException("Truncated query reply", cause);
                }
            }
            throw new java.io.IOException("Query challenge repeated");
        }
    }
}
