// Stand-in for the app's backend, which can't be had here: a small HTTP server on localhost that
// answers the app's calls under /api/ from backend-data.json and from what earlier calls stored.
package com.bridalor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads routes, clients, config and accounts from the backend-data.json resource, binds an
 * HttpServer to the loopback address (port 0 takes any free port, which port() then reports) and
 * sends every request through handle, which merges repeated slashes, serves GET photos/ as a
 * generated 64x64 one-colour PNG and passes the rest to dispatch, a switch on "METHOD path".
 * Handlers signal errors by throwing Failure, which handle turns into a JSON reply with that
 * status; any other RuntimeException becomes a 500. Most calls need a client token from POST
 * token/client, while profile and password calls need a user token from token/local or
 * token/facebook. Tokens, accounts, devices, journeys and tracked fixes live in memory under the
 * server's lock, and the public getters return copies of those lists so that tests can inspect
 * them.
 */
public final class BackendServer {

    /** A fix posted to tracking/location/byuser. */
    public record TrackedLocation(String dateTimeZone, double lat, double lng, double speed, double accuracy,
                                  String journeyId, String routeId, boolean iob, String transportType) { }

    /** A point posted to tracking/point/byuser. */
    public record TrackedPoint(String pointType, String pointName, String dateTimeZone, double lat, double lng,
                               double speed, double accuracy, String journeyId, String routeId) { }

    /** A journey made by tracking/journey. */
    public record Journey(String id, String userDeviceId, List<String> routeIds, Instant startedAt) { }

    /** A device found or made by user/devices/find. */
    public record Device(String id, String deviceType, String osInstanceId, String installationId) { }

    private static final class Account {
        String username, password, email, givenName, familyName, gender, photo, displayName, contactNo;
        String facebookId;
        boolean local;
    }

    /** An answer to send: a status and a JSON body, or no body at all when json is null. */
    private record Reply(int status, String json) { }

    private static final class Failure extends RuntimeException {
        final int status;
        final JsonObject body;

        Failure(int status, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("message", message);
        }
    }

    private static final DateTimeFormatter ETA_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final int ARRIVING_INTERVAL_SECONDS = 60;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private final String base;

    // Shipped data.
    private final RouteNetwork network;
    private final Map<String, String> clients = new HashMap<>();
    private final JsonObject config;
    private final double busSpeed;
    private final Map<String, Color> photos = new HashMap<>();

    // State made by calls; every access holds the lock of this server.
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case username
    private final List<String> clientTokens = new ArrayList<>();
    private final Map<String, String> userTokens = new HashMap<>();    // token -> lower-case username
    private final Map<String, Device> devices = new LinkedHashMap<>();  // by installationId
    private final List<Journey> journeys = new ArrayList<>();
    private final List<TrackedLocation> locations = new ArrayList<>();
    private final List<TrackedPoint> points = new ArrayList<>();
    private long idCounter;

