package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import com.cyvifen.android.apps.AppsStore;

import app.http.HttpGetRequest;
import app.http.HttpResponse;
import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import logging.Log2;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's requests to its server: one GET per command over {@link HttpGetRequest} to the first
 * host of the SERVER_URL setting that answers, the reply being a JSON object of string values.
 */
public class ServerClient {

    private static Thread netThread;

    public static void setNetThread(Thread thread) {
        netThread = thread;
    }

    public static void send(ServerRequest request) {
        execute(request);
    }

    public static void sendRequest(ServerRequest request) {
        execute(request);
    }

    /**
     * Tries each host in turn until one answers; a host that fails is moved behind the others.
     */
    public static void execute(ServerRequest request) {
        request.sendTime = SystemClock.elapsedRealtime();
        Map params = request.buildParams();
        List<String> hosts = Hosts.get();
        for (String host : hosts) {
            try {
                HttpResponse reply = new HttpGetRequest(host + "/api", params).execute();
                request.onReply(reply.getBody());
                return;
            } catch (Throwable t) {
                request.error = t;
                Hosts.failed(host);
                Log2.debug("ServerClient", request.describe(false) + " - " + host + " failed: " + t);
            }
        }
    }

    /** Starts the next request again from the first host of the setting. */
    public static void reload() {
        Hosts.update();
    }

    /** The server hosts: the comma-separated base URLs of the SERVER_URL setting, in order. */
    public static class Hosts {
        private static List<String> hosts;

        public static synchronized void update() {
            List<String> list = new ArrayList<>();
            for (String url : SettingsUpdater.getSettings().get(ConfigKeys.SERVER_URL).split(",")) {
                url = url.trim();
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                if (!url.isEmpty()) {
                    list.add(url);
                }
            }
            hosts = list;
        }

        static synchronized List<String> get() {
            if (hosts == null) {
                update();
            }
            return new ArrayList<>(hosts);
        }

        static synchronized void failed(String host) {
            if (hosts != null && hosts.remove(host)) {
                hosts.add(host);
            }
        }
    }

    public static class ServerInfo {
        /** The host name of the server the next request goes to. */
        public static String getHost() {
            List<String> list = Hosts.get();
            return list.isEmpty() ? "" : URI.create(list.get(0)).getHost();
        }
    }

