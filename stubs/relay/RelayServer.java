// Stand-in for the Lilac mailbox relay server: boxes queue sealed blobs until their owner collects and acks them.
// Start: java stubs/relay/RelayServer.java <port>   (port 0 = any free port)
package app.lilac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern IDS = Pattern.compile("\"ids\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    /** One mailbox: its owner's token and the queued blobs by message id, in arrival order. */
    private static final class Box {
        final String token = randomId(32);
        final Map<String, byte[]> messages = new LinkedHashMap<>();
    }

    private final Map<String, Box> boxes = new ConcurrentHashMap<>();

    private RelayServer() {}

    public static HttpServer start(int port) throws IOException {
        RelayServer relay = new RelayServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                relay.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "relay-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        InetSocketAddress a = start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getAddress();
        System.out.println("http://" + a.getAddress().getHostAddress() + ":" + a.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", -1);
        String method = ex.getRequestMethod();
        if (parts.length == 2 && parts[1].equals("box")) {
            if (!method.equals("POST")) {
                send(ex, 405, "method not allowed");
                return;
            }
            String id = randomId(16);
            Box box = new Box();
            boxes.put(id, box);
            send(ex, 201, "{\"box\":\"" + id + "\",\"token\":\"" + box.token + "\"}");
            return;
        }
        Box box = parts.length == 3 && parts[1].equals("box") ? boxes.get(parts[2]) : null;
        if (box == null) {
            send(ex, 404, "not found");
        } else if (method.equals("GET")) {
            collect(ex, box);
        } else if (method.equals("POST")) {
            post(ex, box, ex.getRequestBody().readAllBytes());
        } else {
            send(ex, 405, "method not allowed");
        }
    }

    /** Lists the box's messages without removing them; only an ack removes. */
    private void collect(HttpExchange ex, Box box) throws IOException {
        if (!box.token.equals(queryParam(ex.getRequestURI().getRawQuery(), "token"))) {
            send(ex, 403, "wrong token");
            return;
        }
        StringJoiner list = new StringJoiner(",", "{\"messages\":[", "]}");
        synchronized (box) {
            box.messages.forEach((id, data) -> list.add(
                "{\"id\":\"" + id + "\",\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}"));
        }
        send(ex, 200, list.toString());
    }

    /** A POST is either an ack ({"token":...,"ids":[...]}) or a sealed blob to queue. */
    private void post(HttpExchange ex, Box box, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        Matcher token = TOKEN.matcher(text);
        Matcher ids = IDS.matcher(text);
        boolean ack = text.startsWith("{") && text.endsWith("}") && token.find() && ids.find();
        if (ack && !box.token.equals(token.group(1))) {
            send(ex, 403, "wrong token");
            return;
        }
        synchronized (box) {
            if (ack) {
                for (Matcher id = STRING.matcher(ids.group(1)); id.find(); ) {
                    box.messages.remove(id.group(1));
                }
            } else {
                box.messages.put(randomId(12), body);
            }
        }
        send(ex, 200, "{}");
    }

    private static String queryParam(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
