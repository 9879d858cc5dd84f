// Stand-in for a website that signs people in with Lilac: shows a sign-in code, checks the phone's signed answer.
// Start: java stubs/site/SignInSite.java <port> [host the phone uses to reach it, default 127.0.0.1]
package app.lilac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInSite {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] ED25519_SPKI_PREFIX = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    };
    private static final String V2 = "lilac-challenge:v2:";
    private static final String AUTH = "lilac-auth:v1:";

    private final String host;
    private final Map<String, String> pending = new ConcurrentHashMap<>(); // box -> challenge
    private final Map<String, String> signedIn = new ConcurrentHashMap<>(); // box -> public key
    private int port;

    private SignInSite(String host) {
        this.host = host;
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, "127.0.0.1");
    }

    /** [host] is how clients reach this site; it goes into the sign-in codes. The server binds the loopback. */
    public static HttpServer start(int port, String host) throws IOException {
        SignInSite site = new SignInSite(host);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        site.port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try (exchange) {
                site.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, host);
        System.out.println("http://" + host + ":" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (!path.equals("/code") && !path.equals("/login") && !path.equals("/who")) {
            send(ex, 404, "not found");
        } else if (!method.equals(path.equals("/login") ? "POST" : "GET")) {
            send(ex, 405, "method not allowed");
        } else if (path.equals("/code")) {
            String box = random(16);
            String challenge = V2 + host + ":" + port + ":" + random(32);
            pending.put(box, challenge);
            send(ex, 200, "http://" + host + ":" + port + "/login?box=" + box + "&c=" + challenge);
        } else if (path.equals("/who")) {
            String query = ex.getRequestURI().getRawQuery();
            String pub = query != null && query.startsWith("box=") ? signedIn.get(query.substring(4)) : null;
            send(ex, pub == null ? 404 : 200, pub == null ? "nobody signed in" : pub);
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String box = field(body, "box");
            String response = field(body, "response");
            String challenge = box == null ? null : pending.get(box);
            if (box == null || response == null) {
                send(ex, 401, "expected {\"box\":...,\"response\":...}");
            } else if (challenge == null) {
                send(ex, 404, "unknown box");
            } else if (!verifies(challenge, response)) {
                send(ex, 401, "bad signature");
            } else if (!pending.remove(box, challenge)) {
                send(ex, 404, "unknown box");
            } else {
                signedIn.put(box, response.substring(AUTH.length(), response.indexOf('.')));
                send(ex, 200, "signed in");
            }
        }
    }

    /** True when [response] is `lilac-auth:v1:<pub>.<sig>` signing exactly what the app signs for [challenge]. */
    private static boolean verifies(String challenge, String response) {
        int dot = response.indexOf('.');
        if (!response.startsWith(AUTH) || dot < 0) return false;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] pub = b64.decode(response.substring(AUTH.length(), dot));
            byte[] sig = b64.decode(response.substring(dot + 1));
            if (pub.length != 32) return false;
            String body = challenge.substring(V2.length());
            int split = body.lastIndexOf(':');
            String origin = body.substring(0, split).toLowerCase(Locale.ROOT);
            byte[] spki = Arrays.copyOf(ED25519_SPKI_PREFIX, ED25519_SPKI_PREFIX.length + 32);
            System.arraycopy(pub, 0, spki, ED25519_SPKI_PREFIX.length, 32);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki)));
            verifier.update(("lilac-aud:v1:" + origin + "\n").getBytes(StandardCharsets.UTF_8));
            verifier.update(b64.decode(body.substring(split + 1)));
            return verifier.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** The string value of [name] in a flat JSON object (the app sends only URL-safe characters). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
