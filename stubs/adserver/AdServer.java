/*
 * Stand-in for the ad server behind ApiConstants.baseUrl, which cannot be had. It listens on loopback,
 * under the SDK's test path ("testplay"), and serves from its own small catalogue: the ad-network list
 * with the settings and tracker APIs that come with it (AdNetworksV3), one ad per screen as VAST or as
 * the JSON campaign format (GetAd), in-game ad assets, the ads' media files (media/...), the MRAID
 * script creatives call (assets/mraid.js), the feedback form (templates/...), and it records the
 * tracker calls it receives (track/...). Requests must carry the token the SDK derives from the
 * security key.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer {
    public static final String VIDEO_SCREEN = "rewarded_video";
    public static final String INTERSTITIAL_SCREEN = "interstitial";
    public static final String MRAID_SCREEN = "rewarded_mraid";
    public static final String BANNER_SCREEN = "banner";
    public static final String PLAIN_VIDEO_SCREEN = "video";
    /**
     * The MRAID calls a creative makes reach the app as mraid://command?params navigations.
     */
    public static final String MRAID_JS = """
            <script>(function () {
              var listeners = {}, state = 'loading';
              function call(command, params) {
                var query = [];
                for (var key in params || {}) query.push(key + '=' + encodeURIComponent(params[key]));
                window.location.href = 'mraid://' + command + (query.length ? '?' + query.join('&') : '');
              }
              window.mraid = {
                getVersion: function () { return '2.0'; },
                getState: function () { return state; },
                isViewable: function () { return true; },
                addEventListener: function (event, f) { (listeners[event] = listeners[event] || []).push(f); },
                removeEventListener: function (event, f) {
                  listeners[event] = (listeners[event] || []).filter(function (g) { return g !== f; });
                },
                useCustomClose: function () {},
                open: function (url) { call('open', {url: url}); },
                close: function () { state = 'hidden'; call('close'); },
                unload: function () { call('unload'); },
                expand: function () { state = 'expanded'; call('expand'); },
                resize: function (width, height) { state = 'resized'; call('resize', {width: width, height: height}); },
                createCalendarEvent: function (event) { call('createCalendarEvent', {event: JSON.stringify(event)}); },
                playVideo: function (url) { call('playVideo', {url: url}); },
                storePicture: function (url) { call('storePicture', {url: url}); }
              };
              window.addEventListener('load', function () {
                state = 'default';
                (listeners.ready || []).forEach(function (f) { f(); });
              });
            })();</script>
            """;
    public static final String IGA_SCREEN = "in_game";
    public static final String NETWORK_ID = "101";

    public final String appId;
    public final String securityKey;
    public final HttpServer server;
    public final String baseUrl;
    /**
     * Each tracker call received, as "type?query-or-body".
     */
    public final List<String> trackerCalls = new CopyOnWriteArrayList<>();

    public AdServer(String appId, String securityKey) throws IOException {
        this.appId = appId;
        this.securityKey = securityKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/testplay/api/";
        server.createContext("/testplay/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/testplay/api/".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("AdNetworksV3")) {
                send(exchange, "application/json", networks(query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("GetAd")) {
                send(exchange, "application/json", ad(query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("assets/mraid.js")) {
                send(exchange, "text/html", MRAID_JS.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("templates/feedback.html")) {
                send(exchange, "text/html", FEEDBACK_FORM.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("media/")) {
                send(exchange, path.endsWith(".png") ? "image/png" : "video/mp4", media(path.substring(6)));
            } else if (path.startsWith("track/")) {
                String body = read(exchange.getRequestBody());
                String raw = exchange.getRequestURI().getRawQuery();
                trackerCalls.add(path.substring(6) + "?" + (body.isEmpty() ? (raw == null ? "" : raw) : body));
                send(exchange, "application/json", "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The token is the MD5 of udid, timestamp and the app's security key.
     */
    public boolean authorised(Map<String, String> query) throws Exception {
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((query.get("udid") + query.get("timestamp") + securityKey).getBytes(StandardCharsets.UTF_8))));
        return appId.equals(query.get("appId")) && expected.equals(query.get("token"));
    }

    /**
     * An app that takes its full-screen ads from AdMob: its house network serves it no rewarded or
     * other full-screen ad, and AdMob, through the SDK's adapter class, comes next.
     */
    public static final String ADMOB_APP = "admob-app";
    public static final String ADMOB_NETWORK_ID = "102";

    public JSONObject networks(Map<String, String> query) throws Exception {
        if (!authorised(query)) {
            return new JSONObject().put("status", "0").put("message", "Incorrect app-id/security-key");
        }
        String adQuery = "screen=[SDK_SCREEN_ID]&width=[SDK_SCREEN_WIDTH]&height=[SDK_SCREEN_HEIGHT]"
                + "&appId=[SDK_APP_ID]&udid=[SDK_UD_ID]&timestamp=[SDK_TIMESTAMP]&token=[SDK_TOKEN]&iga_type=[SDK_IGA_TYPE]";
        JSONObject house = new JSONObject().put("integration_type", "S2S").put("id", NETWORK_ID)
                .put("custom_data", "{}").put("timeout", "60").put("network_type", 1)
                .put("incent", ADMOB_APP.equals(appId) ? 0 : 1).put("non_incent", ADMOB_APP.equals(appId) ? 0 : 1)
                .put("requestUrl", baseUrl + "GetAd?" + adQuery);
        JSONArray networks = new JSONArray().put(new JSONObject().put(NETWORK_ID, house));
        if (ADMOB_APP.equals(appId)) {
            JSONObject units = new JSONObject()
                    .put("AdMob_Rewarded_Video", new JSONObject().put("network_screen", "admob-unit/rewarded").toString())
                    .put("AdMob_Interstitial", new JSONObject().put("network_screen", "admob-unit/interstitial").toString())
                    .put("AdMob_Banner", new JSONObject().put("network_screen", "admob-unit/banner").toString());
            JSONObject custom = new JSONObject().put("className", "com.tellalin.AdMob.TellalinIntAdMobNetwork")
                    .put("TestDeviceId", "test-device").put("amount", "3").put("screens_mapping_data", units.toString());
            networks.put(new JSONObject().put(ADMOB_NETWORK_ID, new JSONObject().put("integration_type", "SDK")
                    .put("id", ADMOB_NETWORK_ID).put("custom_data", custom.toString()).put("timeout", "60")
                    .put("network_type", 2).put("incent", 1).put("non_incent", 1)));
        }
        JSONObject others = new JSONObject().put("Networks", networks);
        JSONObject trackers = new JSONObject()
                .put("session_tracker", tracker("POST", "session", "appId=[SDK_APP_ID]&stat=[SDK_STAT]"))
                .put("app_install_tracker", tracker("GET", "app_install", "?appId=[SDK_APP_ID]&udid=[SDK_UD_ID]"))
                .put("network_event_tracker", tracker("POST", "network_event", "appId=[SDK_APP_ID]&events=[SDK_NETWORK_EVENT_COUNT]"))
                .put("failed_tracker", tracker("GET", "failed", "?url=[SDK_URL]&offer=[SDK_OFFER_ID]"))
                .put("iga_tracker", tracker("POST", "iga", "appId=[SDK_APP_ID]&data=[SDK_STAT]&minutes=[SDK_SESSION_TIME]"))
                .put("submit_feedback", tracker("POST", "feedback",
                        "appId=[SDK_APP_ID]&offer=[SDK_OFFER_ID]&sex=[SDK_SEX]&age=[SDK_AGE]&reason=[SDK_REASON]&watched=[SDK_WATCH_TIME]"));
        return settings(new JSONObject().put("status", "1").put("message", "")
                .put("others", others.toString()).put("trackers", trackers.toString()));
    }

    /**
     * The settings go with every reply that the SDK reads settings from.
     */
    public JSONObject settings(JSONObject reply) throws Exception {
        return reply.put("max_cached_videos", "2").put("video_cache_ttl", 1)
                .put("skip_confirm_message", "Skip now and lose the reward?")
                .put("incent_message", "Watch ## more seconds for your reward")
                .put("mraid_android_path", baseUrl + "assets/mraid.js")
                .put("http_requests_timeout", 10) // seconds, as the SDK reads it
                .put("feedback_html_path", baseUrl + "templates/feedback.html").put("collect_feedback", 1);
    }

    public JSONObject tracker(String method, String type, String params) throws Exception {
        return new JSONObject().put("type", method).put("url", baseUrl + "track/" + type).put("params", params);
    }

    /**
     * One ad per screen: a rewarded VAST video with an end card, a JSON interstitial with an end
     * card, a rewarded MRAID interstitial, a banner, and a plain VAST video (shown full screen or inline); any other
     * screen has none.
     */
    public JSONObject ad(Map<String, String> query) throws Exception {
        if (!authorised(query)) {
            return new JSONObject().put("status", "0").put("message", "Incorrect app-id/security-key");
        }
        String screen = query.get("screen");
        if (VIDEO_SCREEN.equals(screen)) {
            return new JSONObject().put("status", "1").put("others", new JSONObject().put("ad_format", 0)
                    .put("response_format", 0).put("incent", true).put("adm", vast("vid-1", 15, 5.0, true)));
        }
        if (PLAIN_VIDEO_SCREEN.equals(screen)) {
            return new JSONObject().put("status", "1").put("others", new JSONObject().put("ad_format", 0)
                    .put("response_format", 0).put("incent", false).put("adm", vast("nat-1", 10, 0, false)));
        }
        if (MRAID_SCREEN.equals(screen) || BANNER_SCREEN.equals(screen)) {
            boolean banner = BANNER_SCREEN.equals(screen);
            String id = banner ? "ban-1" : "mraid-1";
            String creative = "<html><body><div id=\"ad\">" + id + "</div>"
                    + "<a href=\"tel:+15550100\">Call</a>"
                    + "<a onclick=\"mraid.open('market://details?id=com.example.game')\">Install</a>"
                    + "<a onclick=\"mraid.createCalendarEvent({description:'Launch',summary:'Game launch',"
                    + "start:'2030-05-01T18:00+00:00',end:'2030-05-01T19:00+00:00'})\">Remind me</a>"
                    + "<a onclick=\"mraid.close()\">Close</a></body></html>";
            JSONObject campaign = new JSONObject().put("campaign_form_type", "interstitial").put("offer_id", id)
                    .put("offer_title", id).put("video_time", "00:00:10").put("interstitial_creative", creative)
                    .put("skip", banner ? "" : "5").put("vc", "2").put("banner_refresh_rate", "30")
                    .put("trackers", new JSONObject().put("adGratify", new JSONArray().put(baseUrl + "track/gratify?offer=" + id)).toString());
            String adm = settings(new JSONObject().put("status", "1").put("others", new JSONArray().put(campaign))).toString();
            return new JSONObject().put("status", "1").put("others", new JSONObject().put("ad_format", banner ? 1 : 3)
                    .put("response_format", 1).put("incent", !banner).put("adm", adm));
        }
        if (INTERSTITIAL_SCREEN.equals(screen)) {
            JSONObject card = new JSONObject().put("id", "endCard").put("url", baseUrl + "media/int-1.png")
                    .put("creativeType", "image").put("duration", "00:00:10");
            JSONObject campaign = new JSONObject().put("campaign_form_type", "interstitial").put("offer_id", "int-1")
                    .put("offer_title", "Interstitial one").put("video_time", "00:00:10")
                    .put("interstitial_creative", "<html><body><a href=\"https://example.com\">Open</a></body></html>")
                    .put("cards", new JSONArray().put(card).toString());
            String adm = settings(new JSONObject().put("status", "1").put("others", new JSONArray().put(campaign))).toString();
            return new JSONObject().put("status", "1").put("others", new JSONObject().put("ad_format", 3)
                    .put("response_format", 1).put("incent", false).put("adm", adm));
        }
        if (IGA_SCREEN.equals(screen) && IGA_TYPES.contains(query.get("iga_type"))) {
            String type = query.get("iga_type");
            String offerId = "iga-" + type.toLowerCase();
            JSONObject campaign = new JSONObject().put("campaign_form_type", "in_game_branding").put("offer_id", offerId)
                    .put("image_url", baseUrl + "media/" + offerId + ".png").put("icon_url", igaIcon(type))
                    .put("width", query.get("width")).put("height", query.get("height")).put("iga_type", type)
                    .put("click_thru_url", "https://example.com/" + offerId)
                    .put("iga_fu_click1_urls", new JSONArray().put(baseUrl + "track/fu_click1?offer=" + offerId))
                    .put("iga_fu_click2_urls", new JSONArray().put(baseUrl + "track/fu_click2?offer=" + offerId));
            String adm = new JSONObject().put("status", "1").put("others", new JSONArray().put(campaign)).toString();
            return new JSONObject().put("status", "1").put("others", new JSONObject().put("ad_format", 4)
                    .put("response_format", 1).put("incent", false).put("adm", adm));
        }
        return new JSONObject().put("status", "0").put("message", "No campaign for screen " + screen);
    }

    public static final List<String> IGA_TYPES = List.of("FU", "BANNER", "HOARDING", "COLLECTIBLE");

    /**
     * The hoarding has an icon; the collectible's icon is on a path this server no longer holds,
     * so its download fails.
     */
    public String igaIcon(String type) {
        return "HOARDING".equals(type) ? baseUrl + "media/iga-hoarding-icon.png"
                : "COLLECTIBLE".equals(type) ? baseUrl + "removed/iga-collectible-icon.png" : "";
    }

    /**
     * The feedback form: its buttons lead to feedback://submit?params={gender,age,reason} and
     * feedback://close, which the SDK's web view takes over.
     */
    public static final String FEEDBACK_FORM = "<html><body><form onsubmit=\"location.href='feedback://submit?params='"
            + "+encodeURIComponent(JSON.stringify({gender:g.value,age:a.value,reason:r.value}));return false;\">"
            + "<input id=\"g\"><input id=\"a\"><input id=\"r\"><button>Send</button></form>"
            + "<a href=\"feedback://close\">Close</a></body></html>";

    /**
     * A full VAST ad can be skipped after 5 seconds, rewards on completion and ends with an image
     * card linking to the store. Besides its own trackers it has a vendor's impression tracker on a
     * path this server does not serve, so that one fails.
     */
    public String vast(String offerId, int seconds, double reward, boolean full) {
        String media = baseUrl + "media/" + offerId + ".mp4";
        String track = baseUrl + "track/";
        return "<VAST version=\"3.0\"><Ad id=\"" + offerId + "\"><InLine><AdSystem>adserver</AdSystem>"
                + "<AdTitle>" + offerId + "</AdTitle><Impression><![CDATA[" + track + "impression?offer=" + offerId + "]]></Impression>"
                + "<Impression><![CDATA[" + baseUrl + "vendor/impression?offer=" + offerId + "]]></Impression>"
                + "<Creatives><Creative><Linear" + (full ? " skipoffset=\"00:00:05\"" : "") + "><Duration>00:00:" + String.format("%02d", seconds) + "</Duration>"
                + "<TrackingEvents>" + tracking("firstQuartile", offerId) + tracking("midpoint", offerId)
                + tracking("thirdQuartile", offerId) + tracking("complete", offerId)
                + (full ? "<Tracking event=\"adGratify\"><![CDATA[" + track + "gratify?offer=" + offerId + "]]></Tracking>" : "")
                + "</TrackingEvents><VideoClicks><ClickThrough><![CDATA[https://advertiser.example/" + offerId + "]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + track + "click?offer=" + offerId + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
                + media + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + (full ? "<Extensions><Extension><Tellalin><vc>" + reward + "</vc><Cards><Card id=\"endCard\" duration=\"00:00:10\" offset=\"00:00:00\">"
                + "<StaticResource creativeType=\"image/png\"><![CDATA[" + baseUrl + "media/" + offerId + "-end.png]]></StaticResource>"
                + "<CardClicks><CardClickThrough><![CDATA[market://details?id=com.example.game]]></CardClickThrough></CardClicks>"
                + "</Card></Cards></Tellalin></Extension></Extensions>" : "")
                + "</InLine></Ad></VAST>";
    }

    public String tracking(String event, String offerId) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + baseUrl + "track/" + event + "?offer=" + offerId + "]]></Tracking>";
    }

    /**
     * Images are small solid PNGs; videos are placeholder bytes of a fixed size.
     */
    public byte[] media(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, 0x2060C0);
            ImageIO.write(image, "png", out);
        } else {
            byte[] block = name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 4096; i++) out.write(block[i % block.length]);
        }
        return out.toByteArray();
    }

    public static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
