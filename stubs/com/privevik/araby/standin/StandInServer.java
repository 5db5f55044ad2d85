/*
 * Stand-in server for the two outside services the app reads, so that it can run where neither
 * is reachable:
 *   - the Flickr REST API (ViewTemplt, base URL from the system property flickr.url), and
 *   - the Facebook page posts (MainComics, prefix from the system property facebook.url).
 *
 * JDK classes only. Start it from the project folder with
 *     java stubs/com/privevik/araby/standin/StandInServer.java 8080 stubs/data
 * then run the app with -Dflickr.url=http://127.0.0.1:8080/ -Dfacebook.url=http://127.0.0.1:8080/
 * Tests call StandInServer.start(0, dataDir) and read server.getAddress().getPort().
 *
 * What it answers (DATA is the data folder; only .jpg, .jpeg and .png files count, in sorted
 * name order):
 *   GET /services/rest/?method=flickr.photosets.getPhotos&photoset_id=ID&format=json
 *       200, body jsonFlickrApi({...}) with no trailing newline: one photo for each image in
 *       DATA/flickr/ID/, whose url_o points back at this server. Unknown ID: stat "fail", still
 *       HTTP 200, as the real API does. Other query parameters are ignored.
 *   GET /ID/posts/
 *       200, an HTML page with one <img class="scaledImageFitWidth img" src="..."> tag for each
 *       image in DATA/facebook/ID/ (the app only picks up .jpg ones). Unknown page: 404.
 *   GET /flickr/ID/FILE and /facebook/ID/FILE
 *       the image's bytes (image/jpeg or image/png). Anything else: 404.
 * Links are built from the Host header the request came in on. Paths containing ".." are
 * refused, and nothing outside the data folder is served.
 */
