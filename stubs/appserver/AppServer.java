/*
 * Stand-in for the app's JSON API behind Constants.apiBaseUrl (AppSettings.buildUrl), which cannot
 * be had. It listens on loopback and serves, from its own few dictionaries: the app config, the
 * languages with offline dictionaries and the dictionaries of one language (hdonly=true: the HD
 * ones), the dictionary packs of a language, each dictionary and pack as a zip of StarDict files
 * made in memory, the languages with web dictionaries, their web dictionaries, and the pages of
 * those web dictionaries (web/<id>?q=word).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
    /** Each download: id, title, "hd" or "", then its dictionaries as id|source-target|word=meaning;... */
    static final String[][] DOWNLOADS = {
            {"enfa", "English-Persian", "", "enfa|en-fa|book=کتاب;cat=گربه;hello=سلام;water=آب",
                    "faen|fa-en|آب=water;سلام=hello;کتاب=book;گربه=cat"},
            {"enfa_hd", "English-Persian HD", "hd",
                    "enfa_hd|en-fa|book=کتاب؛ نوشته‌ای چاپی با برگ‌های به هم دوخته;cat=گربه؛ جانوری کوچک و خانگی"},
            {"enfr", "English-French", "", "enfr|en-fr|book=livre;cat=chat;hello=bonjour;water=eau",
                    "fren|fr-en|bonjour=hello;chat=cat;eau=water;livre=book"},
    };

    public final HttpServer server;
    public final String baseUrl;
    /** Set, a zip is sent cut short after half its bytes, as a broken transfer leaves it. */
    public boolean cutZips;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/dictboxapp/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    void respond(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/dictboxapp/".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String lang = query.get("lang");
        byte[] body = null;
        String type = "application/json";
        if (path.startsWith("appconfig")) {
            body = new JSONObject().put("and-admob-banner", "appserver-banner")
                    .put("online-dicts", webDicts(query.get("applang"))).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("langs_have_offline_dicts.json") || path.equals("langs_have_dicts.json")) {
            body = languages().toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("offline_dicts.json")) {
            JSONArray list = new JSONArray();
            for (String[] download : downloadsOf(lang, "true".equals(query.get("hdonly")), true)) {
                JSONArray ids = new JSONArray();
                for (String[] dict : dictionaries(download)) {
                    ids.put(dict[0]);
                }
                list.put(new JSONObject().put("id", download[0]).put("title", download[1])
                        .put("download-url", baseUrl + "/dictboxapp/zips/" + download[0] + ".zip").put("dict-ids", ids));
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("dict_packs.json")) {
            JSONArray packs = new JSONArray();
            if (!downloadsOf(lang, false, false).isEmpty()) {
                packs.put(new JSONObject().put("title", name(lang, Locale.ENGLISH) + " dictionaries")
                        .put("url", baseUrl + "/dictboxapp/packs/" + lang + ".zip"));
            }
            body = new JSONObject().put("packs", packs).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("online_dicts.json")) {
            body = webDicts(lang).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("zips/") || path.startsWith("packs/")) {
            String name = path.substring(path.indexOf('/') + 1).replace(".zip", "");
            List<String[]> dicts = new ArrayList<>();
            for (String[] download : path.startsWith("packs/") ? downloadsOf(name, false, false) : Arrays.asList(DOWNLOADS)) {
                if (path.startsWith("packs/") || download[0].equals(name)) {
                    dicts.addAll(dictionaries(download));
                }
            }
            body = dicts.isEmpty() ? null : zip(dicts);
            if (body != null && cutZips) body = Arrays.copyOf(body, body.length / 2);
            type = "application/zip";
        } else if (path.startsWith("web/")) {
            String word = query.get("q");
            String meaning = word == null ? null : words(dictionary(path.substring(4))).get(word);
            body = meaning == null ? null : ("<html><body><h2>" + word + "</h2><p>" + meaning + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String name(String code, Locale in) {
        return new Locale(code).getDisplayLanguage(in);
    }

    /** A download's dictionaries, each as id, source-target and its words. */
    static List<String[]> dictionaries(String[] download) {
        List<String[]> dicts = new ArrayList<>();
        for (int i = 3; i < download.length; i++) {
            dicts.add(download[i].split("\\|"));
        }
        return dicts;
    }

    static String[] dictionary(String id) {
        for (String[] download : DOWNLOADS) {
            for (String[] dict : dictionaries(download)) {
                if (dict[0].equals(id)) {
                    return dict;
                }
            }
        }
        return new String[] {id, "", ""};
    }

    static JSONArray languages() throws Exception {
        TreeSet<String> codes = new TreeSet<>();
        for (String[] download : DOWNLOADS) {
            for (String[] dict : dictionaries(download)) {
                codes.addAll(Arrays.asList(dict[1].split("-")));
            }
        }
        JSONArray list = new JSONArray();
        for (String code : codes) {
            list.put(new JSONObject().put("id", code).put("english-name", name(code, Locale.ENGLISH))
                    .put("native-name", name(code, new Locale(code))));
        }
        return list;
    }

    /** The downloads with a dictionary from or to this language: only the HD ones, or all, or the plain ones. */
    static List<String[]> downloadsOf(String lang, boolean hdOnly, boolean withHd) {
        List<String[]> found = new ArrayList<>();
        for (String[] download : DOWNLOADS) {
            boolean hd = download[2].equals("hd");
            boolean has = false;
            for (String[] dict : dictionaries(download)) {
                has |= Arrays.asList(dict[1].split("-")).contains(lang);
            }
            if (has && (hdOnly ? hd : withHd || !hd)) {
                found.add(download);
            }
        }
        return found;
    }

    /** The plain dictionaries that look up words of this language, as web dictionaries. */
    JSONArray webDicts(String lang) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] download : downloadsOf(lang, false, false)) {
            for (String[] dict : dictionaries(download)) {
                if (dict[1].startsWith(lang + "-")) {
                    list.put(new JSONObject().put("title", title(dict))
                            .put("url", baseUrl + "/dictboxapp/web/" + dict[0] + "?q=__WORD__"));
                }
            }
        }
        return list;
    }

    static String title(String[] dict) {
        String[] langs = dict[1].split("-");
        return name(langs[0], Locale.ENGLISH) + "-" + name(langs[1], Locale.ENGLISH);
    }

    static Map<String, String> words(String[] dict) {
        Map<String, String> words = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String entry : dict[2].split(";")) {
            String[] parts = entry.split("=", 2);
            if (parts.length == 2) {
                words.put(parts[0], parts[1]);
            }
        }
        return words;
    }

    /** Each dictionary as id.ifo, id.idx and id.dict, the words in StarDict's order. */
    static byte[] zip(List<String[]> dicts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] dict : dicts) {
                ByteArrayOutputStream idxBytes = new ByteArrayOutputStream();
                ByteArrayOutputStream meanings = new ByteArrayOutputStream();
                DataOutputStream idx = new DataOutputStream(idxBytes);
                Map<String, String> words = words(dict);
                for (Map.Entry<String, String> word : words.entrySet()) {
                    byte[] meaning = word.getValue().getBytes(StandardCharsets.UTF_8);
                    idx.write(word.getKey().getBytes(StandardCharsets.UTF_8));
                    idx.write(0);
                    idx.writeInt(meanings.size());
                    idx.writeInt(meaning.length);
                    meanings.write(meaning);
                }
                String ifo = "StarDict's dict ifo file\nversion=2.4.2\nbookname=" + title(dict) + "\nwordcount=" + words.size()
                        + "\nidxfilesize=" + idxBytes.size() + "\nsametypesequence=m\nlang=" + dict[1] + "\n";
                put(zip, dict[0] + ".ifo", ifo.getBytes(StandardCharsets.UTF_8));
                put(zip, dict[0] + ".idx", idxBytes.toByteArray());
                put(zip, dict[0] + ".dict", meanings.toByteArray());
            }
        }
        return bytes.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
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
