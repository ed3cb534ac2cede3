// Stand-in for the app's REST server, used by the tests and by the README's start instructions.
// It keeps its state in memory, loaded fresh from /stubserver/data.json (class path) at each start.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class RestStandIn {
    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Gson IN = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern DEAL = Pattern.compile("/v1/deals/(\\d{1,9})");
    private static final Pattern CLAIM = Pattern.compile("/v1/deals/(\\d{1,9})/claim");
    private static final Pattern COUPON = Pattern.compile("/v1/coupons/(\\d{1,9})");
    private static final Pattern USE = Pattern.compile("/v1/coupons/(\\d{1,9})/use");
    private static final Pattern IMAGE = Pattern.compile("/images/(deal|place)-(\\d{1,9})\\.png");

    // Shapes of data.json (read with snake_case names).
    static final class Data { int defaultDailyClaims; List<Place> places; List<Deal> deals; List<UserData> users; }
    static final class Place { int id; String name, cuisine, address, description, phoneNumber, color; double latitude, longitude; }
    static final class Deal { int id, placeId, dealType; String fullName, fromTime, toTime, description, conditions, color; }
    static final class UserData { String token; Integer dailyClaims; List<CouponData> coupons; }
    static final class CouponData { int dealId, startedDaysAgo, expiresInDays; Integer usedDaysAgo; }

    // Live state.
    static final class User {
        final String token; final int dailyClaims;
        User(String token, int dailyClaims) { this.token = token; this.dailyClaims = dailyClaims; }
    }
    static final class Coupon { int id; User owner; Deal deal; Instant start, expiry, usedAt; }

    /** A failed request: answered with its status and {"message": ...}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final int defaultDailyClaims;
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private final Map<Integer, Deal> deals = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private int nextCouponId = 1;

    private RestStandIn(int port) throws IOException {
        Data data;
        try (InputStream in = RestStandIn.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new IllegalStateException("/stubserver/data.json is not on the class path");
            data = IN.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        defaultDailyClaims = data.defaultDailyClaims;
        for (Place p : data.places) places.put(p.id, p);
        for (Deal d : data.deals) {
            if (!places.containsKey(d.placeId)) throw new IllegalStateException("deal " + d.id + ": no place " + d.placeId);
            if (hasTimes(d)) { LocalTime.parse(d.fromTime); LocalTime.parse(d.toTime); }
            deals.put(d.id, d);
        }
        Instant now = Instant.now();
        for (UserData ud : data.users) {
            User u = new User(ud.token, ud.dailyClaims != null ? ud.dailyClaims : defaultDailyClaims);
            users.put(u.token, u);
            for (CouponData cd : ud.coupons == null ? List.<CouponData>of() : ud.coupons) {
                Deal d = deals.get(cd.dealId);
                if (d == null) throw new IllegalStateException("coupon for unknown deal " + cd.dealId);
                Coupon c = newCoupon(u, d, now.minus(cd.startedDaysAgo, ChronoUnit.DAYS));
                c.expiry = now.plus(cd.expiresInDays, ChronoUnit.DAYS);
                if (cd.usedDaysAgo != null) c.usedAt = now.minus(cd.usedDaysAgo, ChronoUnit.DAYS);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "rest-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RestStandIn start(int port) {
        try {
            return new RestStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                reply = route(ex, ex.getRequestMethod().toUpperCase(), path, query, body);
            }
            if (reply == null) {
                ex.sendResponseHeaders(200, -1);
            } else if (reply instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) reply);
            } else {
                JsonObject wrapper = new JsonObject();
                wrapper.add("data", (JsonElement) reply);
                send(ex, 200, "application/json; charset=UTF-8", OUT.toJson(wrapper).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        send(ex, status, "application/json; charset=UTF-8", OUT.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** Returns a JsonElement (sent as {"data": ...}), a byte[] (PNG), or null (200 with an empty body). */
    private Object route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m;
        if (post && path.equals("/v1/login")) return login(ex);
        if (post && path.equals("/v1/logout")) { sessions.remove(sessionId(ex)); return null; }
        if (get && path.equals("/v1/profile")) {
            JsonObject o = new JsonObject();
            o.addProperty("claims", claimsLeft(requireUser(ex), Instant.now()));
            return o;
        }
        if (get && path.equals("/v1/deals/all")) return dealList(currentUser(ex), query);
        if (get && (m = DEAL.matcher(path)).matches()) return dealJson(findDeal(m.group(1)), true);
        if (post && (m = CLAIM.matcher(path)).matches()) return claim(requireUser(ex), m.group(1));
        if (get && path.equals("/v1/coupons/all")) return couponList(requireUser(ex), query);
        if (get && (m = COUPON.matcher(path)).matches()) return couponJson(findCoupon(requireUser(ex), m.group(1)));
        if (post && (m = USE.matcher(path)).matches()) return use(requireUser(ex), m.group(1));
        if (post && path.equals("/v1/feedback/send")) return sendFeedback(parseForm(new String(body, StandardCharsets.UTF_8)));
        if (get && (m = IMAGE.matcher(path)).matches()) return image(m.group(1), Integer.parseInt(m.group(2)));
        throw new ApiError(404, "No such endpoint: " + method + " " + path);
    }

    // ---- Sessions ----

    private Object login(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("access_token");
        if (token == null || token.trim().isEmpty()) throw new ApiError(401, "A Facebook access token is required to log in.");
        User u = users.computeIfAbsent(token, t -> new User(t, defaultDailyClaims));
        String sessionId = randomToken();
        sessions.put(sessionId, u);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sessionId + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + randomToken() + "; Path=/");
        return null;
    }

    /** The sessionid cookie's value, tolerating java.net.CookieManager's $Version and quoted values. */
    private static String sessionId(HttpExchange ex) {
        String found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String name = part.substring(0, eq).trim(), value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
                if (name.equals("sessionid")) found = value;
            }
        }
        return found;
    }

    private User currentUser(HttpExchange ex) {
        String id = sessionId(ex);
        return id == null ? null : sessions.get(id);
    }

    private User requireUser(HttpExchange ex) {
        User u = currentUser(ex);
        if (u == null) throw new ApiError(401, "You need to log in first.");
        return u;
    }

    private static String randomToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- Deals and coupons ----

    private int claimsLeft(User u, Instant now) {
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        long claimedToday = coupons.stream()
                .filter(c -> c.owner == u && LocalDate.ofInstant(c.start, ZoneOffset.UTC).equals(today)).count();
        return (int) Math.max(0, u.dailyClaims - claimedToday);
    }

    private boolean hasClaimed(User u, Deal d) {
        return coupons.stream().anyMatch(c -> c.owner == u && c.deal == d);
    }

    private JsonArray dealList(User u, Map<String, String> query) {
        List<Deal> open = deals.values().stream().filter(d -> u == null || !hasClaimed(u, d)).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (Deal d : page(open, query)) out.add(dealJson(d, false));
        return out;
    }

    private Deal findDeal(String id) {
        Deal d = deals.get(Integer.parseInt(id));
        if (d == null) throw new ApiError(404, "There is no deal " + id + ".");
        return d;
    }

    private JsonElement claim(User u, String dealId) {
        Deal d = findDeal(dealId);
        Instant now = Instant.now();
        if (hasClaimed(u, d)) throw new ApiError(400, "You have already claimed this deal.");
        if (claimsLeft(u, now) <= 0) throw new ApiError(400, "You've run out of claims for today.");
        Coupon c = newCoupon(u, d, now);
        c.expiry = now.plus(7, ChronoUnit.DAYS);
        return null; // the app's claim call reads no body
    }

    private Coupon newCoupon(User u, Deal d, Instant start) {
        Coupon c = new Coupon();
        c.id = nextCouponId++;
        c.owner = u;
        c.deal = d;
        c.start = start;
        coupons.add(c);
        return c;
    }

    private JsonArray couponList(User u, Map<String, String> query) {
        String available = query.get("available");
        if (!"yes".equals(available) && !"no".equals(available)) throw new ApiError(400, "available must be yes or no.");
        boolean wanted = available.equals("yes");
        Instant now = Instant.now();
        List<Coupon> mine = coupons.stream()
                .filter(c -> c.owner == u && isAvailable(c, now) == wanted)
                .sorted(Comparator.comparing((Coupon c) -> c.start).thenComparingInt(c -> c.id).reversed())
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (Coupon c : page(mine, query)) out.add(couponJson(c));
        return out;
    }

    private static boolean isAvailable(Coupon c, Instant now) { return c.usedAt == null && c.expiry.isAfter(now); }

    private Coupon findCoupon(User u, String id) {
        int n = Integer.parseInt(id);
        for (Coupon c : coupons) if (c.id == n && c.owner == u) return c;
        throw new ApiError(404, "You have no coupon " + id + ".");
    }

    private Object use(User u, String couponId) {
        Coupon c = findCoupon(u, couponId);
        Instant now = Instant.now();
        if (c.usedAt != null) throw new ApiError(400, "This coupon has already been used.");
        if (!c.expiry.isAfter(now)) throw new ApiError(400, "This coupon has expired.");
        c.usedAt = now;
        return null;
    }

    private static <T> List<T> page(List<T> items, Map<String, String> query) {
        int offset = intParam(query, "offset", 0), limit = intParam(query, "limit", 20);
        return items.stream().skip(offset).limit(limit).collect(Collectors.toList());
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) {
            // fall through to the error below
        }
        throw new ApiError(400, name + " must be a whole number, 0 or more.");
    }

    // ---- JSON shapes ----

    private static boolean hasTimes(Deal d) { return d.dealType == 2 || d.dealType == 4; }

    private JsonObject placeJson(Place p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("image_url", baseUrl() + "/images/place-" + p.id + ".png");
        o.addProperty("cuisine", p.cuisine);
        o.addProperty("address", p.address);
        o.addProperty("description", p.description);
        o.addProperty("phone_number", p.phoneNumber);
        o.addProperty("latitude", p.latitude);
        o.addProperty("longitude", p.longitude);
        return o;
    }

    private JsonObject dealJson(Deal d, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("full_name", d.fullName);
        o.addProperty("deal_type", d.dealType);
        o.addProperty("from_time", hasTimes(d) ? d.fromTime : null);
        o.addProperty("to_time", hasTimes(d) ? d.toTime : null);
        o.addProperty("image_url", baseUrl() + "/images/deal-" + d.id + ".png");
        // The list form leaves out the deal's description and conditions; the place comes whole,
        // as the deal screen puts it on its map before the full deal arrives.
        if (full) {
            o.addProperty("description", d.description);
            o.addProperty("conditions", d.conditions);
        }
        o.add("place", placeJson(places.get(d.placeId)));
        return o;
    }

    private JsonObject couponJson(Coupon c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("used", c.usedAt != null);
        o.addProperty("date_time_used", c.usedAt == null ? null : ISO.format(c.usedAt));
        o.addProperty("start_date", ISO.format(c.start));
        o.addProperty("expiry_date", ISO.format(c.expiry));
        o.add("deal", dealJson(c.deal, true));
        return o;
    }

    // ---- Feedback and images ----

    private Object sendFeedback(Map<String, String> form) {
        String content = form.get("content");
        if (content == null || content.trim().isEmpty()) throw new ApiError(400, "Please write some feedback before sending.");
        feedback.add(Collections.unmodifiableMap(form));
        System.out.println("Feedback received: " + form);
        return null;
    }

    private byte[] image(String kind, int id) {
        String hex;
        if (kind.equals("deal")) {
            Deal d = deals.get(id);
            hex = d == null ? null : d.color;
        } else {
            Place p = places.get(id);
            hex = p == null ? null : p.color;
        }
        if (hex == null) throw new ApiError(404, "There is no image " + kind + "-" + id + ".png.");
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(hex).getRGB();
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Parses a=b&c=d (URL-encoded) into an ordered map; null or empty gives an empty map. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Badly encoded form or query: " + pair);
            }
        }
        return out;
    }
}
