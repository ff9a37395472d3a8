/*
 * Stand-in for the server that ML Kit downloads its translation models from, which cannot be had.
 * It listens on loopback and serves GET models/<language code> for the languages of its own small
 * word table: a model is that language's column beside the English one, a line "english<TAB>word"
 * per row (English itself gets the English column twice). Any other language gets 404.
 */
package modelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ModelServer {
    private static final List<String> LANGUAGES = Arrays.asList("en", "fa", "fr", "de", "es");
    private static final String[][] WORDS = {
            {"apple", "سیب", "pomme", "Apfel", "manzana"},
            {"book", "کتاب", "livre", "Buch", "libro"},
            {"good", "خوب", "bon", "gut", "bueno"},
            {"house", "خانه", "maison", "Haus", "casa"},
            {"water", "آب", "eau", "Wasser", "agua"},
    };

    public final HttpServer server;
    /** Ends with "/": a model's address is baseUrl + its language code. */
    public final String baseUrl;

    public ModelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/models/";
        server.createContext("/models/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        int column = LANGUAGES.indexOf(exchange.getRequestURI().getPath().substring("/models/".length()));
        if (column < 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder table = new StringBuilder();
        for (String[] row : WORDS) {
            table.append(row[0]).append('\t').append(row[column]).append('\n');
        }
        byte[] body = table.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/tab-separated-values; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
