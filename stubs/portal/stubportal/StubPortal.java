package stubportal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for an IPTV portal (none can be had here): speaks the portal API that the app uses, on
 * 127.0.0.1, serving the catalogue of portal.json beside it. Only MACs listed there get a token;
 * every other call needs that token as "Authorization: Bearer" with the same mac cookie.
 * Run by hand: StubPortal PORT [ENDPOINT], ENDPOINT being portal.php unless given.
 */
public class StubPortal {

    /**
     * Each page holds two movies, fewer than a real portal puts on a page, so any category with
     * three or more movies in portal.json already spans several pages (five movies give pages 1, 2
     * and 3, the last with one).
     */
    private static final int MOVIES_PER_PAGE = 2;
    private static final int PROGRAMMES_PER_PAGE = 2;

    private final HttpServer server;
    private final JsonObject catalogue;
    private final String endpoint;
    private final Map<String, String> macByToken = new ConcurrentHashMap<>();

    public StubPortal(int port, String endpoint) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                StubPortal.class.getResourceAsStream("/portal.json"), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        this.endpoint = "/" + endpoint;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubPortal portal = new StubPortal(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "portal.php");
        System.out.println("Portal at " + portal.getUrl() + portal.endpoint);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every token given out, as a portal does when its tokens expire. */
    public void expireTokens() {
        macByToken.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri.getRawQuery());
        String mac = cookieMac(exchange.getRequestHeaders().getFirst("Cookie"));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonElement js = null;
        if (uri.getPath().startsWith("/stream/") && !offlineStreams().contains(uri.getPath())) {
            sendStream(exchange);
            return;
        } else if (!uri.getPath().equals(endpoint)) {
            status = 404;
        } else if ("handshake".equals(query.get("action"))) {
            js = handshake(mac);
        } else if (authorization == null || mac == null
                || !mac.equals(macByToken.get(authorization.replaceFirst("^Bearer ", "")))) {
            status = 401;
        } else {
            js = answer(query, mac);
            status = js == null ? 404 : 200;
        }
        String body;
        if (status != 200) {
            body = status == 401 ? "Authorization failed." : "Not found";
        } else {
            JsonObject response = new JsonObject();
            response.add("js", js);
            body = new Gson().toJson(response).replace("{portal}", getUrl());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stream paths of the catalogue's items marked offline: their links do not play. */
    private Set<String> offlineStreams() {
        Set<String> paths = new HashSet<>();
        for (String list : new String[]{"channels", "movies"}) {
            for (JsonElement item : catalogue.getAsJsonArray(list)) {
                JsonObject object = item.getAsJsonObject();
                if (object.has("offline")) {
                    paths.add(streamPath(object.get("cmd").getAsString()));
                }
            }
        }
        return paths;
    }

    private static String streamPath(String cmd) {
        return "/stream" + URI.create(cmd.substring(cmd.lastIndexOf(' ') + 1).replace("{portal}", "")).getPath();
    }

    /** A short stream of silence: a quarter second of 8 kHz 16-bit mono WAV. */
    private static void sendStream(HttpExchange exchange) throws IOException {
        int dataSize = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.capacity());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav.array());
        }
    }

    private JsonObject handshake(String mac) {
        JsonObject js = new JsonObject();
        if (mac != null && catalogue.getAsJsonArray("macs").contains(new JsonPrimitive(mac))) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            macByToken.put(token, mac);
            js.addProperty("token", token);
        }
        return js;
    }

    private JsonElement answer(Map<String, String> query, String mac) {
        String page = query.getOrDefault("p", "1");
        switch (query.get("type") + "/" + query.get("action")) {
            // A real portal's profile carries many more fields than this one, which holds only the
            // caller's mac and a status of 0.
            case "stb/get_profile":
                JsonObject profile = new JsonObject();
                profile.addProperty("mac", mac);
                profile.addProperty("status", 0);
                return profile;
            case "itv/get_genres":
                return catalogue.get("genres");
            case "itv/get_all_channels":
                return page(catalogue.getAsJsonArray("channels"), 1, Integer.MAX_VALUE);
            case "vod/get_categories":
                return catalogue.get("vod_categories");
            case "vod/get_ordered_list":
                return page(moviesOf(query.get("category")), Integer.parseInt(page), MOVIES_PER_PAGE);
            case "itv/get_simple_data_table":
                JsonArray programmes = catalogue.getAsJsonObject("epg").getAsJsonArray(query.get("ch_id"));
                // Page 0 is the page of the current programme: here the first one.
                return page(programmes == null ? new JsonArray() : programmes,
                        Math.max(1, Integer.parseInt(page)), PROGRAMMES_PER_PAGE);
            case "itv/create_link":
            case "vod/create_link":
                JsonObject link = new JsonObject();
                link.addProperty("cmd", "ffmpeg " + getUrl() + streamPath(query.getOrDefault("cmd", "")));
                return link;
            default:
                return null;
        }
    }

    private JsonArray moviesOf(String category) {
        JsonArray movies = new JsonArray();
        for (JsonElement movie : catalogue.getAsJsonArray("movies")) {
            if ("*".equals(category) || movie.getAsJsonObject().get("category_id").getAsString().equals(category)) {
                movies.add(movie);
            }
        }
        return movies;
    }

    private static JsonObject page(JsonArray items, int page, int perPage) {
        JsonArray data = new JsonArray();
        for (long i = (long) (page - 1) * perPage; i < Math.min(items.size(), (long) page * perPage); i++) {
            data.add(items.get((int) i));
        }
        JsonObject js = new JsonObject();
        js.addProperty("total_items", items.size());
        js.addProperty("max_page_items", Math.min(perPage, items.size()));
        js.addProperty("cur_page", page);
        js.add("data", data);
        return js;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String cookieMac(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("mac")) {
                    return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
