package activation_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the owner-activation web server, which can't be had. It listens on loopback and
 * serves the pages OwnerLoginScreen asks for at /mobile.php?<page>&hardware_id=..&package=..
 * &success=..&lang=..; each page's button calls the app's bridge (javaObject) as the real page does.
 * Point the WEB_SITE_URL setting at getBaseUrl().
 */
public class OwnerActivationServer {

    private final HttpServer server;

    public OwnerActivationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile.php", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String page = pageFor(query);
        int status = page == null ? 404 : 200;
        byte[] body = (page == null ? "<html><body>Unknown page</body></html>" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            query.put(name, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    static String pageFor(Map<String, String> query) {
        boolean owner = "1".equals(query.get("success"));
        String pkg = escape(query.getOrDefault("package", ""));
        if (query.containsKey("device_owner_pre_page")) {
            return html(owner ? "This device's protection is already the device owner." :
                            "Make the protection the device owner, so it cannot be removed.",
                    button("Continue", "deviecOwnerPrePageComplete(1)") + button("Not now", "deviecOwnerPrePageComplete(0)"));
        }
        if (query.containsKey("device_owner_move_to_pc_page")) {
            return html("On a computer with adb, connect the device and run:<pre>adb shell dpm set-device-owner "
                            + pkg + "/com.cyvifen.android.netsvpn.SetAdmin\\$MyAdmin</pre>",
                    button("Done", "deviecOwnerActionInPcComplete()"));
        }
        if (query.containsKey("device_owner_explain_enable_adb")) {
            return html("Open Settings, About phone, and tap the build number seven times. Then turn on USB debugging in developer options.",
                    button("Done", "deviecOwnerAdbExplainEnableFinished()"));
        }
        if (query.containsKey("device_owner_finish_page")) {
            return html(owner ? "The activation is complete." : "The device owner was not activated.",
                    button("Finish", "deviecOwnerFinishPageComplete()"));
        }
        return null;
    }

    private static String button(String label, String call) {
        return "<button onclick=\"javaObject." + call + "\">" + label + "</button>";
    }

    private static String html(String text, String buttons) {
        return "<html><body><p>" + text + "</p>" + buttons + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
