/*
 * Stand-in for a Project Zomboid game server's query port; the game server itself is not rebuilt.
 * It answers the Steam server query A2S_INFO on 127.0.0.1 over UDP with the player figures given
 * on the command line. A request without the current challenge number gets a challenge reply
 * first, as current servers send; the repeated request with it gets the info reply.
 *
 *   java stubs/GameServerStub.java PORT PLAYERS MAX
 */
public final class GameServerStub {
    public static void main(String[] args) throws Exception {
        var port = Integer.parseInt(args[0]);
        var players = Integer.parseInt(args[1]);
        var max = Integer.parseInt(args[2]);
        var prefix = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        var challenge = new java.security.SecureRandom().nextInt();
        try (var socket = new java.net.DatagramSocket(port, java.net.InetAddress.getLoopbackAddress())) {
            System.out.println("A2S_INFO stand-in on 127.0.0.1:" + port + " · " + players + " / " + max);
            while (true) {
                var packet = new java.net.DatagramPacket(new byte[1400], 1400);
                socket.receive(packet);
                var request = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                if (request.length < prefix.length
                        || !java.util.Arrays.equals(request, 0, prefix.length, prefix, 0, prefix.length)) continue;
                var reply = java.nio.ByteBuffer.allocate(1400).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(-1);
                var sent = request.length == prefix.length + 4
                        ? java.nio.ByteBuffer.wrap(request, prefix.length, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt()
                        : null;
                if (sent == null || sent != challenge) {
                    reply.put((byte) 'A').putInt(challenge);
                } else {
                    reply.put((byte) 'I').put((byte) 17);
                    for (var text : new String[] {"Knox stand-in", "Muldraugh, KY", "zomboid", "Project Zomboid"})
                        reply.put(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)).put((byte) 0);
                    reply.putShort((short) 0).put((byte) players).put((byte) max).put((byte) 0)
                            .put((byte) 'd').put((byte) 'l').put((byte) 0).put((byte) 1);
                }
                socket.send(new java.net.DatagramPacket(reply.array(), reply.position(), packet.getSocketAddress()));
            }
        }
    }
}
