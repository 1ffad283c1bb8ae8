/*
 * StubServer: a small stand-in for the SDK's backend, which is not available.
 * It is started with its own data file (see data.json next to this file),
 * answers the SDK's endpoints (/heartbeat, /event, /crash, /verify) on
 * 127.0.0.1, and records every request it receives, in order, so tests can
 * inspect them via recorded().
 *
 * Run standalone: java server.StubServer <dataFile> <port>
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Set<String> clients = new HashSet<>();
    private final Set<String> trusted = new HashSet<>();
    private final JsonObject session;
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final HttpServer http;
    private ExecutorService executor;

    /** Reads the data file and binds to 127.0.0.1:port (0 = any free port). */
    public StubServer(Path dataFile, int port) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("clients")) clients.add(e.getAsString());
        for (JsonElement e : data.getAsJsonArray("trusted")) trusted.add(e.getAsString());
        session = data.getAsJsonObject("session");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public synchronized void start() {
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The port actually bound (useful when started with port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Thread-safe copy of what was received, in order. */
    public List<Map<String, Object>> recorded() {
        synchronized (records) {
            List<Map<String, Object>> copy = new ArrayList<>();
            for (Map<String, Object> r : records) copy.add(new LinkedHashMap<>(r));
            return copy;
        }
    }

    // ---- request handling ----

    /** What to send back; the record is stored before the response is written. */
    private static final class Reply {
        int status;
        byte[] body = new byte[0];
        String contentType;
        Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, Object> record = new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex, path, body);
        } catch (Exception e) {
            reply = new Reply();
            reply.status = 500;
            reply.record.put("error", String.valueOf(e));
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("path", path);
        rec.put("status", reply.status);
        rec.putAll(reply.record);
        synchronized (records) {
            records.add(rec);
        }
        try {
            if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, byte[] body) throws Exception {
        Reply r = new Reply();
        if (!"POST".equals(ex.getRequestMethod())
                || !List.of("/heartbeat", "/event", "/crash", "/verify").contains(path)) {
            r.status = 404;
            return r;
        }
        if (path.equals("/verify")) return verify(ex, body, r);

        String clientId = ex.getRequestHeaders().getFirst("X-Client-Id");
        String syncId = ex.getRequestHeaders().getFirst("X-Sync-Id");
        r.record.put("clientId", clientId);
        if (clientId == null || !clients.contains(clientId)) {
            r.status = 403;
            return r;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        r.status = 200;
        switch (path) {
            case "/heartbeat":
                r.record.put("syncId", syncId);
                r.record.put("body", text);
                r.body = sessionFor(ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
                r.contentType = "application/json";
                break;
            case "/event":
                r.record.put("syncId", syncId);
                r.record.put("body", text);
                break;
            default: // /crash
                r.record.put("report", GSON.fromJson(text, Map.class));
                break;
        }
        return r;
    }

    /** The session JSON for one heartbeat: call.url added, html bodies encrypted and signed. */
    private String sessionFor(String host) throws Exception {
        JsonObject s = session.deepCopy();
        s.getAsJsonObject("call").addProperty("url", "http://" + host + "/verify");
        String contentKey = s.get("contentKey").getAsString();
        JsonObject html = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("html").entrySet()) {
            String d = b64(midEncrypt(e.getValue().getAsString(), contentKey));
            JsonObject item = new JsonObject();
            item.addProperty("d", d);
            item.addProperty("s", b64(hmac(contentKey, d.getBytes(StandardCharsets.UTF_8))));
            html.add(e.getKey(), item);
        }
        s.add("html", html);
        return GSON.toJson(s);
    }

    private Reply verify(HttpExchange ex, byte[] body, Reply r) throws Exception {
        String headerKey = session.getAsJsonObject("keys").get("s204").getAsString();
        String ck = session.getAsJsonObject("call").get("ck").getAsString();
        r.record.put("token", ex.getRequestHeaders().getFirst("s133"));
        if (!headerKey.equals(ex.getRequestHeaders().getFirst("s203"))) {
            r.status = 403;
            return r;
        }
        JsonObject req;
        long expiry;
        String caller;
        byte[] nonce;
        try {
            String text = new String(body, StandardCharsets.US_ASCII).trim();
            req = JsonParser.parseString(midDecrypt(Base64.getDecoder().decode(text), ck)).getAsJsonObject();
            expiry = req.get("x").getAsLong();
            caller = req.get("c").getAsString();
            nonce = Base64.getDecoder().decode(req.get("n").getAsString());
            if (nonce.length != 16) throw new IllegalArgumentException("nonce must be 16 bytes");
        } catch (Exception e) {
            r.status = 400;
            r.record.put("error", String.valueOf(e));
            return r;
        }
        r.record.put("request", GSON.fromJson(req, Map.class));
        if (expiry < System.currentTimeMillis()) {
            r.status = 403;
            r.record.put("error", "expired");
            return r;
        }
        boolean answer = trusted.contains(caller);
        JsonObject ans = new JsonObject();
        ans.addProperty("1", answer);

        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(nonce, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(GSON.toJson(ans).getBytes(StandardCharsets.UTF_8));
        byte[] ivCt = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, ivCt, 0, iv.length);
        System.arraycopy(ct, 0, ivCt, iv.length, ct.length);

        r.status = 200;
        r.body = b64(ivCt).getBytes(StandardCharsets.US_ASCII);
        r.contentType = "text/plain";
        r.headers.put("X-Signature", b64(hmac(ck, sha256(ivCt))));
        r.record.put("answer", answer);
        return r;
    }

    // ---- crypto helpers (public so tests can build and check payloads) ----

    /** AES/ECB/PKCS5Padding with key = SHA-256(key as UTF-8). */
    public static byte[] midEncrypt(String plain, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String midDecrypt(byte[] data, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return new String(c.doFinal(data), StandardCharsets.UTF_8);
    }

    public static byte[] hmac(String key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    public static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java server.StubServer <dataFile> <port>");
            System.exit(2);
        }
        StubServer server = new StubServer(Path.of(args[0]), Integer.parseInt(args[1]));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port());
    }
}
