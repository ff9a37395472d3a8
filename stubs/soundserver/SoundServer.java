/*
 * Stand-in for the pronunciation sound server behind the app settings' URL templates
 * (app-config.sound_urls_and_langs and general-sound-url-and-langs), which cannot be had. It
 * listens on loopback and serves GET sounds/<lang>/<word> for the words of its own small list,
 * each as a short WAV tone it makes itself (the pitch follows the word), and 404 for any other.
 */
package soundserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundServer {
    private static final Map<String, List<String>> WORDS = new HashMap<>();

    static {
        WORDS.put("en-US", Arrays.asList("apple", "banana", "hello"));
        WORDS.put("en-GB", Arrays.asList("apple", "hello"));
        WORDS.put("fr", Arrays.asList("pomme", "bonjour"));
    }

    public final HttpServer server;
    /** Ends with "/": a template is baseUrl + "sounds/__LANG__/__WORD__". */
    public final String baseUrl;
    public int requests;

    public SoundServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/sounds/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        requests++;
        String[] parts = exchange.getRequestURI().getPath().split("/");
        List<String> words = parts.length == 4 ? WORDS.get(parts[2]) : null;
        if (words == null || !words.contains(parts[3])) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = wav(220 + Math.abs((parts[2] + parts[3]).hashCode()) % 660);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A fifth of a second of a sine tone: 8 kHz, 16-bit mono PCM. */
    static byte[] wav(int hertz) {
        int samples = 1600;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + samples * 2, 4);
        for (char c : "WAVEfmt ".toCharArray()) out.write(c);
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 16000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        for (char c : "data".toCharArray()) out.write(c);
        le(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            le(out, (int) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000.0)), 2);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
