// Stand-in for the image-check server that h7.ImageUploader posts frames to (command check_img).
// It listens on loopback, reads the multipart upload, decodes the image and answers
// {status, data:{to_block, level, threshold}} from the image's own pixels: level is the percent
// of pixels whose red clearly dominates green and blue, and to_block is level >= threshold.
package imagecheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageCheckServer {
    private final HttpServer server;
    private final int threshold;

    public ImageCheckServer(int threshold) throws IOException {
        this.threshold = threshold;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the image-check URL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            byte[] image = parts.get("image");
            if (!"check_img".equals(text(parts.get("cmd"))) || image == null)
                throw new IllegalArgumentException("expected cmd=check_img with an image");
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img == null)
                throw new IllegalArgumentException("image cannot be decoded");
            int level = redPercent(img);
            reply = "{\"status\":1,\"data\":{\"to_block\":" + (level >= threshold) + ",\"level\":" + level
                    + ",\"threshold\":" + threshold + "}}";
        } catch (Exception e) {
            reply = "{\"status\":0,\"error\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static int redPercent(BufferedImage img) {
        long red = 0, all = (long) img.getWidth() * img.getHeight();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y), r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                if (r > g + 40 && r > b + 40)
                    red++;
            }
        return all == 0 ? 0 : (int) (red * 100 / all);
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
            throw new IllegalArgumentException("not multipart");
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2; // skips CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                    System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                    parts.put(name, content);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
