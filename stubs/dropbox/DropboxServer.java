/*
 * Stand-in for the Dropbox API v2, which cannot be had: a small HTTP server on loopback keeping one
 * account's files in memory. It answers files/list_folder, files/download, files/upload and
 * auth/token/revoke for the access tokens it has issued, and issues them through authorize(), a
 * plain stand-in for the OAuth consent page. The SDK reaches it through the HttpRequestor that
 * requestor() returns, which sends the SDK's api.dropboxapi.com and content.dropboxapi.com
 * requests here (the SDK itself only speaks https, to Dropbox's own certificates).
 */
package dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer {
    /** A stored file: its path as given, its bytes and its revision. */
    static final class Entry {
        final String path;
        final byte[] data;
        final String rev;
        final Date modified = new Date();

        Entry(String path, byte[] data, String rev) {
            this.path = path;
            this.data = data;
            this.rev = rev;
        }
    }

    public final HttpServer server;
    public final int port;
    private final Map<String, Entry> files = new TreeMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private int revisions;

    public DropboxServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/2/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends every request the SDK makes to this server instead of Dropbox's hosts. */
    public HttpRequestor requestor() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        return new OkHttp3Requestor(client);
    }

    /**
     * The user's consent on the authorize page the SDK opens (https://www.dropbox.com/1/connect?...):
     * issues an access token and returns the redirect back to the app, with the SDK's state.
     */
    public String authorize(String connectUrl) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : URI.create(connectUrl).getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return "db-" + query.get("k") + "://1/connect?oauth_token=oauth2%3A&oauth_token_secret=" + issueToken()
                + "&uid=1&state=" + query.get("state");
    }

    /** A new access token to the account, as a finished sign-in gives. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public synchronized void put(String path, String text) {
        files.put(path.toLowerCase(), new Entry(path, text.getBytes(StandardCharsets.UTF_8), String.format("%09x", ++revisions)));
    }

    /** The text of the file at path, or null when there is none. */
    public synchronized String get(String path) {
        Entry e = files.get(path.toLowerCase());
        return e == null ? null : new String(e.data, StandardCharsets.UTF_8);
    }

    /** The paths of the files in the folder, as stored. */
    public synchronized List<String> list(String folder) {
        List<String> names = new ArrayList<>();
        for (Entry e : files.values()) if (parent(e.path).equalsIgnoreCase(norm(folder))) names.add(e.path);
        return names;
    }

    public boolean isValid(String token) {
        return tokens.contains(token);
    }

    static String norm(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            byte[] body = read(exchange.getRequestBody());
            String endpoint = exchange.getRequestURI().getPath();
            if (!tokens.contains(token)) {
                error(exchange, 401, "invalid_access_token", null);
            } else if (endpoint.equals("/2/auth/token/revoke")) {
                tokens.remove(token);
                send(exchange, 200, "null".getBytes(StandardCharsets.UTF_8), null);
            } else if (endpoint.equals("/2/files/list_folder")) {
                listFolder(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path"));
            } else if (endpoint.equals("/2/files/download")) {
                download(exchange, new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path"));
            } else if (endpoint.equals("/2/files/upload")) {
                JSONObject arg = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
                Entry e;
                synchronized (this) {
                    // The upload's mode and autorename arguments are ignored, and a file already
                    // at the same path (in any letter case) is always replaced; Dropbox's default
                    // mode, add, does not overwrite an existing file.
                    e = new Entry(arg.getString("path"), body, String.format("%09x", ++revisions));
                    files.put(e.path.toLowerCase(), e);
                }
                send(exchange, 200, metadata(e).toString().getBytes(StandardCharsets.UTF_8), null);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            // Any failure, such as a body that is not JSON or an argument with no path, gets a
            // bare 500 with no body; Dropbox answers a malformed argument with 400 and an error
            // text instead.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    synchronized void listFolder(HttpExchange exchange, String folder) throws Exception {
        // The recursive flag and the other list_folder options are ignored: only the folder's
        // direct children are listed, each deeper folder appearing once as a folder entry built
        // from the file paths under it.
        String dir = norm(folder).toLowerCase();
        JSONArray entries = new JSONArray();
        Set<String> subfolders = new TreeSet<>();
        for (Map.Entry<String, Entry> f : files.entrySet()) {
            if (!f.getKey().startsWith(dir + "/")) continue;
            String rest = f.getValue().path.substring(dir.length() + 1);
            if (rest.contains("/")) subfolders.add(f.getValue().path.substring(0, dir.length() + 1 + rest.indexOf('/')));
            else entries.put(metadata(f.getValue()));
        }
        for (String sub : subfolders) {
            entries.put(new JSONObject().put(".tag", "folder").put("name", sub.substring(sub.lastIndexOf('/') + 1))
                    .put("id", "id:" + sub.toLowerCase()).put("path_lower", sub.toLowerCase()).put("path_display", sub));
        }
        // Folders exist here only through the files beneath them, so an empty folder and a missing
        // one both give path/not_found, whereas Dropbox returns an empty entry list for an
        // existing empty folder.
        if (entries.length() == 0) {
            error(exchange, 409, "path", "not_found");
            return;
        }
        // has_more is always false, and list_folder/continue is not served (it falls through to
        // 404), so every listing comes back in one page; Dropbox splits long listings across
        // pages.
        JSONObject result = new JSONObject().put("entries", entries).put("cursor", "c" + revisions).put("has_more", false);
        send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    void download(HttpExchange exchange, String path) throws Exception {
        Entry e;
        synchronized (this) {
            // Only plain paths are looked up; the id: and rev: path forms that Dropbox accepts
            // find nothing here and give path/not_found.
            e = files.get(path.toLowerCase());
        }
        if (e == null) {
            error(exchange, 409, "path", "not_found");
            return;
        }
        send(exchange, 200, e.data, metadata(e).toString());
    }

    static JSONObject metadata(Entry e) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(e.modified);
        return new JSONObject().put(".tag", "file").put("name", e.path.substring(e.path.lastIndexOf('/') + 1))
                .put("id", "id:" + e.path.toLowerCase()).put("client_modified", time).put("server_modified", time)
                .put("rev", e.rev).put("size", e.data.length)
                .put("path_lower", e.path.toLowerCase()).put("path_display", e.path);
    }

    static void error(HttpExchange exchange, int code, String tag, String detail) throws Exception {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (detail != null) error.put(tag, new JSONObject().put(".tag", detail));
        JSONObject body = new JSONObject().put("error_summary", tag + "/" + (detail != null ? detail + "/" : ""))
                .put("error", error);
        send(exchange, code, body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange exchange, int code, byte[] body, String apiResult) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", apiResult != null ? "application/octet-stream" : "application/json");
        if (apiResult != null) exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