package com.privevik.araby.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java StandInServer.java PORT DATA_FOLDER");
            System.exit(2);
        }
        File dataDir = new File(args[1]);
        if (!dataDir.isDirectory()) {
            System.err.println("not a folder: " + dataDir);
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), dataDir);
        int port = server.getAddress().getPort();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving "
                + dataDir.getAbsolutePath());
        System.out.println("Run the app with -Dflickr.url=http://127.0.0.1:" + port
                + "/ -Dfacebook.url=http://127.0.0.1:" + port + "/");
    }

    /**
     * Binds 127.0.0.1:port (0 picks any free port) and starts serving dataDir. The caller stops
     * it with server.stop(0). Worker threads are daemons, so they never keep a JVM alive.
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        final File root = dataDir.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain; charset=utf-8",
                            ("error: " + e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the client went away
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
            return;
        }
        String path = exchange.getRequestURI().getPath(); // already percent-decoded
        if (path == null || path.contains("..") || path.contains("\\")) {
            notFound(exchange);
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) parts.add(p);
        }
        String host = hostOf(exchange);

        if (parts.size() == 2 && parts.get(0).equals("services") && parts.get(1).equals("rest")) {
            flickr(exchange, root, host);
        } else if (parts.size() == 3
                && (parts.get(0).equals("flickr") || parts.get(0).equals("facebook"))) {
            image(exchange, root, parts.get(0), parts.get(1), parts.get(2));
        } else if (parts.size() == 2 && parts.get(1).equals("posts")) {
            posts(exchange, root, host, parts.get(0));
        } else {
            notFound(exchange);
        }
    }

    /** GET /services/rest/?method=flickr.photosets.getPhotos&photoset_id=ID&format=json */
    private static void flickr(HttpExchange exchange, File root, String host) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = query.getOrDefault("method", "");
        String id = query.getOrDefault("photoset_id", "");
        String json;
        if (!method.equals("flickr.photosets.getPhotos")) {
            json = "{\"stat\":\"fail\",\"code\":112,\"message\":"
                    + quote("Method \"" + method + "\" not found") + "}";
        } else {
            File folder = folder(root, "flickr", id);
            if (folder == null) {
                json = "{\"stat\":\"fail\",\"code\":1,\"message\":\"Photoset not found\"}";
            } else {
                List<File> images = images(folder);
                StringBuilder sb = new StringBuilder();
                sb.append("{\"photoset\":{\"id\":").append(quote(id))
                        .append(",\"primary\":")
                        .append(quote(images.isEmpty() ? "" : baseName(images.get(0).getName())))
                        .append(",\"photo\":[");
                for (int i = 0; i < images.size(); i++) {
                    String name = images.get(i).getName();
                    if (i > 0) sb.append(',');
                    sb.append("{\"id\":").append(quote(baseName(name)))
                            .append(",\"title\":").append(quote(baseName(name)))
                            .append(",\"isprimary\":\"").append(i == 0 ? 1 : 0).append('"')
                            .append(",\"url_o\":")
                            .append(quote(link(host, "flickr", id, name)))
                            .append(",\"url_sq\":")
                            .append(quote(link(host, "flickr", id, name)))
                            .append('}');
                }
                sb.append("],\"page\":1,\"per_page\":500,\"perpage\":500,\"pages\":1,\"title\":")
                        .append(quote(id))
                        .append(",\"total\":").append(images.size())
                        .append("},\"stat\":\"ok\"}");
                json = sb.toString();
            }
        }
        // No trailing newline: the app drops the first 14 characters and the last one.
        send(exchange, 200, "text/javascript; charset=utf-8", bytes("jsonFlickrApi(" + json + ")"));
    }

    /** GET /ID/posts/ */
    private static void posts(HttpExchange exchange, File root, String host, String id)
            throws IOException {
        File folder = folder(root, "facebook", id);
        if (folder == null) {
            notFound(exchange);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>")
                .append(escapeHtml(id)).append(" posts</title></head>\n<body>\n");
        for (File f : images(folder)) {
            sb.append("<div class=\"post\"><img class=\"scaledImageFitWidth img\" src=\"")
                    .append(escapeHtml(link(host, "facebook", id, f.getName())))
                    .append("\"></div>\n");
        }
        sb.append("</body>\n</html>\n");
        send(exchange, 200, "text/html; charset=utf-8", bytes(sb.toString()));
    }

    /** GET /flickr/ID/FILE and /facebook/ID/FILE */
    private static void image(HttpExchange exchange, File root, String service, String id,
                              String name) throws IOException {
        File folder = folder(root, service, id);
        String type = contentType(name);
        if (folder == null || type == null || !safeName(name)) {
            notFound(exchange);
            return;
        }
        File file = new File(folder, name).getCanonicalFile();
        if (!file.isFile() || !folder.equals(file.getParentFile())) {
            notFound(exchange);
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** DATA/service/id as a canonical folder inside root, or null when it is not there. */
    private static File folder(File root, String service, String id) throws IOException {
        if (!safeName(id)) return null;
        File f = new File(new File(root, service), id).getCanonicalFile();
        File parent = new File(root, service).getCanonicalFile();
        if (!f.isDirectory() || !parent.equals(f.getParentFile())) return null;
        return f;
    }

    private static boolean safeName(String s) {
        return s != null && !s.isEmpty() && !s.equals(".") && !s.contains("..")
                && s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf('\0') < 0;
    }

    /** Image files of the folder (jpg, jpeg, png), sorted by name. */
    private static List<File> images(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && contentType(f.getName()) != null);
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return Arrays.asList(files);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return null;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** http://HOST/service/id/name, with id and name percent-encoded as path segments. */
    private static String link(String host, String service, String id, String name) {
        return "http://" + host + "/" + service + "/" + encodeSegment(id) + "/" + encodeSegment(name);
    }

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty() || !host.matches("[A-Za-z0-9.\\-:\\[\\]]+")) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return host;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // keep the raw text of a malformed escape
            }
            map.putIfAbsent(key, value);
        }
        return map;
    }

    private static String encodeSegment(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /** A JSON string literal, quotes included. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
