/*
 * Stand-in for the spelling service that MainActivity.SpellCheckTask asks (spelljs.php), which cannot
 * be had. It listens on loopback and answers as that host does: a script line that fills the
 * "spellSug" element with one link per suggestion. The suggestions are the words of its own small list
 * that lie closest to the asked word by edit distance (at most two edits), nearest first. The app's URL
 * names the service's host, so the caller points the JVM's HTTP proxy setting (http.proxyHost and
 * http.proxyPort) at this server, which then receives the app's requests unchanged.
 */
package spellserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SpellServer {
    static final String[] WORDS = ("able about above apple apply ample maple paper people place plane plant "
            + "banana band bank bark basket beach bread bring brown cherry church city clean clock cloud cold "
            + "color dance dark dinner doctor dream drink early earth fruit garden grape green happy heart "
            + "house lemon light little mango money morning mother music orange peach pear plum river school "
            + "small smile spring story strong summer table teacher water weather winter word world yellow")
            .split(" ");
    static final int MAX_SUGGESTIONS = 10;

    public final HttpServer server;
    public final int port;

    public SpellServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/spell/spelljs.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String word = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("w=")) {
                word = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8.name());
            }
        }
        StringBuilder links = new StringBuilder();
        for (String suggestion : suggest(word)) {
            links.append("<a href=\"#").append(suggestion).append("\">").append(suggestion).append("</a><br>");
        }
        byte[] body = ("document.getElementById('spellSug').innerHTML = '" + links + "';")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The list's words within two edits of the word (none for a word of the list), nearest first. */
    static List<String> suggest(String word) {
        String w = word.trim().toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (String candidate : WORDS) {
            if (candidate.equals(w)) {
                return new ArrayList<>();
            }
            if (distance(w, candidate) <= 2) {
                found.add(candidate);
            }
        }
        found.sort(Comparator.comparingInt((String c) -> distance(w, c)).thenComparing(c -> c));
        return found.size() > MAX_SUGGESTIONS ? found.subList(0, MAX_SUGGESTIONS) : found;
    }

    /** Levenshtein distance: the fewest insertions, deletions and substitutions from a to b. */
    static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}
