/*
 * Stand-in for the tcp relay that TcpClient keeps a TLS connection to in mobile mode (port 1007).
 * The real relay can't be had. This one listens on loopback with TLS under a self-signed
 * certificate made by the JDK's keytool, and reads the notices Skap sends: a 4-byte little-endian
 * length, then a version int, a 16-byte address, a 2-byte port and the package token.
 */
package vpnserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class TcpRelay implements Closeable {

    public static final int PORT = 1007;

    /** One notice: where the connection goes and which app owns it. */
    public static class Notice {
        public final InetAddress address;
        public final int port;
        public final String token;

        Notice(InetAddress address, int port, String token) {
            this.address = address;
            this.port = port;
            this.token = token;
        }
    }

    public final BlockingQueue<Notice> notices = new LinkedBlockingQueue<>();
    public final AtomicInteger connections = new AtomicInteger();
    /** A client context that trusts this relay's certificate. */
    public final SSLContext clientContext;

    private final SSLServerSocket server;

    public TcpRelay(File dir) throws Exception {
        File keyFile = new File(dir, "relay.p12");
        char[] pass = "relay-pass".toCharArray();
        if (!keyFile.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", new String(pass),
                    "-keypass", new String(pass)).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::acceptLoop, "tcp-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.incrementAndGet();
                Thread reader = new Thread(() -> read(socket), "tcp-relay-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                byte[] record = new byte[length];
                in.readFully(record);
                ByteBuffer buffer = ByteBuffer.wrap(record);
                buffer.getInt(); // version
                byte[] address = new byte[16];
                buffer.get(address);
                int port = buffer.getShort() & 0xffff;
                byte[] token = new byte[buffer.remaining()];
                buffer.get(token);
                notices.add(new Notice(InetAddress.getByAddress(address), port, new String(token, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
