/*
 * Stand-in for the web image search behind ImageSearchLoader.searchBaseUrl and for the image hosts its
 * results point at, which cannot be had. It listens on loopback and serves from its own small catalogue
 * of pictures: /search?q=<words>&tbm=isch answers a results page with an <img> for every picture whose
 * name holds each word of the query, and /images/<name>.png is that picture, a small solid-colour PNG.
 */
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageSearchServer {
    /** Picture name (its words are what a search matches) and colour. */
    static final Map<String, Integer> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("banana-bunch", 0xF2D330);
        CATALOGUE.put("banana-split", 0xF7E9A0);
        CATALOGUE.put("red-apple", 0xD9534F);
        CATALOGUE.put("green-apple", 0x5CB85C);
        CATALOGUE.put("orange-fruit", 0xF0AD4E);
    }

    public final HttpServer server;
    public final String baseUrl;

    public ImageSearchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/search")) {
                send(exchange, "text/html; charset=utf-8", resultsPage(query(exchange, "q")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.endsWith(".png")
                    && CATALOGUE.containsKey(path.substring(8, path.length() - 4))) {
                send(exchange, "image/png", picture(path.substring(8, path.length() - 4)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The names of the pictures that match every word of the query, in catalogue order. */
    public List<String> search(String query) {
        List<String> words = Arrays.asList(query.trim().toLowerCase().split("\\s+"));
        List<String> found = new ArrayList<>();
        for (String name : CATALOGUE.keySet()) {
            if (Arrays.asList(name.split("-")).containsAll(words)) {
                found.add(name);
            }
        }
        return found;
    }

    String resultsPage(String query) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>")
                .append(query.replace("<", "&lt;")).append(" - Images</title></head><body>");
        for (String name : search(query)) {
            page.append("<div><img src=\"").append(baseUrl).append("/images/").append(name)
                    .append(".png\" alt=\"").append(name).append("\"></div>");
        }
        return page.append("</body></html>").toString();
    }

    public byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(CATALOGUE.get(name)));
        g.fillRect(0, 0, 48, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
