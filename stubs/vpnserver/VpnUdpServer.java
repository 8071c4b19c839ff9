/*
 * Stand-in for the VPN server that VpnTunnel and FirewallProbe talk UDP to (port 8000, alternate
 * 53). The real server can't be had. This one listens on a loopback address, answers a client that
 * has not yet sent its handshake ("scon") with "reauth " as the server does, and after it answers
 * the client's control messages (first byte 1: "conn", "scon", "ping", "test", "recg") with
 * "stat 1", keeps the package-attribution records the client sends, and returns each IP packet with
 * its source and destination (addresses and TCP/UDP ports) swapped, so that both directions of the
 * tunnel run. Swapping keeps every checksum valid. A test can send the client a control message
 * of its own, as the server sends "blck " when it blocks.
 */
package vpnserver;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class VpnUdpServer implements Closeable {

    /** IP packets as received, before the swap. */
    public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    /** Control messages as text, without the leading byte 1. */
    public final BlockingQueue<String> controls = new LinkedBlockingQueue<>();
    /** Other records that begin with byte 1 (package attribution). */
    public final BlockingQueue<byte[]> records = new LinkedBlockingQueue<>();

    /** Clients that have sent "scon". */
    private final Set<SocketAddress> connected = ConcurrentHashMap.newKeySet();
    private final DatagramSocket socket;
    private final Thread thread;

    public VpnUdpServer(String host, int port) throws SocketException {
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (java.net.UnknownHostException e) {
            throw new SocketException(e.toString());
        }
        thread = new Thread(this::serve, "VpnUdpServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[4000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                byte[] reply = handle(data, in.getSocketAddress());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed, or one bad datagram
            }
        }
    }

    private byte[] handle(byte[] data, SocketAddress client) {
        if (data.length == 0) {
            return null;
        }
        if (data[0] == 1) {
            String text = new String(data, 1, data.length - 1, StandardCharsets.ISO_8859_1);
            for (String command : new String[]{"conn ", "scon ", "ping ", "test ", "recg "}) {
                if (text.startsWith(command)) {
                    controls.add(text);
                    if (command.equals("scon ")) {
                        connected.add(client);
                    }
                    return (connected.contains(client) ? "\u0001stat 1 " : "\u0001reauth ").getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            records.add(data);
            return null;
        }
        int version = (data[0] >> 4) & 15;
        if (version != 4 && version != 6) {
            return null;
        }
        if (!connected.contains(client)) {
            return "\u0001reauth ".getBytes(StandardCharsets.ISO_8859_1);
        }
        packets.add(data.clone());
        return swap(data);
    }

    /** The packet as the other end would answer it: addresses and ports exchanged. */
    static byte[] swap(byte[] p) {
        int version = (p[0] >> 4) & 15;
        int addrOffset = version == 4 ? 12 : 8;
        int addrLength = version == 4 ? 4 : 16;
        int headerLength = version == 4 ? (p[0] & 15) * 4 : 40;
        int protocol = version == 4 ? p[9] : p[6];
        exchange(p, addrOffset, addrOffset + addrLength, addrLength);
        if ((protocol == 6 || protocol == 17) && p.length >= headerLength + 4) {
            exchange(p, headerLength, headerLength + 2, 2);
        }
        return p;
    }

    private static void exchange(byte[] p, int a, int b, int length) {
        for (int i = 0; i < length; i++) {
            byte t = p[a + i];
            p[a + i] = p[b + i];
            p[b + i] = t;
        }
    }

    /** Sends a control message (without the leading byte 1) to the clients that made the handshake. */
    public void sendControl(String text) throws java.io.IOException {
        byte[] data = ("\u0001" + text).getBytes(StandardCharsets.ISO_8859_1);
        for (SocketAddress client : connected) {
            socket.send(new DatagramPacket(data, data.length, client));
        }
    }

    @Override
    public void close() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
