package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

/**
 * Sends one GET over HTTPS; query params are given at construction, headers are added before
 * execute.
 */
public class HttpGetRequest {

    private final String url;
    private final Map params;
    private final Map headers;

    public HttpGetRequest(
            final String url,
            final Map params
    ) {
        this.url = url;
        this.params = params;

        this.headers = new HashMap();
    }

    /**
     * Joins entries as key=value pairs separated by '&', with null values written as empty, e.g.
     * {a=1, b=null} gives "a=1&b=". Keys and values go in as given. An empty map gives "".
     */
    private String buildQuery(final Map<String, String> params) {
        final StringBuilder paramsString = new StringBuilder();

        // Build params
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry<String, String> entry = iterator.next();

        paramsString.append(
                entry.getKey() +
                "=" +
                ((entry.getValue() != null) ? entry.getValue() : "")
        );

        while (iterator.hasNext()) {
            entry = iterator.next();

            paramsString.append(
                    "&" +
                    entry.getKey() +
                    "=" +
                    ((entry.getValue() != null) ? entry.getValue() : "")
            );
        }

        return paramsString.toString();
    }

    /**
     * When the url already has a '?', the query is joined with '&' unless the url already ends in
     * one, e.g. "x?a=1" plus {b=2} gives "x?a=1&b=2".
     */
    private String appendQuery(final String url, final Map params) {
        String result = url;

        final String query = buildQuery(params);

        if (!query.isEmpty()) {
            if (!url.contains("?")) {
                result += "?";
                result += query;
            } else {
                if (!result.endsWith("&")) {
                    result += "&";
                }

                result += query;
            }
        }

        return result;
    }

    private String readBody(InputStream body) throws IOException {
        // Always decodes as UTF-8 and reads 8K chars at a time until end of stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
        char[] arr = new char[8 * 1024];
        StringBuilder buffer = new StringBuilder();
        int numCharsRead;
        while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1) {
            buffer.append(arr, 0, numCharsRead);
        }
        return buffer.toString();
    }

    public HttpResponse execute() throws IOException {
        InputStream is = null;
        String body = null;
        int code;
        HttpsURLConnection conn = null;

        try {
            final String fullUrl = appendQuery(url, params);

            Logger.getInstance().log("GET Request URL: " + fullUrl);

            URL url = new URL(fullUrl);

            // Only https URLs fit this cast; any other scheme throws, and the catch below rethrows
            // it.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("GET");

            // Add headers
            for (final Iterator entries = headers.entrySet().iterator(); entries.hasNext();) {
                Map.Entry entry = (Map.Entry) entries.next();

                conn.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }

            // Open connection
            conn.connect();
            // For 4xx and 5xx statuses, getInputStream throws IOException, so error responses come
            // out as exceptions rather than an HttpResponse.
            code = conn.getResponseCode();

            is = conn.getInputStream();

            if (is != null) {
                body = readBody(is);
            }

        } catch (Throwable t) {
            // Cleans up on any failure before rethrowing, so no connection stays open.
            if (is != null) {
                is.close();
            }

            if (conn != null) {
                conn.disconnect();
            }

            throw t;
        }

        if (is != null) {
            is.close();
        }

        conn.disconnect();

        return new HttpResponse(code, body);
    }

    /**
     * A repeated key replaces the earlier value. Returns this so calls can be chained.
     */
    public HttpGetRequest addHeader(final String key, final String value) {
        headers.put(key, value);

        return this;
    }

}