    private BackendServer(int port) throws IOException {
        JsonObject data;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) {
                throw new IOException("backend-data.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        network = new RouteNetwork(data.getAsJsonArray("routes"));
        busSpeed = data.get("busSpeedMetresPerSecond").getAsDouble();
        for (JsonElement c : data.getAsJsonArray("clients")) {
            clients.put(c.getAsJsonObject().get("clientId").getAsString(),
                    c.getAsJsonObject().get("clientSecret").getAsString());
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = http.getAddress().getPort();
        base = "http://localhost:" + this.port + "/api/";

        config = data.getAsJsonObject("config").deepCopy();
        config.addProperty("configEndPoint", base);
        config.addProperty("apiEndPoint", base);

        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acc = new Account();
            acc.username = a.get("username").getAsString();
            acc.password = a.get("password").getAsString();
            acc.email = a.get("email").getAsString();
            acc.givenName = a.get("givenName").getAsString();
            acc.familyName = a.get("familyName").getAsString();
            acc.displayName = acc.givenName + " " + acc.familyName;
            acc.gender = a.get("gender").getAsString();
            acc.contactNo = a.get("usrContactNo").getAsString();
            String photo = a.get("photo").getAsString();
            photos.put(photo, new Color(0xC2, 0x18, 0x5B));
            acc.photo = base + "photos/" + photo;
            acc.local = true;
            accounts.put(key(acc.username), acc);
        }

        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ------------------------------------------------------------------ start, stop, test view

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** Stops answering and frees the port. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** The base the app's endpoints point at, e.g. http://localhost:8765/api/. */
    public String baseUrl() {
        return base;
    }

    public synchronized List<TrackedLocation> trackedLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized List<TrackedPoint> trackedPoints() {
        return new ArrayList<>(points);
    }

    public synchronized List<Journey> journeys() {
        return new ArrayList<>(journeys);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** The stored profile as GET user/profile answers it, or null for an unknown username. */
    public synchronized JsonObject profile(String username) {
        Account acc = accounts.get(key(username));
        return acc == null ? null : profileJson(acc);
    }

    /** Whether the local account has this password. */
    public synchronized boolean passwordMatches(String username, String password) {
        Account acc = accounts.get(key(username));
        return acc != null && acc.password != null && acc.password.equals(password);
    }

    /** Replaces the config's android block (the version the app is told about). */
    public synchronized void setAndroidVersion(int latestVersion, int forceUpdateVersion,
                                               String forceUpdateDate, String versionName) {
        JsonObject android = new JsonObject();
        android.addProperty("latestVersion", latestVersion);
        android.addProperty("forceUpdateVersion", forceUpdateVersion);
        android.addProperty("forceUpdateDate", forceUpdateDate);
        android.addProperty("versionName", versionName);
        config.add("android", android);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        byte[] png = null;
        try {
            // Collapse doubled slashes: the device call was once built as ".../api//user/...".
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String method = ex.getRequestMethod();
            if (!path.startsWith("/api/")) {
                throw new Failure(404, "No such endpoint: " + path);
            }
            String p = path.substring("/api/".length());
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (p.startsWith("photos/") && method.equals("GET")) {
                png = photo(p.substring("photos/".length()));
                reply = null;
            } else {
                reply = dispatch(method, p, q, body, ex);
            }
        } catch (Failure f) {
            reply = new Reply(f.status, f.body.toString());
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Server error: " + e);
            reply = new Reply(500, err.toString());
        }
        if (png != null) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        } else if (reply.json == null) {
            ex.sendResponseHeaders(reply.status, -1);
            ex.close();
        } else {
            byte[] bytes = reply.json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Reply dispatch(String method, String p, Map<String, String> q, byte[] body, HttpExchange ex) {
        String bearer = bearer(ex);
        String usernameHeader = ex.getRequestHeaders().getFirst("username");
        switch (method + " " + p) {
            case "POST token/client": return tokenClient(parseForm(text(body)));
            case "POST config": requireClient(bearer); return config(parseForm(text(body)));
            case "GET routes/bylocation": requireClient(bearer); return routesByLocation(q);
            case "GET matrix/eta": requireClient(bearer); return eta(q);
            case "GET matrix/next/eta": requireClient(bearer); return nextEta(q);
            case "GET waypoints/byrouteid/toend": requireClient(bearer); return waypointsToEnd(q);
            case "POST tracking/location/byuser": requireClient(bearer); return trackLocation(q);
            case "POST tracking/point/byuser": return trackPoint(q);
            case "POST tracking/journey": requireClient(bearer); return createJourney(q, json(body));
            case "GET tracking/journey/count": requireClient(bearer); return journeyCount(q);
            case "POST user/devices/find": return findDevice(q);
            case "POST user/register": requireClient(bearer); return register(json(body));
            case "POST token/local": return tokenLocal(parseForm(text(body)));
            case "POST token/facebook": requireClient(bearer); return tokenFacebook(json(body));
            case "GET user/profile": return getProfile(bearer, usernameHeader);
            case "POST user/profile": return updateProfile(bearer, usernameHeader, json(body));
            case "POST user/password": return changePassword(bearer, json(body));
            default: throw new Failure(404, "No such endpoint: " + method + " /api/" + p);
        }
    }

    // ------------------------------------------------------------------ tokens and config

    private synchronized Reply tokenClient(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) {
            throw oauth(400, "unsupported_grant_type", "grant_type must be client_credentials");
        }
        checkClient(form);
        String token = newToken();
        clientTokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        return ok(o);
    }

    private synchronized Reply config(Map<String, String> form) {
        checkClient(form);
        return ok(config);
    }

    private synchronized Reply tokenLocal(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            throw oauth(400, "unsupported_grant_type", "grant_type must be password");
        }
        checkClient(form);
        String username = form.get("username");
        String password = form.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw oauth(400, "invalid_request", "Username and password are required");
        }
        Account acc = accounts.get(key(username));
        if (acc == null || acc.password == null || !acc.password.equals(password)) {
            throw oauth(400, "invalid_grant", "Invalid username or password");
        }
        String token = newToken();
        userTokens.put(token, key(acc.username));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        return ok(o);
    }

    private synchronized Reply tokenFacebook(JsonObject b) {
        String id = str(b, "id");
        if (id == null || id.isEmpty()) {
            throw new Failure(400, "The Facebook id is required");
        }
        String username = str(b, "username");
        if (username == null || username.isEmpty()) {
            username = str(b, "email");
        }
        if (username == null || username.isEmpty()) {
            username = id;
        }
        Account acc = null;
        for (Account a : accounts.values()) {
            if (id.equals(a.facebookId)) {
                acc = a;
            }
        }
        if (acc == null) {
            acc = accounts.get(key(username));
        }
        boolean isNew = acc == null;
        if (isNew) {
            acc = new Account();
            acc.username = username;
            acc.local = false;
            accounts.put(key(username), acc);
        }
        acc.facebookId = id;
        if (!acc.local) {
            // The Facebook account's details follow what Facebook says at each sign-in.
            JsonObject name = b.has("name") && b.get("name").isJsonObject() ? b.getAsJsonObject("name") : new JsonObject();
            acc.email = str(b, "email");
            acc.givenName = str(name, "givenName");
            acc.familyName = str(name, "familyName");
            acc.displayName = str(b, "displayName");
            acc.gender = str(b, "gender");
            JsonArray photoList = b.has("photos") && b.get("photos").isJsonArray() ? b.getAsJsonArray("photos") : null;
            if (photoList != null && photoList.size() > 0 && photoList.get(0).isJsonPrimitive()) {
                acc.photo = photoList.get(0).getAsString();
            }
        }
        String token = newToken();
        userTokens.put(token, key(acc.username));
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("isNewUser", isNew);
        return ok(o);
    }

    // ------------------------------------------------------------------ routes and times

    private Reply routesByLocation(Map<String, String> q) {
        double lat = num(q, "lat");
        double lng = num(q, "lng");
        double radius = num(q, "radius");
        if (radius <= 0) {
            throw new Failure(400, "radius must be positive");
        }
        List<JsonObject> found = new ArrayList<>();
        List<Double> dists = new ArrayList<>();
        for (RouteNetwork.Route r : network.routes.values()) {
            double d = r.stopDistance(r.nearestStop(lat, lng), lat, lng);
            if (d <= radius) {
                JsonObject o = r.json.deepCopy();
                o.addProperty("nearbyDistance", Math.round(d * 10) / 10.0);
                int i = 0;
                while (i < dists.size() && dists.get(i) <= d) {
                    i++;
                }
                found.add(i, o);
                dists.add(i, d);
            }
        }
        JsonArray arr = new JsonArray();
        found.forEach(arr::add);
        return ok(arr);
    }

    private Reply eta(Map<String, String> q) {
        RouteNetwork.Route r = route(q);
        int stop = r.nearestStop(num(q, "lat"), num(q, "lng"));
        ZonedDateTime[] around = r.arrivalsAround(stop, busSpeed, ZonedDateTime.now());
        JsonObject o = new JsonObject();
        o.addProperty("arrivalTime", ETA_FORMAT.format(around[1]));
        o.addProperty("prevArrivalTime", around[0] == null ? null : ETA_FORMAT.format(around[0]));
        o.addProperty("isRealTime", false);
        o.addProperty("isArrivingInterval", ARRIVING_INTERVAL_SECONDS);
        return ok(o);
    }

    private Reply nextEta(Map<String, String> q) {
        RouteNetwork.Route r = route(q);
        int from = r.nearestStop(num(q, "lat1"), num(q, "lng1"));
        int to = r.nearestStop(num(q, "lat2"), num(q, "lng2"));
        ZonedDateTime[] around = r.arrivalsAround(to, busSpeed, ZonedDateTime.now());
        JsonObject o = new JsonObject();
        o.addProperty("nextArrivalTime", ETA_FORMAT.format(around[1]));
        double distance = Math.max(0, r.alongToStop(to) - r.alongToStop(from));
        o.addProperty("distance", Math.round(distance * 10) / 10.0);
        return ok(o);
    }

    private Reply waypointsToEnd(Map<String, String> q) {
        RouteNetwork.Route r = route(q);
        double lat = num(q, "lat");
        double lng = num(q, "lng");
        int start = r.nearestWaypoint(lat, lng);
        if (q.get("radius") != null) {
            double radius = num(q, "radius");
            double d = RouteNetwork.metres(lat, lng, r.waypoints[start][0], r.waypoints[start][1]);
            if (d > radius) {
                throw new Failure(404, "The route does not pass within " + q.get("radius") + " m of that point");
            }
        }
        JsonArray arr = new JsonArray();
        for (int i = start; i < r.waypoints.length; i++) {
            JsonArray c = new JsonArray();
            c.add(r.waypoints[i][1]);
            c.add(r.waypoints[i][0]);
            arr.add(c);
        }
        return ok(arr);
    }

    // ------------------------------------------------------------------ tracking, devices, journeys

    private synchronized Reply trackLocation(Map<String, String> q) {
        locations.add(new TrackedLocation(required(q, "dateTimeZone"), num(q, "lat"), num(q, "lng"),
                optNum(q, "speed"), optNum(q, "accuracy"), required(q, "journeyId"), required(q, "routeId"),
                Boolean.parseBoolean(q.get("iob")), q.get("transportType")));
        return new Reply(200, null);
    }

    private synchronized Reply trackPoint(Map<String, String> q) {
        points.add(new TrackedPoint(required(q, "pointType"), q.getOrDefault("pointName", ""),
                required(q, "dateTimeZone"), num(q, "lat"), num(q, "lng"), optNum(q, "speed"),
                optNum(q, "accuracy"), required(q, "journeyId"), required(q, "routeId")));
        return new Reply(200, null);
    }

    private synchronized Reply findDevice(Map<String, String> q) {
        String installationId = required(q, "installationId");
        Device d = devices.get(installationId);
        if (d == null) {
            d = new Device(newId(), q.get("deviceType"), q.get("osInstanceId"), installationId);
            devices.put(installationId, d);
        }
        return ok(new JsonPrimitive(d.id()));
    }

    private synchronized Reply createJourney(Map<String, String> q, JsonObject b) {
        String device = required(q, "userDeviceId");
        JsonArray ids = b.has("routeIds") && b.get("routeIds").isJsonArray() ? b.getAsJsonArray("routeIds") : null;
        if (ids == null || ids.size() == 0) {
            throw new Failure(400, "routeIds must list at least one route");
        }
        List<String> routeIds = new ArrayList<>();
        for (JsonElement e : ids) {
            String id = e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e);
            if (!network.routes.containsKey(id)) {
                throw new Failure(404, "Unknown route: " + id);
            }
            routeIds.add(id);
        }
        Journey j = new Journey(newId(), device, List.copyOf(routeIds), Instant.now());
        journeys.add(j);
        return ok(new JsonPrimitive(j.id()));
    }

