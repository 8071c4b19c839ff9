// Stand-in for the app's own server (ServerClient's peer), which can't be had: a small HTTPS
// server on loopback. It answers update_settings with the settings file it is given, get_vpn
// with the VPN server stand-in's address, apps with one packages_data code per package it
// receives (looked up in the list it is given) and the time table it is set as tt, trf (the
// messaging registration id) and changeHardwareId. Point the SERVER_URL setting at getBaseUrl().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AppServer {

    private final HttpsServer server;
    private final File settingsFile;
    private final File appCodesFile;
    private final String vpnAddress;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Registration ids received, by hardware id. */
    public final Map<String, String> registrations = Collections.synchronizedMap(new HashMap<>());
    /** The apps reply's tt: 7 x 288 five-minute slots, '1' blocked; "" for none. */
    public volatile String timeTable = "";

    /**
     * @param settingsFile a JSON object of settings, sent as update_settings' data
     * @param appCodesFile lines "package=code" (a two-digit packages_data code); other packages get "11"
     * @param vpnAddress   the VPN server's address for get_vpn
     * @param ssl          the TLS identity the server presents
     */
    public AppServer(File settingsFile, File appCodesFile, String vpnAddress, SSLContext ssl) throws Exception {
        this.settingsFile = settingsFile;
        this.appCodesFile = appCodesFile;
        this.vpnAddress = vpnAddress;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The query parameters of every request received, oldest first. */
    public List<Map<String, String>> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            requests.add(params);
            JSONObject reply = answer(params);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(Map<String, String> params) throws Exception {
        JSONObject reply = new JSONObject();
        String cmd = params.getOrDefault("cmd", "");
        switch (cmd) {
            case "update_settings":
                reply.put("data", new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
                break;
            case "get_vpn":
                reply.put("data", new JSONObject().put("main_ip4", vpnAddress).toString());
                break;
            case "apps":
                reply.put("packages_data", appCodes(params.getOrDefault("packages_names", "")));
                reply.put("tt", timeTable);
                reply.put("LastParam", String.valueOf(System.currentTimeMillis() / 1000));
                break;
            case "trf":
                registrations.put(params.get("hwid"), params.get("param"));
                reply.put("pcr", "1");
                break;
            case "changeHardwareId":
                reply.put("ok", "1");
                break;
            default:
                break;
        }
        return reply;
    }

    /** One code per package line received, in the same order, joined by ';'. */
    private String appCodes(String packageLines) throws Exception {
        Map<String, String> codes = new HashMap<>();
        if (appCodesFile != null && appCodesFile.exists()) {
            for (String line : Files.readAllLines(appCodesFile.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) codes.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        StringBuilder out = new StringBuilder();
        String[] lines = packageLines.split(";");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            String pkg = lines[i].split(",")[0];
            if (out.length() > 0) out.append(';');
            out.append(codes.getOrDefault(pkg, "11"));
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
