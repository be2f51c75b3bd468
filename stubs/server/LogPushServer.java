package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the LogPush server, which can't be had here. It keeps in memory each registered device with its
 * environment, tags, opens and features, and prints one line a request with what it now holds for that device.
 * Run: java stubs/server/LogPushServer.java PORT APP_ID SECRET_KEY
 */
public class LogPushServer {
    public static class Device {
        public String environment;
        public final Map<String, String> tags = new TreeMap<>();
        public final List<String> opens = new ArrayList<>();
        public Boolean notification;

        @Override
        public String toString() {
            return environment + " tags=" + tags + " opens=" + opens + " notification=" + notification;
        }
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final String applicationId;
    private final String secretKey;
    public final HttpServer http;

    public static void main(String[] args) throws IOException {
        new LogPushServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("LogPush server listening on port " + args[0]);
    }

    public LogPushServer(int port, String applicationId, String secretKey) throws IOException {
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String answer = "wrong application id or secret key";
        int code = 401;
        try {
            Map<?, ?> request = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).read();
            if (applicationId.equals(request.get("application_id")) && secretKey.equals(request.get("secret_key"))) {
                answer = handle(path, request);
                code = 200;
            }
        } catch (RuntimeException e) {
            answer = e.toString();
            code = 400;
        }
        System.out.println("[server] " + path + " " + code + " " + answer);
        exchange.sendResponseHeaders(code, 2);
        exchange.getResponseBody().write("{}".getBytes(UTF_8));
        exchange.close();
    }

    private synchronized String handle(String path, Map<?, ?> request) {
        String token = field(request, "token");
        Device device = devices.get(token);
        if (path.equals("devices")) {
            field(request, "os");
            device = devices.computeIfAbsent(token, t -> new Device());
            device.environment = field(request, "environment");
        } else if (device == null) {
            throw new IllegalArgumentException("token not registered: " + token);
        } else if (path.equals("tags")) {
            for (Object item : (List<?>) need(request, "tags")) {
                Map<?, ?> tag = (Map<?, ?>) item;
                String key = field(tag, "key");
                switch (field(tag, "type")) {
                    case "string" -> device.tags.put(key, field(tag, "value"));
                    case "date" -> device.tags.put(key, Instant.parse(field(tag, "value")).toString());
                    case "delete" -> device.tags.remove(key);
                    default -> throw new IllegalArgumentException("tag type");
                }
            }
        } else if (path.equals("opens")) {
            device.opens.add(field(request, "push_token"));
        } else if (path.equals("features")) {
            device.notification = (Boolean) need(request, "notification");
        } else {
            throw new IllegalArgumentException("unknown path");
        }
        return token + " " + device;
    }

    private static Object need(Map<?, ?> map, String name) {
        return Objects.requireNonNull(map.get(name), "missing " + name);
    }

    private static String field(Map<?, ?> map, String name) {
        return (String) need(map, name);
    }

    /** Just enough JSON for the requests: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        /**
         * Text after the first complete value is never read, unlike a strict JSON parser, which
         * rejects it.
         */
        Object read() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<Object, Object> map = new LinkedHashMap<>();
                char end = c == '{' ? '}' : ']';
                if (next() != end) {
                    at--;
                    do {
                        Object key = c == '[' ? map.size() : read();
                        if (c == '{' && next() != ':') {
                            throw new IllegalArgumentException("JSON at " + at);
                        }
                        map.put(key, read());
                    } while (next() == ',');
                    if (text.charAt(at - 1) != end) {
                        throw new IllegalArgumentException("JSON at " + at);
                    }
                }
                return c == '{' ? map : new ArrayList<>(map.values());
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                while ((c = text.charAt(at++)) != '"') {
                    // An escape letter outside bfnrtu is kept as the letter itself, so \x gives x
                    // where standard JSON rejects it.
                    int escape = c == '\\' ? "bfnrtu".indexOf(c = text.charAt(at++)) : -1;
                    string.append(escape == 5 ? (char) Integer.parseInt(text.substring(at, at += 4), 16)
                            : escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c);
                }
                return string.toString();
            }
            int start = --at;
            while (at < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            // Any other bare word goes to Double.valueOf, which also accepts forms JSON forbids,
            // such as NaN or Infinity. Every number comes back as a Double.
            return word.equals("null") ? null : word.matches("true|false") ? (Object) Boolean.valueOf(word) : Double.valueOf(word);
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at++);
        }
    }
}
