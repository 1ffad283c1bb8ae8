/*
 * Sends one POST request and hands the outcome to a callback on the same thread. post opens the
 * connection, sets the timeouts, headers and body, then reads the status, headers and body into a
 * Response. Any status the server returns, 4xx and 5xx included, reaches onSuccess. Only an
 * IOException reaches onFailure, with an empty Response. The call blocks until the answer is read
 * or a timeout fires.
 */
package br.com.calretec.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Posts a body over HttpURLConnection and waits for the answer. Any HTTP answer goes to
 * onSuccess, whatever its status; onFailure means no answer, with status NO_RESPONSE.
 */
public class RequestClient {
    /**
     * Status handed to onFailure when no HTTP answer was read; no real HTTP status is 0.
     */
    public static final int NO_RESPONSE = 0;

    /**
     * Used both for connecting and for each read, so a silent server ends in onFailure after about
     * 15 seconds in either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    public void post(String url, Map<String, String> headers, byte[] body, Callback callback) {
        Response response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // For statuses of 400 and up, getInputStream throws, so the body comes from the error
            // stream instead. That stream may be null, and readAll reads null as an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // Header names are case-insensitive in HTTP.
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null key. It is skipped because the
                // case-insensitive comparator cannot compare null keys.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            response = new Response(code, responseHeaders, readAll(in));
            connection.disconnect();
        } catch (IOException e) {
            // Headers and body are empty rather than null, so failure handlers can read them
            // without checks.
            callback.onFailure(new Response(NO_RESPONSE, new TreeMap<>(), new byte[0]));
            return;
        }
        // Called outside the try, so an exception thrown by onSuccess is not caught and turned
        // into onFailure.
        callback.onSuccess(response);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }

    public interface Callback {
        void onSuccess(Response response);

        void onFailure(Response response);
    }

    public static class Response {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final byte[] body;

        public Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public byte[] getBody() {
            return body;
        }
    }
}