    private synchronized Reply journeyCount(Map<String, String> q) {
        ZoneId zone;
        try {
            zone = ZoneId.of(required(q, "timeZone"));
        } catch (DateTimeException e) {
            throw new Failure(400, "Unknown time zone: " + q.get("timeZone"));
        }
        LocalDate today = LocalDate.now(zone);
        int count = 0;
        for (Journey j : journeys) {
            if (j.startedAt().atZone(zone).toLocalDate().equals(today)) {
                count++;
            }
        }
        return ok(new JsonPrimitive(count));
    }

    // ------------------------------------------------------------------ accounts

    private synchronized Reply register(JsonObject b) {
        String username = str(b, "username");
        String password = str(b, "password");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(400, "Username and password are required");
        }
        username = username.trim();
        if (accounts.containsKey(key(username))) {
            throw new Failure(409, "An account with this username already exists");
        }
        Account acc = new Account();
        acc.username = username;
        acc.email = username;
        acc.password = password;
        acc.givenName = "";
        acc.familyName = "";
        acc.local = true;
        accounts.put(key(username), acc);
        return new Reply(200, null);
    }

    private synchronized Reply getProfile(String bearer, String usernameHeader) {
        return ok(profileJson(userFor(bearer, usernameHeader)));
    }

    private synchronized Reply updateProfile(String bearer, String usernameHeader, JsonObject b) {
        Account acc = userFor(bearer, usernameHeader);
        if (b.has("name") && b.get("name").isJsonObject()) {
            JsonObject name = b.getAsJsonObject("name");
            if (str(name, "givenName") != null) {
                acc.givenName = str(name, "givenName");
            }
            if (str(name, "familyName") != null) {
                acc.familyName = str(name, "familyName");
            }
        }
        if (str(b, "displayName") != null) {
            acc.displayName = str(b, "displayName");
        }
        if (str(b, "gender") != null) {
            acc.gender = str(b, "gender");
        }
        if (str(b, "email") != null) {
            acc.email = str(b, "email");
        }
        return ok(new JsonObject());
    }

    private synchronized Reply changePassword(String bearer, JsonObject b) {
        Account acc = userFor(bearer, str(b, "username"));
        String old = str(b, "password");
        String now = str(b, "newPassword");
        if (now == null || now.isEmpty()) {
            throw new Failure(400, "The new password is required");
        }
        if (acc.password == null) {
            throw new Failure(400, "This account signs in with Facebook and has no password");
        }
        if (!acc.password.equals(old)) {
            throw new Failure(400, "The current password is wrong");
        }
        acc.password = now;
        return ok(new JsonObject());
    }

    private JsonObject profileJson(Account acc) {
        JsonObject email = new JsonObject();
        email.addProperty("email", acc.email);
        JsonObject name = new JsonObject();
        name.addProperty("givenName", acc.givenName == null ? "" : acc.givenName);
        name.addProperty("familyName", acc.familyName == null ? "" : acc.familyName);
        JsonObject o = new JsonObject();
        o.add("email", email);
        o.add("name", name);
        o.addProperty("gender", acc.gender);
        o.addProperty("photo", acc.photo);
        o.addProperty("displayName", acc.displayName);
        o.addProperty("usrContactNo", acc.contactNo);
        o.addProperty("username", acc.username);
        o.addProperty("isLocalUser", acc.local);
        return o;
    }

    /** The account of a user token; the username, when given, must be that account's. */
    private Account userFor(String bearer, String username) {
        String owner = bearer == null ? null : userTokens.get(bearer);
        if (owner == null) {
            throw new Failure(401, "A valid user token is required");
        }
        if (username != null && !username.isEmpty() && !owner.equals(key(username))) {
            throw new Failure(401, "The token does not belong to " + username);
        }
        return accounts.get(owner);
    }

    // ------------------------------------------------------------------ photos

    private byte[] photo(String name) {
        Color colour = photos.get(name);
        if (colour == null) {
            throw new Failure(404, "No such photo: " + name);
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private synchronized void requireClient(String bearer) {
        if (bearer == null || !clientTokens.contains(bearer)) {
            throw new Failure(401, "A valid client token is required");
        }
    }

    private void checkClient(Map<String, String> form) {
        String id = form.get("client_id");
        String secret = clients.get(id == null ? "" : id);
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            throw oauth(401, "invalid_client", "Unknown client or wrong client secret");
        }
    }

    private static Failure oauth(int status, String error, String description) {
        Failure f = new Failure(status, description);
        f.body.addProperty("error", error);
        f.body.addProperty("error_description", description);
        return f;
    }

    private RouteNetwork.Route route(Map<String, String> q) {
        String id = required(q, "routeId");
        RouteNetwork.Route r = network.routes.get(id);
        if (r == null) {
            throw new Failure(404, "Unknown route: " + id);
        }
        return r;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return h.substring(7).trim();
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Failure(400, name + " is required");
        }
        return v;
    }

    private static double num(Map<String, String> q, String name) {
        String v = required(q, name);
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new NumberFormatException();
            }
            return d;
        } catch (NumberFormatException e) {
            throw new Failure(400, name + " must be a number, not " + v);
        }
    }

    private static double optNum(Map<String, String> q, String name) {
        return q.get(name) == null || q.get(name).isEmpty() ? 0 : num(q, name);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private synchronized String newId() {
        return String.format("%08x%016x", Instant.now().getEpochSecond(), ++idCounter);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(text(body));
            if (!e.isJsonObject()) {
                throw new Failure(400, "The body must be a JSON object");
            }
            return e.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new Failure(400, "The body is not valid JSON");
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply ok(JsonElement e) {
        return new Reply(200, gson.toJson(e));
    }
}
