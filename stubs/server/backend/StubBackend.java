// Stand-in for the app's backend, which can't be had here: a small HTTP server on in-memory data
// seeded from seed.json beside it. Start: java -cp <gson jar> stubs/server/backend/StubBackend.java [port] [seed]
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubBackend {
    public final List<JsonObject> stations = new ArrayList<>(), paymentCards = new ArrayList<>(), fleetCards = new ArrayList<>();
    public final List<String> news = new ArrayList<>();
    private final Set<String> reserved = new HashSet<>();
    private final Map<String, Boolean> tokens = new HashMap<>();
    private final Random rnd = new Random();
    private HttpServer server;

    private record Reply(int code, String type, String body) {}

    public static StubBackend start(int port, String seedPath) throws IOException {
        StubBackend b = new StubBackend();
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(seedPath))).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("stations")) b.stations.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("paymentCards")) b.paymentCards.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("fleetCards")) b.fleetCards.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("news")) b.news.add(e.getAsString());
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        StubBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("backend on port " + b.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            synchronized (this) { r = route(ex); }
        } catch (RuntimeException e) { r = json(400, obj("error", "bad request")); }
        byte[] bytes = r.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonElement body = m.equals("POST") ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)) : null;
        JsonObject o = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (m + " " + p) {
            case "GET /stations" -> { return json(200, toArray(stations.stream().filter(s -> !isPace(s)).toList())); }
            case "GET /stations/nearby" -> {
                JsonArray out = toArray(near(q, 500, false)).deepCopy();
                out.forEach(s -> s.getAsJsonObject().addProperty("response", "ok"));
                if (out.isEmpty()) out.add(obj("response", "null"));
                return json(200, out);
            }
            case "POST /stations/search" -> {
                String fuel = str(o, "fuelType");
                JsonArray ids = o.has("ids") && o.get("ids").isJsonArray() ? o.getAsJsonArray("ids") : new JsonArray(), out = new JsonArray();
                for (JsonElement e : o.getAsJsonArray("stations")) {
                    JsonObject s = e.getAsJsonObject(), rec = station(str(s, "id"));
                    boolean fuelOk = fuel == null || fuel.isEmpty() || fuel.equals("no_selection")
                            || rec != null && rec.has("fuels") && rec.getAsJsonArray("fuels").contains(new JsonPrimitive(fuel));
                    if (!bool(s, "header") && fuelOk && (ids.isEmpty() || ids.contains(s.get("id")))) out.add(s);
                }
                return json(200, out);
            }
            case "POST /stations/check" -> {
                JsonArray out = new JsonArray();
                for (JsonElement e : body.getAsJsonArray()) {
                    JsonObject s = station(str(e.getAsJsonObject(), "id"));
                    if (s == null) return json(404, obj("error", "unknown station"));
                    out.add(s);
                }
                return json(200, out);
            }
            case "GET /ewallet" -> {
                JsonObject s = station(q.get("stationId"));
                JsonObject card = fleetCards.stream().filter(c -> bool(c, "selected")).findFirst().orElse(null);
                if (s == null || str(s, "eWalletInfo") == null || card == null) return json(200, new JsonObject());
                return json(200, obj("fleetCardNumber", str(card, "number"), "fleetMileage", str(card, "mileage")));
            }
            case "POST /reservations" -> {
                String id = str(o, "stationId");
                JsonObject s = station(id);
                if (s == null) return json(404, obj("error", "1"));
                if (s.has("open") && !s.get("open").getAsBoolean()) return json(409, obj("error", "Station is closed"));
                if (!reserved.add(id)) return json(409, obj("error", "2"));
                String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", code = "";
                for (int i = 0; i < 8; i++) code += chars.charAt(rnd.nextInt(chars.length()));
                return json(200, obj("matchCode", code));
            }
            case "GET /pace/nearby" -> { return json(200, toArray(near(q, 5000, true))); }
            case "GET /pace/search" -> {
                String name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT);
                return json(200, toArray(stations.stream().filter(s -> isPace(s)
                        && String.valueOf(str(s, "name")).toLowerCase(Locale.ROOT).contains(name)).toList()));
            }
            case "GET /news" -> { return json(200, toArray(news)); }
            case "GET /cards" -> {
                JsonObject r = new JsonObject();
                r.add("paymentCards", toArray(paymentCards));
                r.add("fleetCards", toArray(fleetCards));
                return json(200, r);
            }
            case "POST /cards/delete" -> {
                String alias = str(o, "aliasId");
                return status(alias != null && paymentCards.removeIf(c -> alias.equals(str(c, "aliasId"))));
            }
            case "POST /cards/select" -> {
                return status(o.has("aliasId") ? select(paymentCards, "aliasId", str(o, "aliasId")) : select(fleetCards, "id", str(o, "fleetCardId")));
            }
            case "POST /alias/insert" -> {
                String t = UUID.randomUUID().toString(), host = ex.getRequestHeaders().getFirst("Host");
                tokens.put(t, true);
                return json(200, obj("status", "success", "token", t,
                        "redirectUrl", "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/alias/page/" + t));
            }
            case "POST /alias/assert" -> {
                String t = str(o, "token");
                boolean def = bool(o, "isDefault");
                if (t == null || !Boolean.TRUE.equals(tokens.replace(t, false))) return status(select(fleetCards, "number", t));
                if (def) paymentCards.forEach(c -> c.addProperty("selected", false));
                JsonObject c = obj("aliasId", UUID.randomUUID().toString(), "type", "CREDITCARD",
                        "cardNumber", String.format("**** **** **** %04d", rnd.nextInt(10000)), "cardType", "VISA");
                c.addProperty("expiryYear", 2029);
                c.addProperty("expiryMonth", "12");
                c.addProperty("selected", def);
                paymentCards.add(c);
                return status(true);
            }
        }
        String[] parts = p.split("/", -1);
        if (m.equals("GET") && p.startsWith("/alias/page/") && parts.length > 3 && tokens.containsKey(parts[3])) {
            List<String> outcomes = List.of("success", "fail", "abort");
            if (parts.length == 4) {
                String links = "";
                for (String r : outcomes) links += "<a href=\"/alias/page/" + parts[3] + "/" + r + "\">" + r + "</a> ";
                return html("<h1>Add card</h1>" + links);
            }
            if (parts.length == 5 && outcomes.contains(parts[4])) return html("Card registration: " + parts[4]);
        }
        return notFound();
    }

    private List<JsonObject> near(Map<String, String> q, double defRadius, boolean pace) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        String r = q.get("radius");
        double radius = r == null || r.isBlank() ? defRadius : Double.parseDouble(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : stations) if (isPace(s) == pace && dist(lat, lng, s) <= radius) out.add(s);
        out.sort(Comparator.comparingDouble(s -> dist(lat, lng, s)));
        return out;
    }

    private static double dist(double lat, double lng, JsonObject s) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(s.get("latitude").getAsDouble());
        double dp = p2 - p1, dl = Math.toRadians(s.get("longitude").getAsDouble() - lng);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private boolean select(List<JsonObject> cards, String key, String value) {
        if (value == null || cards.stream().noneMatch(c -> value.equals(str(c, key)))) return false;
        cards.forEach(c -> c.addProperty("selected", value.equals(str(c, key))));
        return true;
    }

    private JsonObject station(String id) {
        return id == null ? null : stations.stream().filter(s -> id.equals(str(s, "id"))).findFirst().orElse(null);
    }

    private static boolean isPace(JsonObject s) { return "PaceStation".equals(str(s, "type")); }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

    private static boolean bool(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean(); }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonArray toArray(List<?> list) {
        JsonArray a = new JsonArray();
        for (Object x : list) a.add(x instanceof String t ? new JsonPrimitive(t) : (JsonElement) x);
        return a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] a = kv.split("=", 2);
            q.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
        }
        return q;
    }

    private static Reply json(int code, JsonElement e) { return new Reply(code, "application/json", e.toString()); }

    private static Reply html(String body) { return new Reply(200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>"); }

    private static Reply status(boolean ok) { return json(ok ? 200 : 404, obj("status", ok ? "success" : "fail")); }

    private static Reply notFound() { return json(404, obj("error", "not found")); }
}