    /** The reply's values by key; get gives null for a key the reply lacks. */
    public static class ServerResponse {
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        ServerResponse(String body) {
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.optString(key));
                }
            } catch (Exception e) {
                Log2.debug("ServerClient", "reply is not a JSON object: " + e);
            }
        }

        public String get(String key) {
            return values.get(key);
        }

        /** The server sends no value encrypted with a scheme this client knows: the value as received. */
        public String getDecrypted(String key) {
            return get(key);
        }

        public String getSummary() {
            return values.size() + " values " + values.keySet();
        }
    }

    public static class ServerRequest {

        public interface ResponseHandler {
            void handle(Map.Entry entry, StringBuilder log);
        }

        private static final AtomicInteger lastCmdId = new AtomicInteger();
        private static final List<ServerRequest> openRequests = new ArrayList<>();

        private final String command;
        private String param;
        private final int cmdId;
        private String source;
        private String lastParam;
        private boolean verbose;
        private boolean logging;
        private String logFile;
        private final StringBuilder log = new StringBuilder();
        private final Map<String, ResponseHandler> paramLoggers = new HashMap<>();
        private final Map<String, ResponseHandler> responseLoggers = new HashMap<>();
        private Map<String, String> sentParams = new LinkedHashMap<>();
        long sendTime;
        Throwable error;

        /** Set once the server answered; response then holds its values. */
        public boolean connected;
        public boolean success;
        public ServerResponse response;
        public volatile boolean stopped;

        public ServerRequest(String command) {
            this(command, "");
        }

        public ServerRequest(String command, String param) {
            this.command = command;
            this.param = param == null ? "" : param;
            cmdId = lastCmdId.incrementAndGet();
            synchronized (openRequests) {
                openRequests.add(this);
            }
        }

        public ServerRequest withParam(String param) {
            this.param = param == null ? "" : param;
            return this;
        }

        public ServerRequest setSource(String source) {
            this.source = source;
            return this;
        }

        public ServerRequest setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public ServerRequest setLastParam(String lastParam) {
            this.lastParam = lastParam;
            return this;
        }

        public ServerRequest withParamLoggers(String[] keys, ResponseHandler[] handlers) {
            for (int i = 0; i < keys.length; i++) {
                paramLoggers.put(keys[i], handlers[i]);
            }
            return this;
        }

        public ServerRequest withResponseLoggers(String[] keys, ResponseHandler[] handlers) {
            for (int i = 0; i < keys.length; i++) {
                responseLoggers.put(keys[i], handlers[i]);
            }
            return this;
        }

        public ServerRequest setResponseHandlers(String[] keys, ResponseHandler[] handlers) {
            return withResponseLoggers(keys, handlers);
        }

        public ServerRequest enableLogging() {
            logging = true;
            return this;
        }

        /** The request log is written to this private file when the request is closed. */
        public ServerRequest setLogFile(String name, String header) {
            logFile = name;
            if (header != null) {
                log.append(header).append('\n');
            }
            return this;
        }

        public synchronized ServerRequest addLogLine(String line) {
            log.append(line).append('\n');
            return this;
        }

        public ServerRequest appendLog(String text) {
            return addLogLine(text);
        }

        public int getCmdId() {
            return cmdId;
        }

        public String getData() {
            return param;
        }

        public void stop() {
            stopped = true;
        }

        /** The reply's value under key, "" when there is no reply or no such value. */
        public String getResponseParam(String key) {
            String value = response == null ? null : response.get(key);
            return value == null ? "" : value;
        }

        public String describe(boolean verbose) {
            String s = "cmd " + cmdId + " '" + command + "'";
            if (verbose) {
                s += " (param: " + param + ", source: " + source + ", last param: " + lastParam + ")";
            }
            return s;
        }

        Map buildParams() {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("cmd", command);
            params.put("param", param);
            params.put("hwid", DeviceInfo.getHardwareId());
            if (source != null) params.put("source", source);
            if (lastParam != null) params.put("last_param", lastParam);
            if (command.equals("apps")) params.put("packages_names", AppsStore.sentPackagesData);
            sentParams = params;
            Map<String, String> encoded = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                encoded.put(e.getKey(), URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
            }
            return encoded;
        }

        void onReply(String body) {
            response = new ServerResponse(body == null ? "" : body);
            connected = true;
            success = true;
        }

        private void writeLog() {
            StringBuilder out = new StringBuilder();
            out.append(describe(true)).append('\n');
            for (Map.Entry<String, String> e : sentParams.entrySet()) {
                ResponseHandler handler = paramLoggers.get(e.getKey());
                if (handler != null) handler.handle(e, out);
                else out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            out.append("connected: ").append(connected).append(error != null && !connected ? " (" + error + ")" : "").append('\n');
            if (response != null) {
                for (Map.Entry<String, String> e : response.values.entrySet()) {
                    ResponseHandler handler = responseLoggers.get(e.getKey());
                    if (handler != null) handler.handle(new AbstractMap.SimpleEntry<>(e), out);
                    else out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
            synchronized (this) {
                out.append(log);
            }
            if (logFile != null) {
                try (FileOutputStream f = new FileOutputStream(new File(CyviFenApplication.instance.getFilesDir(), logFile))) {
                    f.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log2.debug("ServerClient", "cannot write " + logFile + ": " + e);
                }
            }
            if (verbose) {
                Log2.debug("ServerClient", out.toString());
            }
        }

        public void close() {
            synchronized (openRequests) {
                if (!openRequests.remove(this)) {
                    return;
                }
            }
            if (logging || verbose || logFile != null) {
                writeLog();
            }
        }

        /** Closes requests sent more than a minute ago that their caller left open. */
        public static void cleanup() {
            long now = SystemClock.elapsedRealtime();
            List<ServerRequest> stale = new ArrayList<>();
            synchronized (openRequests) {
                for (ServerRequest r : openRequests) {
                    if (r.sendTime != 0 && now - r.sendTime > 60000) stale.add(r);
                }
            }
            for (ServerRequest r : stale) {
                r.close();
            }
        }
    }
}
