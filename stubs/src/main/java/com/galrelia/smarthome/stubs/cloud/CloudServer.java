/*
 * Stand-in for the smart-home cloud, a server that commands other machines and can't be had here.
 * One small HTTP server on 127.0.0.1, its state in memory, answering the REST endpoints of the app's
 * start path (login and token refresh, roles, homes and rooms, devices and their states, commands,
 * scenes, favourites) from that state and from what the app sends. It commands no device: a command
 * only changes the state it keeps for that device.
 * Run: java -cp <stubs classes>:<gson jar> com.galrelia.smarthome.stubs.cloud.CloudServer [port] [user:password ...]
 */
package com.galrelia.smarthome.stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer {
    private static final String AREAS = "/smh/area-services/v1/areas";
    private static final String DEVICES = "/smh/device-services/v1/";
    private static final String COMMANDS = "/smh/command-services/v1/";
    private static final long TOKEN_SECONDS = 3600;

    private final HttpServer http;
    private final byte[] signingKey = new byte[32];
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<String, JsonObject> favourites = new LinkedHashMap<>();

    private CloudServer(int port) throws IOException {
        new SecureRandom().nextBytes(signingKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.addUser(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        System.out.println("cloud stand-in on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addUser(String username, String password) {
        passwords.put(username, password);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange);
            if (path.equals("/viniot/oauth/token")) {
                token(exchange, body);
                return;
            }
            String user = accessTokens.get(bearer(exchange));
            if (path.equals("/viniot/oauth/revoke")) {
                refreshTokens.remove(string(body, "token"));
                send(exchange, 200, null);
            } else if (user == null) {
                send(exchange, 401, error("unauthorized", "Full authentication is required"));
            } else {
                route(exchange, method, path, query(exchange), body, user);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 404, error("not_found", e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 400, error("bad_request", String.valueOf(e.getMessage())));
        }
    }

    /** Login (grant_type password) and refresh (grant_type refresh_token); a refresh token is used once. */
    private void token(HttpExchange exchange, JsonObject body) throws IOException {
        String user;
        if ("refresh_token".equals(string(body, "grant_type"))) {
            user = refreshTokens.remove(string(body, "refresh_token"));
            if (user == null) {
                send(exchange, 401, error("invalid_grant", "Invalid refresh token"));
                return;
            }
        } else {
            user = string(body, "username");
            if (!passwords.containsKey(user)) {
                send(exchange, 401, error("username_not_found", "Bad credentials"));
                return;
            }
            if (!passwords.get(user).equals(string(body, "password"))) {
                send(exchange, 401, error("bad_credentials", "Bad credentials"));
                return;
            }
        }
        String access = jwt(user);
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", String.valueOf(TOKEN_SECONDS));
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("id_token", access);
        JsonArray roles = new JsonArray();
        roles.add("USER");
        answer.add("roles", roles);
        send(exchange, 200, answer);
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query,
                       JsonObject body, String user) throws IOException {
        Matcher m;
        if (path.equals("/smh/auth-services/v1/vinurrs/myresources")) {
            JsonArray roles = new JsonArray();
            for (JsonObject home : homes(user)) {
                JsonObject role = new JsonObject();
                role.addProperty("role", "OWNER");
                role.addProperty("resToken", string(home, "token"));
                role.addProperty("userId", user);
                role.addProperty("account", string(home, "account"));
                roles.add(role);
            }
            ok(exchange, roles);
        } else if (path.equals(AREAS)) {
            if (method.equals("POST")) {
                ok(exchange, createArea(body, user));
            } else {
                ok(exchange, array(homes(user)));
            }
        } else if ((m = match(AREAS + "/([^/]+)/rooms", path)) != null) {
            ok(exchange, array(children(ownArea(m.group(1), user))));
        } else if ((m = match(AREAS + "/([^/]+)/rooms/([^/]+)/devices(/out)?", path)) != null) {
            JsonObject home = ownArea(m.group(1), user);
            String target = m.group(3) == null ? string(ownArea(m.group(2), user), "token") : string(home, "token");
            for (JsonElement moving : body.getAsJsonArray("movingDeviceList")) {
                device(string(moving.getAsJsonObject(), "deviceToken"), user).addProperty("areaToken", target);
            }
            ok(exchange, null);
        } else if ((m = match(AREAS + "/([^/]+)", path)) != null) {
            JsonObject area = ownArea(m.group(1), user);
            if (method.equals("PUT")) {
                merge(area, body, "token", "owner", "account");
            } else if (method.equals("DELETE")) {
                areas.remove(string(area, "token"));
            }
            ok(exchange, area);
        } else if (path.equals(DEVICES + "assignments")) {
            ownArea(query.get("home"), user);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject device : devices.values()) {
                if (string(device, "homeToken").equals(query.get("home"))
                        && (query.get("deviceToken") == null || query.get("deviceToken").equals(string(device, "deviceToken")))) {
                    list.add(device);
                }
            }
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            int size = Integer.parseInt(query.getOrDefault("pageSize", String.valueOf(Math.max(1, list.size()))));
            JsonObject content = new JsonObject();
            content.add("content", array(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))));
            ok(exchange, content);
        } else if (path.matches(DEVICES + "devices(/[^/]+)?") && method.equals("POST")) { // devices/{type}: a Wi-Fi device
            ok(exchange, createDevice(body, user));
        } else if ((m = match(DEVICES + "(?:assignments|devices)/([^/]+)", path)) != null) {
            JsonObject device = device(m.group(1), user);
            if (method.equals("PUT")) {
                merge(device, body, "token", "deviceToken", "homeToken");
            } else if (method.equals("DELETE")) {
                devices.remove(string(device, "deviceToken"));
            }
            ok(exchange, device);
        } else if (path.equals(DEVICES + "devicestates/v2")) {
            JsonArray states = new JsonArray();
            JsonArray tokens = new JsonArray();
            if (method.equals("GET")) {
                // A GET asks for every device of the home that the x-home-token header names.
                String home = exchange.getRequestHeaders().getFirst("x-home-token");
                ownArea(home, user);
                for (JsonObject device : devices.values()) {
                    if (string(device, "homeToken").equals(home)) tokens.add(string(device, "deviceToken"));
                }
            } else {
                tokens = body.getAsJsonArray("deviceTokens");
            }
            for (JsonElement token : tokens) {
                JsonObject state = new JsonObject();
                state.addProperty("thing_token", token.getAsString());
                state.addProperty("status", string(device(token.getAsString(), user), "status"));
                states.add(state);
            }
            ok(exchange, states);
        } else if ((m = match(COMMANDS + "commands/([^/]+)", path)) != null) {
            ok(exchange, command(m.group(1), body.get("commandValues"), user));
        } else if (path.equals(COMMANDS + "command-groups")) {
            if (method.equals("POST")) {
                ownArea(string(body, "homeToken"), user);
                body.addProperty("id", UUID.randomUUID().toString());
                scenes.put(string(body, "id"), body);
                ok(exchange, body);
            } else {
                ownArea(query.get("home"), user);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject scene : scenes.values()) {
                    if (string(scene, "homeToken").equals(query.get("home"))) {
                        list.add(scene);
                    }
                }
                ok(exchange, array(list));
            }
        } else if ((m = match(COMMANDS + "command-groups/([^/]+)(/executions)?", path)) != null) {
            JsonObject scene = scenes.get(m.group(1));
            if (scene == null) {
                send(exchange, 404, error("scene_not_found", "No such scene"));
                return;
            }
            ownArea(string(scene, "homeToken"), user);
            if (m.group(2) != null) {
                for (JsonElement c : scene.getAsJsonArray("commands")) {
                    JsonObject cmd = c.getAsJsonObject();
                    command(string(cmd, "deviceToken"), cmd.get("commandValues"), user);
                }
            } else if (method.equals("PUT")) {
                merge(scene, body, "id", "homeToken");
            } else if (method.equals("DELETE")) {
                scenes.remove(m.group(1));
            }
            ok(exchange, scene);
        } else if (path.equals(COMMANDS + "favorite")) {
            if (method.equals("POST")) {
                JsonObject favourite = new JsonObject();
                favourite.addProperty("id", UUID.randomUUID().toString());
                favourite.addProperty("customer", user);
                favourite.addProperty("reference", string(body, "reference"));
                favourite.addProperty("type", string(body, "type"));
                favourite.addProperty("createdAt", Instant.now().toString());
                favourite.addProperty("updatedAt", Instant.now().toString());
                favourites.put(string(favourite, "id"), favourite);
                ok(exchange, favourite);
            } else {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject favourite : favourites.values()) {
                    if (string(favourite, "customer").equals(user)
                            && (query.get("favoriteType") == null || query.get("favoriteType").equals(string(favourite, "type")))) {
                        list.add(favourite);
                    }
                }
                ok(exchange, array(list));
            }
        } else if ((m = match(COMMANDS + "favorite/([^/]+)", path)) != null) {
            JsonObject favourite = favourites.get(m.group(1));
            if (favourite == null || !string(favourite, "customer").equals(user)) {
                send(exchange, 404, error("favorite_not_found", "No such favourite"));
                return;
            }
            favourites.remove(m.group(1));
            ok(exchange, favourite);
        } else {
            send(exchange, 404, error("not_found", method + " " + path));
        }
    }

    /** A home has no parent area; a room names its home. Each home gets its own MQTT account. */
    private JsonObject createArea(JsonObject area, String user) {
        String parent = string(area, "parentAreaToken");
        if (!parent.isEmpty()) {
            ownArea(parent, user);
        } else {
            byte[] secret = new byte[12];
            new SecureRandom().nextBytes(secret);
            String account = "home-" + areas.size() + ":" + Base64.getEncoder().encodeToString(secret);
            area.addProperty("account", Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
        }
        area.addProperty("token", UUID.randomUUID().toString());
        area.addProperty("owner", user);
        areas.put(string(area, "token"), area);
        return area;
    }

    /** A new device belongs to the home that the request names and starts off-line with no values. */
    private JsonObject createDevice(JsonObject info, String user) {
        ownArea(string(info, "homeToken"), user);
        JsonObject device = new JsonObject();
        device.addProperty("assignmentToken", UUID.randomUUID().toString());
        device.addProperty("deviceToken", UUID.randomUUID().toString());
        device.addProperty("homeToken", string(info, "homeToken"));
        device.addProperty("areaToken", string(info, "homeToken"));
        device.addProperty("deviceTypeToken", string(info, "deviceTypeToken"));
        device.addProperty("deviceName", string(info, "thingLabel").isEmpty() ? string(info, "comments") : string(info, "thingLabel"));
        device.addProperty("gatewayId", string(info, "gatewayId"));
        device.addProperty("parentThingToken", string(info, "parentThingToken"));
        device.addProperty("createdDate", Instant.now().toString());
        device.addProperty("status", "OFFLINE");
        if (info.has("configurationGateway") && info.get("configurationGateway").isJsonObject()) {
            device.add("configurationGateway", info.get("configurationGateway"));
        }
        device.add("values", new JsonObject());
        devices.put(string(device, "deviceToken"), device);
        return device;
    }

    /** A command sets the values it carries on the device, which is then on-line. */
    private JsonObject command(String deviceToken, JsonElement values, String user) {
        JsonObject device = device(deviceToken, user);
        if (values != null && values.isJsonObject()) {
            merge(device.getAsJsonObject("values"), values.getAsJsonObject());
        }
        device.addProperty("status", "ONLINE");
        device.addProperty("updatedTime", Instant.now().toString());
        return device;
    }

    private List<JsonObject> homes(String user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject area : areas.values()) {
            if (string(area, "owner").equals(user) && string(area, "parentAreaToken").isEmpty()) {
                list.add(area);
            }
        }
        return list;
    }

    private List<JsonObject> children(JsonObject home) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject area : areas.values()) {
            if (string(area, "parentAreaToken").equals(string(home, "token"))) {
                list.add(area);
            }
        }
        return list;
    }

    private JsonObject ownArea(String token, String user) {
        JsonObject area = areas.get(token);
        if (area == null || !string(area, "owner").equals(user)) {
            throw new IllegalArgumentException("No such area: " + token);
        }
        return area;
    }

    private JsonObject device(String deviceToken, String user) {
        JsonObject device = devices.get(deviceToken);
        if (device == null) {
            throw new IllegalArgumentException("No such device: " + deviceToken);
        }
        ownArea(string(device, "homeToken"), user);
        return device;
    }

    /** A JWT (HS256) whose subject is the user, as the app reads the access token's "sub". */
    private String jwt(String user) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user);
        claims.addProperty("family_name", user);
        claims.addProperty("jti", UUID.randomUUID().toString());
        claims.addProperty("exp", Instant.now().getEpochSecond() + TOKEN_SECONDS);
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("^Bearer ", "");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void merge(JsonObject into, JsonObject from, String... fixed) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!List.of(fixed).contains(e.getKey())) {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorCode", code);
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement e = text.isBlank() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void ok(HttpExchange exchange, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        o.addProperty("message", "OK");
        o.add("data", data);
        send(exchange, 200, o);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
