/*
 * Stand-in for the online services the app looks words up in, which cannot be had: Urban
 * Dictionary's define API (Constants.urbanDictionaryUrl), Wikipedia's query API with intro
 * extracts (Constants.wikipediaUrl, one path per language edition) and the Google translate
 * endpoint (Constants.googleTranslateUrl). It listens on loopback and answers from its own small
 * data: a few slang entries, a few articles, and a word table that it translates word by word.
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WebServices {
    /** term, definition, example */
    static final String[][] SLANG = {
            {"yeet", "To throw something with great force.", "He yeeted the can into the bin."},
            {"yeet", "A shout of excitement.", "Yeet! We won."},
            {"salty", "Bitter or upset about something small.", "She is still salty about the score."},
    };
    /** language edition, title, extract */
    static final String[][] ARTICLES = {
            {"en", "Cat", "The cat is a small domesticated carnivorous mammal."},
            {"en", "Water", "Water is an inorganic compound with the chemical formula H2O."},
            {"fr", "Chat", "Le chat est un petit mammifère carnivore domestique."},
    };
    /** One word in each language of the table's first row. */
    static final String[][] WORDS = {
            {"en", "fa", "fr"},
            {"hello", "سلام", "bonjour"},
            {"good", "خوب", "bon"},
            {"morning", "صبح", "matin"},
            {"cat", "گربه", "chat"},
            {"book", "کتاب", "livre"},
            {"read", "بخوان", "lis"},
            {"water", "آب", "eau"},
            {"red", "قرمز", "rouge"},
    };

    public final HttpServer server;
    public final String baseUrl;
    /** While set, the services are down for maintenance: every request gets 503. */
    public volatile boolean unavailable;

    public WebServices() throws IOException {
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
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = null;
        try {
            if (unavailable) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            if (path.equals("/v0/define")) {
                body = define(query.get("term"));
            } else if (path.endsWith("/w/api.php")) {
                body = article(path.substring(1, path.indexOf('/', 1)), query.get("titles"));
            } else if (path.equals("/translate_a/t")) {
                body = translate(query.get("q"), query.get("sl"), query.get("tl"));
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String define(String term) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] entry : SLANG) {
            if (entry[0].equalsIgnoreCase(term)) {
                list.put(new JSONObject().put("word", entry[0]).put("definition", entry[1]).put("example", entry[2]));
            }
        }
        return new JSONObject().put("list", list).toString();
    }

    /** A missing article comes back as page -1 without an extract, as the real API does. */
    static String article(String lang, String title) throws Exception {
        JSONObject page = new JSONObject().put("ns", 0).put("title", title).put("missing", "");
        String id = "-1";
        for (int i = 0; i < ARTICLES.length; i++) {
            if (ARTICLES[i][0].equals(lang) && ARTICLES[i][1].equalsIgnoreCase(title)) {
                id = String.valueOf(1000 + i);
                page = new JSONObject().put("pageid", 1000 + i).put("ns", 0).put("title", ARTICLES[i][1])
                        .put("extract", ARTICLES[i][2]);
            }
        }
        return new JSONObject().put("query", new JSONObject().put("pages", new JSONObject().put(id, page))).toString();
    }

    /** Word by word; a word the table lacks stays as it is. "auto" takes the language the first word is in. */
    static String translate(String text, String from, String to) throws Exception {
        int target = Arrays.asList(WORDS[0]).indexOf(to);
        int source = Arrays.asList(WORDS[0]).indexOf(from);
        StringBuilder out = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String found = word;
            for (int row = 1; row < WORDS.length; row++) {
                for (int lang = 0; lang < WORDS[0].length; lang++) {
                    if ((lang == source || source < 0) && WORDS[row][lang].equalsIgnoreCase(word)) {
                        source = lang;
                        found = target < 0 ? word : WORDS[row][target];
                    }
                }
            }
            out.append(out.length() > 0 ? " " : "").append(found);
        }
        JSONObject sentence = new JSONObject().put("trans", out.toString()).put("orig", text);
        return new JSONObject().put("sentences", new JSONArray().put(sentence))
                .put("src", source < 0 ? from : WORDS[0][source]).toString();
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
