/*
 * Stand-in server for the two outside services that the app reads and that can't be had here:
 * the Flickr REST API (ViewTemplt, base URL from the system property flickr.url) and the Facebook
 * page posts (MainComics, prefix from the system property facebook.url). JDK classes only.
 *
 *     java stubs/com/privevik/araby/standin/StandInServer.java 8080 stubs/data
 *
 * GET /services/rest/?method=flickr.photosets.getPhotos&photoset_id=ID&format=json answers
 * jsonFlickrApi({...}) with one photo for each image in DATA/flickr/ID/ (url_o points back here),
 * and stat "fail" for an unknown ID. GET /ID/posts/ answers an HTML page with one
 * <img class="scaledImageFitWidth img"> tag for each image in DATA/facebook/ID/. GET
 * /flickr/ID/FILE and /facebook/ID/FILE serve the images themselves.
 */
package com.privevik.araby.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class StandInServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("Run the app with -Dflickr.url=" + url + " -Dfacebook.url=" + url);
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and serves dataDir until server.stop(0). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataDir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.contains("..")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/services/rest")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String id = query.getOrDefault("photoset_id", "");
            File[] images = images(new File(root, "flickr/" + id));
            String json;
            if (!"flickr.photosets.getPhotos".equals(query.get("method")) || images == null) {
                json = "{\"stat\":\"fail\",\"code\":1,\"message\":\"Photoset not found\"}";
            } else {
                StringBuilder photos = new StringBuilder();
                for (File image : images) {
                    if (photos.length() > 0) photos.append(',');
                    photos.append("{\"id\":\"").append(image.getName())
                            .append("\",\"url_o\":\"").append(host).append("flickr/").append(id)
                            .append('/').append(image.getName()).append("\"}");
                }
                json = "{\"photoset\":{\"id\":\"" + id + "\",\"photo\":[" + photos + "],\"total\":"
                        + images.length + "},\"stat\":\"ok\"}";
            }
            send(exchange, 200, "text/javascript", ("jsonFlickrApi(" + json + ")").getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 2 && parts[1].equals("posts")) {
            File[] images = images(new File(root, "facebook/" + parts[0]));
            if (images == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder html = new StringBuilder("<html><body>\n");
            for (File image : images) {
                html.append("<div><img class=\"scaledImageFitWidth img\" src=\"").append(host)
                        .append("facebook/").append(parts[0]).append('/').append(image.getName())
                        .append("\"></div>\n");
            }
            send(exchange, 200, "text/html", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(root, path);
            if (parts.length == 3 && file.isFile()) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The folder's jpg and png files sorted by name, or null when there is no such folder. */
    private static File[] images(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
        if (files != null) Arrays.sort(files);
        return files;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
