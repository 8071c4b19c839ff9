/*
 * Stand-in for the VPN server's domain-check proxy: the HTTP proxy on port 1212 that
 * TcpDomainDecide asks whether a host may be reached. The real server can't be had. This one
 * listens on loopback, answers 407 to a request without Proxy-Authorization, and otherwise
 * answers "BLOCK" for a host on the list it is given and "OK" for any other.
 */
package vpnserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DomainCheckProxy implements Closeable {

    public static final int PORT = 1212;

    private final ServerSocket server;
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();

    public DomainCheckProxy(String... blockedHosts) throws IOException {
        for (String host : blockedHosts) {
            blocked.add(host);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::acceptLoop, "domain-check-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads one request (request line and headers) and writes one reply, then closes. */
    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        String host = null;
        String sni = null;
        boolean authorized = false;
        String[] parts = requestLine.split(" ");
        if (parts.length > 1 && parts[1].startsWith("http://")) {
            host = URI.create(parts[1]).getHost();
        }
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Proxy-Authorization")) {
                authorized = value.startsWith("Basic ") && value.length() > 6;
            } else if (name.equalsIgnoreCase("Skap")) {
                sni = value;
            } else if (name.equalsIgnoreCase("Host") && host == null) {
                host = value;
            }
        }
        String reply;
        if (!authorized) {
            reply = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"check\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n";
        } else {
            String body = (blocked.contains(host) || blocked.contains(sni)) ? "BLOCK\n" : "OK\n";
            reply = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body;
        }
        OutputStream out = socket.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
