/*
 * Stand-in for the smart-home cloud, a server that commands other machines and can't be had here.
 * One small HTTP server on 127.0.0.1, its state in memory, answering the REST endpoints of the app's
 * start path (login and token refresh; sign-up activated by OTP, a forgotten password's reset, the password's change,
 * the profile and the language; the pictures uploaded for a profile, a home or a room, served back at the address the
 * upload answers; roles, homes and rooms, devices and their states, commands,
 * scenes, automation rules, favourites, the camera API under v1.0/api/; invitations of members to a home, and the user look-up
 * they start from; the staff's apartments, their hand-over to a customer by OTP and their return; each home's
 * notification history, written as those events happen; firmware updates (OTA), whose progress and
 * acknowledgement a gateway would send by MQTT, as it does a scene run's result: gateway() hands those messages to the
 * caller's transport, once the answer carrying their trans_code has gone out; IR codes learned by an IR controller,
 * whose capture and the save's confirmation go the same way;
 * the device types' installation guides, as their pages' image names; the provinces, icons, IR code library and error
 * messages a run gives it; the trust check of the devices a factory made, as a run registers them) from
 * that state and from what the app sends. An OTP or a new password goes to no phone or mailbox and a push to no
 * device: otpSentTo, passwordSentTo and pushTo tell them, as the customer's phone or mailbox would. It commands no
 * device: a command only changes the state it keeps
 * for that device, whose new state goes to gateway() as the device reports it on its home's persistence event topic; a camera's events are the ones given to addCameraEvent, as a camera would upload them;
 * the messages about who holds a camera's room (a request for it, its holder's answer) go to gateway() on the phone's topic.
 * Run: java -cp <stubs classes>:<gson jar> com.galrelia.smarthome.stubs.cloud.CloudServer [port] [user:password ...]
 */
package com.galrelia.smarthome.stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer {
    private static final String AREAS = "/smh/area-services/v1/areas";
    private static final String DEVICES = "/smh/device-services/v1/";
    private static final String COMMANDS = "/smh/command-services/v1/";
    private static final String CAMERA = "/v1.0/api/";
    private static final String INVITATIONS = "/smh/user-services/v1/invitations";
    private static final String DEPLOY = "/smh/customer-deployment-services/v1/";
    private static final long TOKEN_SECONDS = 3600;

    private final HttpServer http;
    private final byte[] signingKey = new byte[32];
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> inactive = new HashSet<>();
    private final Map<String, String> passwordsSent = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, String> languages = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<String, JsonObject> favourites = new LinkedHashMap<>();
    private final Map<String, JsonObject> rules = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> cameraEvents = new HashMap<>();
    private final Map<String, List<JsonObject>> measurements = new HashMap<>();
    private final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    private final Map<String, String> roles = new HashMap<>();
    private final List<JsonObject> apartments = new ArrayList<>();
    private final Map<String, JsonObject> otps = new HashMap<>();
    private final Map<String, String> otpByPhone = new HashMap<>();
    private final Map<String, JsonObject> pushes = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, JsonObject> otaStates = new HashMap<>();
    private final Map<String, List<JsonObject>> plans = new HashMap<>();
    private final Map<String, List<JsonObject>> stateHistory = new HashMap<>();
    private final Map<String, List<JsonObject>> learnedIr = new HashMap<>();
    private final List<JsonObject> manuals = new ArrayList<>();
    private final List<JsonObject> made = new ArrayList<>();
    private final List<JsonObject> provinces = new ArrayList<>();
    private final List<JsonObject> images = new ArrayList<>();
    private final List<JsonObject> irBrands = new ArrayList<>();
    private final List<JsonObject> irCodeSets = new ArrayList<>();
    private final List<JsonObject> errorMessages = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private BiConsumer<String, String> gateway = (topic, message) -> { };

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

    /** A staff account (DEPLOY, OPERATOR or SALE), whose login names that role first. */
    public synchronized void addUser(String username, String password, String role) {
        passwords.put(username, password);
        roles.put(username, role);
    }

    /**
     * An apartment of a project, its home owned by the staff member: the province, project and
     * building are made the first time they are named. Returns the home's token.
     */
    public synchronized String addApartment(String staff, String province, String project, String building, String name) {
        JsonObject home = new JsonObject();
        home.addProperty("name", name);
        home = createArea(home, staff);
        JsonObject apartment = new JsonObject();
        apartment.addProperty("id", UUID.randomUUID().toString());
        apartment.addProperty("homeName", name);
        apartment.addProperty("homeToken", string(home, "token"));
        apartment.addProperty("provinceName", province);
        apartment.addProperty("projectName", project);
        apartment.addProperty("buildingName", building);
        apartment.addProperty("createdTime", Instant.now().toString());
        apartments.add(apartment);
        return string(home, "token");
    }

    /** The last OTP sent to a phone number or e-mail address, or null. */
    public synchronized String otpSentTo(String phone) {
        return otpByPhone.get(phone);
    }

    /** The new password the cloud sent to a user whose reset was confirmed, or null. */
    public synchronized String passwordSentTo(String user) {
        return passwordsSent.get(user);
    }

    /** The language a user chose for the cloud's messages, or null. */
    public synchronized String language(String user) {
        return languages.get(user);
    }

    /** Publishes a firmware version for a device model; devices of that model may update to it. */
    public synchronized void addFirmware(String modelId, String version) {
        firmware.put(modelId, version);
    }

    /** The model and firmware version a device reports. */
    public synchronized void setFirmware(String deviceToken, String modelId, String version) {
        JsonObject device = devices.get(deviceToken);
        device.addProperty("modelId", modelId);
        device.addProperty("firmwareVersion", version);
        device.addProperty("serialNumber", "SN-" + deviceToken);
        cameraProperties(device);
    }

    /** The maker a device reports. */
    public synchronized void setManufacturer(String deviceToken, String manufacturer) {
        devices.get(deviceToken).addProperty("manufacturer", manufacturer);
    }

    /** A rule the cloud is still deleting, as its list shows it until the gateway has let it go. */
    public synchronized void setRuleDeleting(String uid) {
        rules.get(uid).getAsJsonObject("status").addProperty("status", "deleting");
    }

    /** Publishes an installation guide: its document name and its pages' image names, in order. */
    public synchronized void addUserManual(String name, String... images) {
        JsonObject manual = new JsonObject();
        manual.addProperty("id", manuals.size() + 1);
        manual.addProperty("name", name);
        manual.addProperty("status", "ACTIVE");
        manual.addProperty("createdTime", Instant.now().toString());
        JsonArray pages = new JsonArray();
        for (String image : images) {
            pages.add(image);
        }
        JsonObject entry = new JsonObject();
        entry.add("userManual", manual);
        entry.add("imageUrls", pages);
        manuals.add(entry);
    }

    /** A province or city a home can be placed in, with its position for the weather. */
    public synchronized void addProvince(String name, String latitude, String longitude) {
        JsonObject province = named("name", name);
        province.addProperty("latitude", latitude);
        province.addProperty("longitude", longitude);
        provinces.add(province);
    }

    /** An icon of the cloud's image library (imageType such as ROOM or DEVICE), its pictures named after it. */
    public synchronized void addImage(String name, String type) {
        JsonObject image = named("imageName", name);
        image.addProperty("imageId", string(image, "id"));
        image.addProperty("imageType", type);
        for (String view : List.of("1D", "2D", "3D")) image.addProperty("icon" + view, name + "_" + view.toLowerCase() + ".png");
        images.add(image);
    }

    /** A brand of the IR code library for a device type (TV, AC ...) and its code sets, which every user may test. */
    public synchronized void addIrBrand(String typeCode, String brandName, String... codeSets) {
        JsonObject brand = irBrand(typeCode, brandName, null);
        for (String codeSet : codeSets) irCodeSet(brand, codeSet, null);
    }

    /** The text in English and Vietnamese that the app shows for an error code of the cloud's answers. */
    public synchronized void addErrorMessage(String errorCode, String english, String vietnamese) {
        JsonObject message = new JsonObject();
        message.addProperty("id", errorMessages.size() + 1);
        message.addProperty("error_code", errorCode);
        message.addProperty("message_en", english);
        message.addProperty("message_vi", vietnamese);
        errorMessages.add(message);
    }

    /** A device the factory made (its serial and MAC, either may be empty): the trust check answers for it. */
    public synchronized void addMadeDevice(String serial, String mac) {
        JsonObject device = new JsonObject();
        device.addProperty("id", String.valueOf(made.size() + 1));
        device.addProperty("serialNumber", serial);
        device.addProperty("macAddress", mac);
        made.add(device);
    }

    /** Where the gateway's MQTT messages (topic, JSON) go, e.g. a client of the broker. */
    public synchronized void gateway(BiConsumer<String, String> publish) {
        gateway = publish;
    }

    /** The functions learned for an IR device (its hardware id), in the order they were saved. */
    public synchronized List<String> learnedIr(String thingToken) {
        List<String> functions = new ArrayList<>();
        for (JsonObject learned : learnedIr.getOrDefault(thingToken, new ArrayList<>())) functions.add(string(learned, "functionName"));
        return functions;
    }

    /** The data of the last push the cloud sent to a user (a Firebase data message), or null. */
    public synchronized JsonObject pushTo(String user) {
        return pushes.get(user);
    }

    /** The reasons the staff gave when they took the home back, or null. */
    public synchronized String returnReasons(String homeToken) {
        for (JsonObject apartment : apartments) {
            if (string(apartment, "homeToken").equals(homeToken) && apartment.has("reasonRefund")) {
                return string(apartment, "reasonRefund");
            }
        }
        return null;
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
            if (path.startsWith("/viniot/viniot/") && !path.endsWith("/setLanguage")) {
                account(exchange, path.substring("/viniot/viniot/".length()), body);
                return;
            }
            byte[] picture = uploads.get(path);
            if (picture != null && method.equals("GET")) { // an uploaded picture, fetched without a session
                exchange.sendResponseHeaders(200, picture.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(picture);
                }
                return;
            }
            String user = accessTokens.get(bearer(exchange));
            if (path.equals("/viniot/oauth/revoke")) {
                refreshTokens.remove(string(body, "token"));
                send(exchange, 200, null);
            } else if (user == null) {
                send(exchange, 401, error("unauthorized", "Full authentication is required"));
            } else {
                // What the gateway reports about a call goes out after the answer, which carries its trans_code.
                BiConsumer<String, String> publish = gateway;
                List<String[]> reports = new ArrayList<>();
                gateway = (topic, message) -> reports.add(new String[] {topic, message});
                try {
                    route(exchange, method, path, query(exchange), body, user);
                } finally {
                    gateway = publish;
                    for (String[] report : reports) publish.accept(report[0], report[1]);
                }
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
            if (inactive.contains(user)) {
                send(exchange, 401, error("account_inactive", "The account is not activated"));
                return;
            }
            if (!string(body, "firebaseToken").isEmpty()) {
                pushTokens.put(user, string(body, "firebaseToken"));
            }
        }
        send(exchange, 200, login(user));
    }

    /**
     * The account calls that need no session: a sign-up, whose account stays inactive until the OTP sent to
     * its e-mail or phone activates it; a new OTP; a forgotten password, whose OTP confirmed makes the cloud
     * send a new one; a change with the old password; the removal of the user's push token at logout.
     */
    private void account(HttpExchange exchange, String action, JsonObject body) throws IOException {
        String user = string(body, action.equals("changePassword") ? "userId" : "username");
        boolean known = passwords.containsKey(user);
        switch (action) {
            case "register":
                if (known) {
                    send(exchange, 400, error("user_exists", "User " + user + " already exists"));
                    return;
                }
                passwords.put(user, string(body, "password"));
                inactive.add(user);
                otpByPhone.put(user, String.format("%06d", new SecureRandom().nextInt(1_000_000)));
                JsonObject created = userInfo(user);
                created.addProperty("inactive", true);
                send(exchange, 200, created);
                return;
            case "resendActivationCode":
            case "resetPassword":
                if (!known) {
                    send(exchange, 405, error("405", "No such account"));
                } else if (inactive.contains(user) != action.equals("resendActivationCode")) {
                    send(exchange, 400, action.equals("resetPassword")
                            ? error("user_enabled_false_can_not_call_forgot_pw", "The account is not activated")
                            : error("account_active", "The account is already activated"));
                } else {
                    otpByPhone.put(user, String.format("%06d", new SecureRandom().nextInt(1_000_000)));
                    send(exchange, 200, null);
                }
                return;
            case "activate":
            case "confirmResetPassword":
                String otp = otpByPhone.get(user);
                if (otp == null || !otp.equals(string(body, "verificationCode"))
                        || inactive.contains(user) != action.equals("activate")) {
                    send(exchange, 400, error("otp_wrong", action.equals("activate") ? "Wrong activation code." : "Could not change password."));
                    return;
                }
                otpByPhone.remove(user);
                if (action.equals("activate")) {
                    inactive.remove(user);
                    send(exchange, 200, login(user));
                } else {
                    String password = "New@" + String.format("%06d", new SecureRandom().nextInt(1_000_000)) + "a";
                    passwords.put(user, password);
                    passwordsSent.put(user, password);
                    send(exchange, 204, null);
                }
                return;
            case "changePassword":
                if (!known || !passwords.get(user).equals(string(body, "oldPassword"))) {
                    send(exchange, 400, error("bad_request", "Bad Request"));
                    return;
                }
                passwords.put(user, string(body, "newPassword"));
                JsonObject changed = new JsonObject();
                changed.add("user", profile(user));
                send(exchange, 200, changed);
                return;
            case "removeFirebaseToken":
                pushTokens.remove(user);
                send(exchange, 200, null);
                return;
            default:
                send(exchange, 404, error("not_found", action));
        }
    }

    /** A session of the user: its tokens and roles, as a login answers. */
    private JsonObject login(String user) {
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
        roles.add(this.roles.getOrDefault(user, "USER"));
        answer.add("roles", roles);
        return answer;
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query,
                       JsonObject body, String user) throws IOException {
        Matcher m;
        if (path.equals("/viniot/oidc/userinfo")) {
            if (method.equals("PUT")) {
                merge(profiles.computeIfAbsent(user, k -> new JsonObject()), body, "id", "userId", "username", "sub");
            }
            send(exchange, 200, profile(user));
        } else if (path.equals("/viniot/viniot/setLanguage")) {
            languages.put(user, string(body, "lang"));
            send(exchange, 200, null);
        } else if (path.equals("/smh/auth-services/v1/vinurrs/myresources")) {
            JsonArray roles = new JsonArray();
            for (JsonObject home : homes(user)) {
                JsonObject role = new JsonObject();
                role.addProperty("role", role(home, user));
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
        } else if (path.equals("/smh/area-services/v1/provinces")) {
            ok(exchange, array(provinces));
        } else if (path.equals("/smh/multilingual/v2/message-code")) {
            ok(exchange, array(errorMessages));
        } else if ((m = match(AREAS + "/([^/]+)/rooms", path)) != null) {
            ok(exchange, array(children(ownArea(m.group(1), user))));
        } else if ((m = match(AREAS + "/([^/]+)/rooms/([^/]+)/devices(/out)?", path)) != null) {
            JsonObject home = ownArea(m.group(1), user);
            String target = m.group(3) == null ? string(ownArea(m.group(2), user), "token") : string(home, "token");
            JsonArray moved = new JsonArray(); // the answer's data: the devices moved
            for (JsonElement moving : body.getAsJsonArray("movingDeviceList")) {
                JsonObject device = device(string(moving.getAsJsonObject(), "deviceToken"), user);
                device.addProperty("areaToken", target);
                moved.add(device);
            }
            ok(exchange, moved);
        } else if ((m = match(AREAS + "/([^/]+)", path)) != null) {
            JsonObject area = ownArea(m.group(1), user);
            if (!method.equals("GET") && string(area, "parentAreaToken").isEmpty() && !string(area, "owner").equals(user)) {
                throw new IllegalArgumentException("Only the owner changes the home " + m.group(1));
            }
            if (method.equals("PUT")) {
                merge(area, body, "token", "owner", "account");
                // Removing the gateway unbinds it from the home.
                if (string(body, "action").equals("REMOVE_GATEWAY")) area.addProperty("gatewayId", "");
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
        } else if (path.equals(DEVICES + "devices/valid")) {
            // The trust check: the made devices whose serial or MAC is the one asked for.
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject device : made) {
                if (!query.getOrDefault("serial", "").isEmpty() && query.get("serial").equals(string(device, "serialNumber"))
                        || !query.getOrDefault("mac", "").isEmpty() && query.get("mac").equalsIgnoreCase(string(device, "macAddress"))) {
                    list.add(device);
                }
            }
            ok(exchange, array(list));
        } else if (path.matches(DEVICES + "devices(/[^/]+)?") && method.equals("POST")) { // devices/{type}: a Wi-Fi device
            if (!path.equals(DEVICES + "devices") && !body.has("configurationGateway")) body.add("configurationGateway", wifiAccount(string(body, "hardwareId")));
            ok(exchange, createDevice(body, user));
        } else if (path.equals(DEVICES + "devicetypes")) {
            ok(exchange, deviceTypes(user));
        } else if ((m = match(DEVICES + "(?:assignments|devices)/([^/]+)", path)) != null) {
            JsonObject device = device(m.group(1), user);
            if (method.equals("PUT")) {
                merge(device, body, "token", "deviceToken", "homeToken");
                // The label the app sends is the device's name, as when it is created.
                if (!string(body, "thingLabel").isEmpty()) device.addProperty("deviceName", string(body, "thingLabel"));
            } else if (method.equals("DELETE")) {
                devices.remove(string(device, "deviceToken"));
            }
            String gatewayId = string(device, "gatewayId");
            if (method.equals("GET") || !path.contains("/devices/") || gatewayId.isEmpty()) {
                ok(exchange, device);
            } else {
                // A device behind a gateway: the gateway syncs the change and acks it by MQTT with the
                // transaction code that the answer carries (code 202: accepted, not yet done).
                String transCode = UUID.randomUUID().toString();
                JsonObject ack = new JsonObject();
                ack.addProperty("clientId", gatewayId);
                ack.addProperty("thing_token", string(device, "deviceToken"));
                ack.addProperty("trans_code", transCode);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.addProperty("code", 202);
                answer.addProperty("data", transCode);
                send(exchange, 200, answer);
                gateway.accept("VinIOT/VSMART/SMH/" + gatewayId + "/syncdeviceACK", ack.toString());
            }
        } else if ((m = match(DEVICES + "devices/([^/]+)/info", path)) != null) { // what the device reports of itself
            JsonObject device = device(m.group(1), user);
            JsonObject detail = new JsonObject();
            for (String key : List.of("serialNumber", "manufacturer", "macAddress")) detail.addProperty(key, string(device, key));
            detail.addProperty("modelName", string(device, "modelId"));
            JsonObject properties = new JsonObject();
            properties.addProperty("firmwareVersion", string(device, "firmwareVersion"));
            properties.addProperty("modelId", string(device, "modelId"));
            JsonObject info = new JsonObject();
            info.add("deviceInfo", detail);
            info.add("properties", properties);
            ok(exchange, info);
        } else if (path.equals(DEVICES + "ir/commands") && method.equals("POST")) {
            irSave(exchange, body, user);
        } else if (path.equals(DEVICES + "images")) {
            ok(exchange, array(images));
        } else if (path.startsWith(DEVICES + "ir/") && irCodes(exchange, method, path.substring(DEVICES.length() + 3), body, user)) {
            return;
        } else if (path.equals(DEVICES + "ir/device/deviceTypes")) {
            ok(exchange, irDeviceTypes());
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
        } else if ((m = match(DEVICES + "charts/([^/]+)", path)) != null) {
            device(m.group(1), user);
            ok(exchange, chart(m.group(1), query));
        } else if ((m = match(DEVICES + "statistics/([^/]+)", path)) != null) {
            ok(exchange, statistics(device(deviceOf(m.group(1)), user), query));
        } else if ((m = match(DEVICES + "devicestates/([^/]+)/history", path)) != null) {
            // A device's reports from..to (UTC), by its assignment token as the app sends it, or its device token.
            String token = m.group(1);
            for (JsonObject device : devices.values()) {
                if (string(device, "assignmentToken").equals(token)) token = string(device, "deviceToken");
            }
            device(token, user);
            Instant from = Instant.parse(query.get("from") + "Z");
            Instant to = Instant.parse(query.get("to") + "Z");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject report : stateHistory.getOrDefault(token, new ArrayList<>())) {
                Instant at = Instant.parse(string(report, "receivedDate"));
                if (!at.isBefore(from) && !at.isAfter(to)) list.add(report);
            }
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            int size = Integer.parseInt(query.getOrDefault("pageSize", String.valueOf(Math.max(1, list.size()))));
            JsonObject content = new JsonObject();
            content.add("content", array(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))));
            content.addProperty("totalPages", (list.size() + size - 1) / size);
            ok(exchange, content);
        } else if (path.startsWith(DEVICES + "mqtt/")) {
            // The MQTT account of the home that the x-home-token header names, kept as Base64 "user:password".
            String[] account = new String(Base64.getDecoder().decode(string(ownArea(
                    exchange.getRequestHeaders().getFirst("x-home-token"), user), "account")), StandardCharsets.UTF_8).split(":", 2);
            JsonObject mqtt = new JsonObject();
            mqtt.addProperty("mqttU", account[0]);
            mqtt.addProperty("mqttP", account[1]);
            ok(exchange, mqtt);
        } else if ((m = match(COMMANDS + "commands/schedules/([^/]+)", path)) != null) {
            device(m.group(1), user);
            ok(exchange, array(plans.getOrDefault(m.group(1), new ArrayList<>())));
        } else if ((m = match(DEVICES + "camera/([^/]+)/schedules", path)) != null) {
            JsonObject camera = device(m.group(1), user);
            ok(exchange, method.equals("GET") ? array(plans.getOrDefault(string(camera, "deviceToken"), new ArrayList<>()))
                    : new JsonPrimitive(cameraPlan(camera, method, body)));
        } else if ((m = match(COMMANDS + "commands/([^/]+)", path)) != null && isPlan(body.get("commandValues"))) {
            ok(exchange, new com.google.gson.JsonPrimitive(plan(device(m.group(1), user), body)));
        } else if ((m = match(COMMANDS + "commands/([^/]+)", path)) != null && isIrConfig(body.get("commandValues"))) {
            irConfig(exchange, device(m.group(1), user));
        } else if ((m = match(COMMANDS + "commands/([^/]+)", path)) != null) {
            ok(exchange, command(m.group(1), body.get("commandValues"), user));
        } else if (path.equals(COMMANDS + "command-groups")) {
            if (method.equals("POST")) {
                ownArea(string(body, "homeToken"), user);
                body.addProperty("id", UUID.randomUUID().toString());
                body.addProperty("syncId", UUID.randomUUID().toString());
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
                execute(scene, user);
            } else if (method.equals("PUT")) {
                merge(scene, body, "id", "homeToken");
            } else if (method.equals("DELETE")) {
                scenes.remove(m.group(1));
            }
            ok(exchange, scene);
        } else if (path.equals(COMMANDS + "rules")) {
            if (method.equals("POST")) {
                ownArea(string(body, "homeToken"), user);
                body.addProperty("id", UUID.randomUUID().toString());
                body.addProperty("uid", "rule-" + string(body, "id"));
                rules.put(string(body, "uid"), ruleStatus(body));
                ok(exchange, body);
            } else {
                ownArea(query.get("home"), user);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject rule : rules.values()) {
                    if (string(rule, "homeToken").equals(query.get("home"))) list.add(rule);
                }
                ok(exchange, array(list));
            }
        } else if ((m = match(COMMANDS + "rules/([^/]+)(/enable)?", path)) != null) {
            JsonObject rule = rules.get(m.group(1));
            if (rule == null) {
                send(exchange, 404, error("rule_not_found", "No such rule"));
                return;
            }
            ownArea(string(rule, "homeToken"), user);
            if (m.group(2) != null) {
                rule.addProperty("enable", Boolean.parseBoolean(query.get("enable")));
            } else if (method.equals("PUT")) {
                merge(rule, body, "id", "uid", "homeToken");
            } else if (method.equals("DELETE")) {
                rules.remove(m.group(1));
            }
            ok(exchange, ruleStatus(rule));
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
        } else if (path.equals(CAMERA + "devices/command")) {
            JsonElement answer = cameraCommand(body, user);
            if (answer == null) {
                send(exchange, 200, error("command_failed", "The camera did not take the command"));
                return;
            }
            ok(exchange, answer);
        } else if (path.equals(CAMERA + "devices/reset_config")) {
            // The camera's configuration goes back to its defaults: both storages on.
            JsonObject camera = device(string(body, "device_token"), user);
            camera.remove("sdcard");
            camera.remove("cloud");
            ok(exchange, new JsonObject());
        } else if (path.equals(CAMERA + "events")) {
            ok(exchange, cameraEvents(query, user));
        } else if (path.equals(CAMERA + "janus_token")) {
            JsonObject token = new JsonObject();
            token.addProperty("janus_token", UUID.randomUUID().toString());
            token.addProperty("expires_in", TOKEN_SECONDS);
            token.add("turn_servers", new JsonArray());
            ok(exchange, token);
        } else if ((m = match(CAMERA + "room/(register_owner_v2|keep_owner|revoke_owner|leave|request_owner|response_owner)", path)) != null) {
            ok(exchange, new JsonPrimitive(roomOwner(m.group(1), body, user)));
        } else if ((m = match(CAMERA + "storage-setting/([^/]+)", path)) != null) {
            JsonObject camera = device(m.group(1), user);
            JsonObject storage = new JsonObject();
            storage.add("sdcardConfig", storage(camera, "sdcard", 32768));
            storage.add("cloudConfig", storage(camera, "cloud", 10240));
            ok(exchange, storage);
        } else if ((m = match("/viniot/scim/Users/subId/([^/]+)", path)) != null) {
            if (!passwords.containsKey(m.group(1))) {
                send(exchange, 404, error("user_not_found", "No such user"));
                return;
            }
            send(exchange, 200, profile(m.group(1))); // with the phone the user gave, which a hand-over checks
        } else if (path.equals(INVITATIONS) && method.equals("POST")) {
            ok(exchange, invite(body, user));
        } else if (path.equals("/smh/user-services/v1/customer-invitations")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject invitation : invitations.values()) {
                if (query.containsKey("invitationArea") ? string(invitation, "area").equals(query.get("invitationArea"))
                        && string(ownArea(query.get("invitationArea"), user), "owner").equals(user)
                        : string(invitation, "invitee").equals(user)
                        && (query.get("status") == null || query.get("status").equals(string(invitation, "status")))) {
                    list.add(inviteeData(invitation));
                }
            }
            ok(exchange, array(list));
        } else if ((m = match(INVITATIONS + "/([^/]+)(?:/(accept|reject))?", path)) != null) {
            JsonObject invitation = invitations.get(m.group(1));
            boolean invitee = invitation != null && string(invitation, "invitee").equals(user);
            if (invitation == null || (m.group(2) != null ? !invitee
                    : !string(ownArea(string(invitation, "area"), user), "owner").equals(user))) {
                send(exchange, 404, error("invitation_not_found", "No such invitation"));
                return;
            }
            if (m.group(2) != null) {
                invitation.addProperty("status", m.group(2).equals("accept") ? "ACCEPTED" : "REJECTED");
                notify(string(invitation, "area"), m.group(2).equals("accept") ? "InvitationAccepted" : "InvitationRejected",
                        user + (m.group(2).equals("accept") ? " accepted" : " rejected") + " the invitation");
            } else if (method.equals("PUT")) {
                merge(invitation, body, "id", "area", "owner", "invitee", "status");
            } else if (method.equals("DELETE")) {
                invitations.remove(m.group(1));
            }
            ok(exchange, invitation);
        } else if (path.startsWith(COMMANDS + "ota/")) {
            ota(exchange, path.substring((COMMANDS + "ota/").length()), body, user);
        } else if (path.equals("/smh/notification-services/v1/notifications")) {
            ownArea(query.get("homeToken"), user);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject notification : notifications) {
                if (string(notification.getAsJsonObject("data"), "homeToken").equals(query.get("homeToken"))) {
                    list.add(0, notification);
                }
            }
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            int size = Integer.parseInt(query.getOrDefault("pageSize", "20"));
            JsonObject content = new JsonObject();
            content.add("content", array(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))));
            ok(exchange, content);
        } else if ((m = match("/smh/cms-services/v1/images/([^/]+)", path)) != null && method.equals("POST")) {
            ok(exchange, upload(exchange, m.group(1)));
        } else if (path.equals("/smh/cms-services/v1/user-manual/v2")) {
            ok(exchange, array(manuals));
        } else if (path.startsWith(DEPLOY)) {
            deploy(exchange, path.substring(DEPLOY.length()), query, body, user);
        } else {
            send(exchange, 404, error("not_found", method + " " + path));
        }
    }

    /** Keeps the multipart form's part "file" at a new address under the customer's images and answers that address. */
    private JsonObject upload(HttpExchange exchange, String customerId) throws IOException {
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : form.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"/]*)\"").matcher(part);
            if (start > 0 && name.find() && name.start() < start) {
                String path = "/smh/cms-services/v1/images/" + customerId + "/" + UUID.randomUUID() + "-" + name.group(1);
                uploads.put(path, part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                JsonObject file = new JsonObject();
                file.addProperty("fileUrl", baseUrl() + path.substring(1));
                return file;
            }
        }
        throw new IllegalStateException("The upload has no part \"file\"");
    }

    /** A state a sensor reported (its item, such as d1_contact or d1_battery, and value), as it reaches the cloud. */
    public synchronized void report(String deviceToken, String item, String value) {
        devices.get(deviceToken).getAsJsonObject("values").addProperty(item, value);
        JsonObject report = new JsonObject();
        report.addProperty("name", item);
        report.addProperty("value", value);
        report.addProperty("receivedDate", Instant.now().toString());
        stateHistory.computeIfAbsent(deviceToken, k -> new ArrayList<>()).add(report);
    }

    /**
     * A thing that the gateway with this id paired (its UID, thingTypeUID "binding:type" and label), as the
     * gateway registers it: a device of the gateway's home, of the thing's type. Gives its assignment token.
     */
    public synchronized String paired(String gatewayId, JsonObject thing) {
        for (JsonObject home : areas.values()) {
            if (!string(home, "gatewayId").equals(gatewayId) || !string(home, "parentAreaToken").isEmpty()) continue;
            JsonObject info = new JsonObject();
            info.addProperty("homeToken", string(home, "token"));
            info.addProperty("deviceTypeToken", string(thing, "thingTypeUID").replaceFirst("^[^:]*:", ""));
            info.addProperty("thingLabel", string(thing, "label"));
            info.addProperty("gatewayId", gatewayId);
            JsonObject config = new JsonObject();
            config.addProperty("uid", string(thing, "UID"));
            info.add("configurationGateway", config);
            return string(createDevice(info, string(home, "owner")), "assignmentToken");
        }
        throw new IllegalArgumentException("no home has gateway " + gatewayId);
    }

    /** An event a camera uploaded: its video (named ..._{start second}_...) and picture. */
    public synchronized void addCameraEvent(String deviceToken, long epochSecond, String video, String image, String type) {
        JsonObject event = new JsonObject();
        event.addProperty("timestamp", Instant.ofEpochSecond(epochSecond).toString());
        event.addProperty("event", 1);
        JsonArray videos = new JsonArray();
        videos.add(video);
        event.add("videos", videos);
        JsonArray images = new JsonArray();
        images.add(image);
        event.add("images", images);
        event.addProperty("type", type);
        cameraEvents.computeIfAbsent(deviceToken, k -> new ArrayList<>()).add(event);
    }

    /** The configuration a camera reported (JSON of the app's ConfigCamera), which its device carries. */
    public synchronized void setCameraConfiguration(String deviceToken, String configuration) {
        devices.get(deviceToken).add("configurationCamera", JsonParser.parseString(configuration));
    }

    /** The camera takes no command of that event: the cloud answers it with success false. */
    public synchronized void refuseCameraEvent(String deviceToken, int event) {
        devices.get(deviceToken).addProperty("refusedEvent", event);
    }

    /** The commands a camera was sent, oldest first, as the app built them. */
    /** A reading of one item of a device, as the device would have reported it. */
    public synchronized void addMeasurement(String deviceToken, String key, Instant at, float value) {
        JsonObject reading = new JsonObject();
        reading.addProperty("key", key);
        reading.addProperty("time", at.toString());
        reading.addProperty("value", value);
        measurements.computeIfAbsent(deviceToken, k -> new ArrayList<>()).add(reading);
    }

    /** The readings of the asked key from "from" to "to", one point per step of time × timeUnit that has any, newest first. */
    private JsonArray chart(String deviceToken, Map<String, String> query) {
        Instant from = instant(query.get("from"));
        Instant to = instant(query.get("to"));
        long step = ChronoUnit.valueOf(query.get("timeUnit")).getDuration().toMillis() * Integer.parseInt(query.get("time"));
        TreeMap<Long, List<Float>> steps = new TreeMap<>(Comparator.reverseOrder());
        for (JsonObject reading : measurements.getOrDefault(deviceToken, new ArrayList<>())) {
            Instant at = instant(string(reading, "time"));
            if (string(reading, "key").equals(query.get("key")) && !at.isBefore(from) && !at.isAfter(to)) {
                long start = from.toEpochMilli() + (at.toEpochMilli() - from.toEpochMilli()) / step * step;
                steps.computeIfAbsent(start, k -> new ArrayList<>()).add(reading.get("value").getAsFloat());
            }
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
        JsonArray points = new JsonArray();
        for (Map.Entry<Long, List<Float>> entry : steps.entrySet()) {
            JsonObject point = new JsonObject();
            point.addProperty("deviceToken", deviceToken);
            point.addProperty("eventTime", format.format(Instant.ofEpochMilli(entry.getKey())));
            point.addProperty("avgValue", entry.getValue().stream().mapToDouble(Float::doubleValue).average().getAsDouble());
            point.addProperty("maxValue", Collections.max(entry.getValue()));
            point.addProperty("minValue", Collections.min(entry.getValue()));
            point.addProperty("counts", entry.getValue().size());
            points.add(point);
        }
        return points;
    }

    /** The hourly averages (UTC date and hour) of one item's readings from "from" to "to", as the sensor charts read them. */
    private JsonArray statistics(JsonObject device, Map<String, String> query) {
        Instant from = instant(query.get("from") + "Z");
        Instant to = instant(query.get("to") + "Z");
        TreeMap<Instant, List<Float>> hours = new TreeMap<>();
        for (JsonObject reading : measurements.getOrDefault(string(device, "deviceToken"), new ArrayList<>())) {
            Instant at = instant(string(reading, "time"));
            if (string(reading, "key").equals(query.get("item")) && !at.isBefore(from) && !at.isAfter(to)) {
                hours.computeIfAbsent(at.truncatedTo(ChronoUnit.HOURS), k -> new ArrayList<>()).add(reading.get("value").getAsFloat());
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Instant, List<Float>> hour : hours.entrySet()) {
            JsonObject info = new JsonObject();
            info.addProperty("avgValue", String.valueOf(hour.getValue().stream().mapToDouble(Float::doubleValue).average().getAsDouble()));
            info.addProperty("eventDate", hour.getKey().toString().substring(0, 10));
            info.addProperty("hour", String.valueOf(hour.getKey().atZone(ZoneOffset.UTC).getHour()));
            list.add(info);
        }
        return list;
    }

    /** The device token of a device named by its assignment token, as the app sends it, or by its device token. */
    private String deviceOf(String token) {
        for (JsonObject device : devices.values()) {
            if (string(device, "assignmentToken").equals(token)) return string(device, "deviceToken");
        }
        return token;
    }

    /** Whether the phone that holds the camera's room has told the cloud that it keeps it (keep_owner). */
    public synchronized boolean roomKept(String deviceToken) {
        return devices.get(deviceToken).has("roomKept");
    }

    public synchronized List<JsonObject> cameraCommands(String deviceToken) {
        JsonObject device = devices.get(deviceToken);
        List<JsonObject> list = new ArrayList<>();
        if (device != null && device.has("cameraCommands")) {
            device.getAsJsonArray("cameraCommands").forEach(c -> list.add(c.getAsJsonObject()));
        }
        return list;
    }

    /**
     * The staff's side: provinces, projects, buildings and apartments (each a list under "content"),
     * the hand-over of an apartment to another staff member or, by an OTP sent to the customer's phone,
     * to the customer, and its return with reasons.
     */
    private void deploy(HttpExchange exchange, String path, Map<String, String> query, JsonObject body, String user)
            throws IOException {
        if (!roles.containsKey(user) && !path.equals("handover-condom/verifyOtp")) {
            send(exchange, 403, error("access_denied", "Staff only"));
            return;
        }
        List<JsonObject> list = new ArrayList<>();
        Map<String, JsonObject> seen = new LinkedHashMap<>();
        switch (path) {
            case "provinces":
                for (JsonObject a : apartments) {
                    seen.putIfAbsent(string(a, "provinceName"), named("provinceName", string(a, "provinceName")));
                }
                break;
            case "project-apartment":
                for (JsonObject a : apartments) {
                    if (id(string(a, "provinceName")).equals(query.get("provinceId"))) {
                        seen.putIfAbsent(string(a, "projectName"), named("projectName", string(a, "projectName")));
                    }
                }
                break;
            case "buildings":
                for (JsonObject a : apartments) {
                    if (id(string(a, "projectName")).equals(query.get("projectOfApartmentId"))) {
                        JsonObject building = named("buildingName", string(a, "buildingName"));
                        building.addProperty("projectOfApartmentId", id(string(a, "projectName")));
                        building.addProperty("projectOfApartmentName", string(a, "projectName"));
                        seen.putIfAbsent(string(a, "buildingName"), building);
                    }
                }
                break;
            case "homes":
                for (JsonObject a : apartments) {
                    if (id(string(a, "projectName")).equals(query.get("projectOfApartmentId"))
                            && (query.getOrDefault("buildingId", "").isEmpty() || id(string(a, "buildingName")).equals(query.get("buildingId")))
                            && string(a, "homeName").toLowerCase().contains(query.getOrDefault("condoName", "").toLowerCase())) {
                        list.add(a);
                    }
                }
                break;
            case "handover-condom":
                JsonObject handed = apartment(string(body, "homeToken"), user);
                areas.get(string(handed, "homeToken")).addProperty("owner", string(body, "userReceiveId"));
                ok(exchange, handed);
                return;
            case "handover-condom/sendOtp":
                JsonObject apartment = apartment(string(body, "homeToken"), user);
                JsonObject otp = new JsonObject();
                otp.addProperty("homeToken", string(apartment, "homeToken"));
                otp.addProperty("customer", string(body, "userReceiveId"));
                otp.addProperty("otp", String.format("%06d", new SecureRandom().nextInt(1_000_000)));
                String key = UUID.randomUUID().toString();
                otps.put(key, otp);
                otpByPhone.put(string(body, "phoneNumber"), string(otp, "otp"));
                JsonObject push = new JsonObject();
                push.addProperty("type", "ReceiveHome");
                push.addProperty("keyCheckOtp", key);
                push.addProperty("homeToken", string(apartment, "homeToken"));
                push.addProperty("homeName", string(apartment, "homeName"));
                push.addProperty("projectName", string(apartment, "projectName"));
                push.addProperty("phoneSender", string(body, "phoneNumber"));
                push.addProperty("message", "A home is handed over to you");
                pushes.put(string(body, "userReceiveId"), push);
                ok(exchange, apartment);
                return;
            case "handover-condom/verifyOtp":
                JsonObject expected = otps.get(string(body, "keyCheckOtp"));
                if (expected == null || !string(expected, "customer").equals(user)
                        || !string(expected, "otp").equals(string(body, "otpValue"))) {
                    send(exchange, 400, error("otp_invalid", "The OTP is wrong"));
                    return;
                }
                otps.remove(string(body, "keyCheckOtp"));
                areas.get(string(expected, "homeToken")).addProperty("owner", user);
                notify(string(expected, "homeToken"), "ReceiveHome", user + " received the home");
                ok(exchange, apartment(string(expected, "homeToken"), user));
                return;
            case "refund-home":
                JsonObject info = new JsonObject();
                JsonObject refund = apartment(query.get("homeToken"), null);
                info.addProperty("condomCode", string(refund, "id"));
                info.addProperty("condomName", string(refund, "homeName"));
                info.addProperty("projectName", string(refund, "projectName"));
                info.addProperty("emailSender", user);
                info.addProperty("emailReceiver", string(areas.get(query.get("homeToken")), "owner"));
                ok(exchange, info);
                return;
            case "refund-home/action":
                JsonObject returned = apartment(string(body, "homeToken"), null);
                returned.addProperty("reasonRefund", string(body, "reasonRefund"));
                areas.get(string(returned, "homeToken")).addProperty("owner", user);
                ok(exchange, returned);
                return;
            default:
                send(exchange, 404, error("not_found", path));
                return;
        }
        list.addAll(seen.values());
        JsonObject content = new JsonObject();
        content.add("content", array(list));
        ok(exchange, content);
    }

    /**
     * Firmware versions of a home's devices (info), the newer ones published for their models
     * (bymodel/check), their update states (latest), and an update (ota/{home}): the gateway reports its
     * progress and then its success on the requestOTA topic and acknowledges the command on commandACK.
     */
    private void ota(HttpExchange exchange, String path, JsonObject body, String user) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        if (path.startsWith("info/")) {
            for (JsonObject device : homeDevices(path.substring("info/".length()), user)) {
                JsonObject version = new JsonObject();
                version.addProperty("id", list.size() + 1);
                version.addProperty("name", string(device, "deviceName"));
                version.addProperty("version", string(device, "firmwareVersion"));
                version.addProperty("firmware_version", string(device, "firmwareVersion"));
                version.addProperty("spec_name", string(device, "modelId"));
                version.addProperty("model_id", string(device, "modelId"));
                version.addProperty("serial_number", string(device, "serialNumber"));
                version.addProperty("thing_token", string(device, "deviceToken"));
                list.add(version);
            }
        } else if (path.equals("bymodel/check")) {
            JsonArray specs = body.has("specs") ? body.getAsJsonArray("specs") : body.getAsJsonArray("otas");
            for (JsonElement e : specs) {
                JsonObject spec = e.getAsJsonObject();
                String latest = firmware.get(string(spec, "model_id"));
                if (latest != null && !latest.equals(string(spec, "firmware_version"))) {
                    JsonObject version = spec.deepCopy();
                    version.addProperty("version", latest);
                    version.addProperty("spec_name", string(spec, "model_id"));
                    version.addProperty("name", string(spec, "model_id") + " " + latest);
                    version.addProperty("require", 1);
                    version.addProperty("status", 1);
                    list.add(version);
                }
            }
        } else if (path.equals("latest")) {
            for (JsonElement token : body.getAsJsonArray("thing_tokens")) {
                JsonObject state = otaStates.get(token.getAsString());
                if (state != null) {
                    list.add(state);
                }
            }
        } else {
            boolean all = "update_all".equals(string(body, "command"));
            for (JsonObject device : homeDevices(path, user)) {
                String latest = firmware.get(string(device, "modelId"));
                if (latest != null && !latest.equals(string(device, "firmwareVersion"))
                        && (all || string(device, "deviceToken").equals(string(body, "deviceToken")))) {
                    update(device, latest, string(body, "command"));
                }
            }
            ok(exchange, null);
            return;
        }
        ok(exchange, array(list));
    }

    /** The gateway's side of one device's update, from the command's acknowledgement to its success. */
    private void update(JsonObject device, String version, String command) {
        String token = string(device, "deviceToken");
        String topic = "VinIOT/VSMART/" + (string(device, "gatewayId").isEmpty() ? token : string(device, "gatewayId"));
        JsonObject ack = new JsonObject();
        ack.addProperty("command", command);
        ack.addProperty("thing_token", token);
        ack.addProperty("result", "OK");
        gateway.accept(topic + "/ota/commandACK", ack.toString());
        for (int progress : new int[] {50, 100}) {
            JsonObject state = new JsonObject();
            state.addProperty("thing_token", token);
            state.addProperty("from_version", string(device, "firmwareVersion"));
            state.addProperty("to_version", version);
            state.addProperty("status", progress < 100 ? 2 : 0);
            state.addProperty("progress", progress);
            state.addProperty("result", progress < 100 ? null : "SUCCESS");
            otaStates.put(token, state);
            JsonObject message = new JsonObject();
            message.addProperty("type", "logs");
            message.add("data", state);
            gateway.accept(topic + "/requestOTA", message.toString());
        }
        device.addProperty("firmwareVersion", version);
    }

    private List<JsonObject> homeDevices(String homeToken, String user) {
        ownArea(homeToken, user);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            if (string(device, "homeToken").equals(homeToken) && !string(device, "modelId").isEmpty()) {
                list.add(device);
            }
        }
        return list;
    }

    /** A camera command is kept on the device; the storage command (35) also switches its storages. */
    private JsonElement cameraCommand(JsonObject request, String user) {
        JsonObject camera = device(string(request, "device_token"), user);
        JsonObject command = request.getAsJsonObject("command");
        if (!camera.has("cameraCommands")) {
            camera.add("cameraCommands", new JsonArray());
        }
        camera.getAsJsonArray("cameraCommands").add(command);
        if (camera.has("refusedEvent") && camera.get("refusedEvent").getAsInt() == command.get("event").getAsInt()) {
            return null;
        }
        JsonObject data = command.has("data") ? command.getAsJsonObject("data") : new JsonObject();
        if (command.get("event").getAsInt() == 35) {
            for (String storage : new String[]{"sdcard", "cloud"}) {
                if (data.has(storage)) {
                    camera.addProperty(storage, data.get(storage).getAsBoolean());
                }
            }
        }
        return new JsonObject();
    }

    /**
     * One phone (device_id) at a time owns a camera's room: registering takes it when it is free or
     * already this phone's, keeping tells whether it still is, revoking and leaving free it. Another phone asks
     * the holder for it (request_owner: the holder's phone is told on its topic); the holder answers
     * (response_owner, its accept), the room passing to the asker on yes, and the asker is told on its topic
     * whether the holder keeps it (owner true: its live view closes).
     */
    private boolean roomOwner(String action, JsonObject request, String user) {
        JsonObject camera = device(string(request, "device_token"), user);
        String phone = string(request, "device_id");
        String owner = string(camera, "roomOwner");
        String topic = "VinIOT/VSMART/" + string(camera, "deviceToken") + "/device/";
        if (action.equals("register_owner_v2") && (owner.isEmpty() || owner.equals(phone))) {
            camera.addProperty("roomOwner", phone);
            return true;
        } else if ((action.equals("revoke_owner") || action.equals("leave")) && owner.equals(phone)) {
            camera.remove("roomOwner");
        } else if (action.equals("request_owner") && !owner.isEmpty() && !owner.equals(phone)) {
            camera.addProperty("roomAsker", phone);
            gateway.accept(topic + owner, ownerMessage("camera_request_owner", "device_id", new JsonPrimitive(phone)));
            return true;
        } else if (action.equals("response_owner") && owner.equals(phone) && camera.has("roomAsker")) {
            String asker = string(camera, "roomAsker");
            boolean accept = request.has("accept") && request.get("accept").getAsBoolean();
            camera.remove("roomAsker");
            if (accept) camera.addProperty("roomOwner", asker);
            gateway.accept(topic + asker, ownerMessage("camera_owner", "owner", new JsonPrimitive(!accept)));
            return true;
        }
        if (action.equals("keep_owner") && owner.equals(phone)) camera.addProperty("roomKept", true);
        return action.equals("keep_owner") ? owner.equals(phone) : action.matches("revoke_owner|leave");
    }

    /** A message about a camera's room to one phone, as its live view reads it: {type, data: {key: value}}. */
    private static String ownerMessage(String type, String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add("data", data);
        return message.toString();
    }

    /** A camera carries its firmware version under properties, as the app's DeviceEntity reads it. */
    private static void cameraProperties(JsonObject device) {
        if (!string(device, "deviceTypeToken").matches("camera|vsm_camera")) return;
        JsonObject properties = new JsonObject();
        properties.addProperty("firmwareVersion", string(device, "firmwareVersion"));
        device.add("properties", properties);
    }

    /** The events of one camera whose time lies in [start_time, end_time] (UTC), of the asked type if one is given, a page of them. */
    private JsonObject cameraEvents(Map<String, String> query, String user) {
        String token = query.getOrDefault("device_token", "");
        device(token, user);
        Instant start = instant(query.get("start_time"));
        Instant end = instant(query.get("end_time"));
        String type = query.getOrDefault("type", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : cameraEvents.getOrDefault(token, new ArrayList<>())) {
            Instant time = Instant.parse(string(event, "timestamp"));
            if (!time.isBefore(start) && !time.isAfter(end) && (type.isEmpty() || type.equals(string(event, "type")))) {
                found.add(event);
            }
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Math.max(1, found.size()))));
        int from = Math.min(found.size(), Integer.parseInt(query.getOrDefault("page", "0")) * limit);
        JsonObject result = new JsonObject();
        result.addProperty("numResults", found.size());
        result.add("results", array(found.subList(from, Math.min(found.size(), from + limit))));
        return result;
    }

    /** "2026-01-02 03:04:05Z" or "2026-01-02T03:04:05Z". */
    private static Instant instant(String text) {
        return Instant.parse(text.trim().replace(' ', 'T'));
    }

    /** One storage of a camera: on unless switched off, its sizes in megabytes. */
    private static JsonObject storage(JsonObject camera, String name, long total) {
        JsonObject config = new JsonObject();
        config.addProperty("status", !camera.has(name) || camera.get(name).getAsBoolean() ? 1 : 0);
        config.addProperty("usedData", 0);
        config.addProperty("totalData", total);
        return config;
    }

    /** Adds an entry to a home's notification history, newest first when listed. */
    private void notify(String homeToken, String type, String body) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("homeToken", homeToken);
        data.addProperty("title", type);
        data.addProperty("bodyEn", body);
        data.addProperty("bodyVi", body);
        JsonObject notification = new JsonObject();
        notification.addProperty("id", UUID.randomUUID().toString());
        notification.addProperty("createdAt", Instant.now().toString());
        notification.addProperty("title", type);
        notification.addProperty("body", body);
        notification.add("data", data);
        notifications.add(notification);
    }

    /** The apartment of a home; with a user, one the user owns now. */
    private JsonObject apartment(String homeToken, String user) {
        for (JsonObject apartment : apartments) {
            if (string(apartment, "homeToken").equals(homeToken)
                    && (user == null || string(areas.get(homeToken), "owner").equals(user))) {
                return apartment;
            }
        }
        throw new IllegalArgumentException("No such apartment: " + homeToken);
    }

    /** A province, project or building: its id comes from its name. */
    /** A rule's run state as the gateway reports it: idle, and "DISABLED" while switched off. */
    private static JsonObject ruleStatus(JsonObject rule) {
        JsonObject status = new JsonObject();
        status.addProperty("status", "IDLE");
        status.addProperty("statusDetail", rule.has("enable") && rule.get("enable").getAsBoolean() ? "NONE" : "DISABLED");
        rule.add("status", status);
        return rule;
    }

    private static JsonObject named(String key, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(name));
        o.addProperty(key, name);
        return o;
    }

    private static String id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * An owner invites another known user to one of their homes, with a role and the rooms, devices and
     * scenes a member may use. The invitation waits until the invitee accepts or rejects it.
     */
    private JsonObject invite(JsonObject request, String user) {
        JsonObject home = ownArea(string(request, "area"), user);
        String invitee = string(request, "invitee");
        if (!string(home, "owner").equals(user)) {
            throw new IllegalArgumentException("Not the owner of " + string(home, "token"));
        }
        if (!passwords.containsKey(invitee) || invitee.equals(user)) {
            throw new IllegalStateException(invitee.equals(user) ? "could not invite yourself" : "No such user: " + invitee);
        }
        JsonObject invitation = new JsonObject();
        invitation.addProperty("id", UUID.randomUUID().toString());
        invitation.addProperty("area", string(home, "token"));
        invitation.addProperty("areaName", string(home, "name"));
        invitation.addProperty("owner", user);
        invitation.addProperty("invitee", invitee);
        invitation.addProperty("role", string(request, "role"));
        invitation.addProperty("status", "PENDING");
        for (String key : List.of("allowedAreas", "allowedDevices", "allowedScenes")) {
            invitation.add(key, request.has(key) && request.get(key).isJsonArray() ? request.get(key) : new JsonArray());
        }
        invitation.addProperty("createdAt", Instant.now().toString());
        invitations.put(string(invitation, "id"), invitation);
        return invitation;
    }

    /** One invitation as the app lists it: its owner, invitee, the invitation itself and its home. */
    private JsonObject inviteeData(JsonObject invitation) {
        JsonObject data = new JsonObject();
        data.add("owner", userInfo(string(invitation, "owner")));
        data.add("invitee", userInfo(string(invitation, "invitee")));
        data.add("invitation", invitation);
        data.add("area", areas.get(string(invitation, "area")));
        return data;
    }

    /** What the cloud tells of a user: the name is the user's id. */
    private static JsonObject userInfo(String user) {
        JsonObject info = new JsonObject();
        info.addProperty("id", user);
        info.addProperty("sub", user);
        info.addProperty("username", user);
        info.addProperty("email", user);
        info.addProperty("firstName", user.replaceFirst("@.*", ""));
        info.addProperty("lastName", "");
        return info;
    }

    /** What the cloud tells of a user, with the changes the user made to the profile. */
    private JsonObject profile(String user) {
        JsonObject profile = userInfo(user);
        merge(profile, profiles.getOrDefault(user, new JsonObject()));
        return profile;
    }

    /** OWNER for the home's owner, else the role of the invitation the user accepted. */
    private String role(JsonObject home, String user) {
        for (JsonObject invitation : invitations.values()) {
            if (string(invitation, "area").equals(string(home, "token")) && string(invitation, "invitee").equals(user)
                    && string(invitation, "status").equals("ACCEPTED")) {
                return string(invitation, "role");
            }
        }
        return "OWNER";
    }

    /** Whether the user may use the home: its owner, or an invitee who accepted. */
    private boolean member(JsonObject home, String user) {
        if (string(home, "owner").equals(user)) {
            return true;
        }
        for (JsonObject invitation : invitations.values()) {
            if (string(invitation, "area").equals(string(home, "token")) && string(invitation, "invitee").equals(user)
                    && string(invitation, "status").equals("ACCEPTED")) {
                return true;
            }
        }
        return false;
    }

    /** The types of the devices in the user's homes. */
    private JsonArray deviceTypes(String user) {
        Map<String, JsonObject> types = new LinkedHashMap<>();
        for (JsonObject home : homes(user)) {
            for (JsonObject device : devices.values()) {
                String type = string(device, "deviceTypeToken");
                if (string(device, "homeToken").equals(string(home, "token")) && !type.isEmpty()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("deviceTypeToken", type);
                    entry.addProperty("token", type);
                    entry.addProperty("name", type);
                    types.put(type, entry);
                }
            }
        }
        return array(new ArrayList<>(types.values()));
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

    /**
     * A Wi-Fi device's MQTT account on the cloud's broker: its hardware id as user, a new password (encrypted with the
     * app's key, AES of its SHA-256, as the app decrypts it) and the topic it reports its state on.
     */
    private static JsonObject wifiAccount(String hardwareId) throws IOException {
        JsonObject account = new JsonObject();
        account.addProperty("mqttU", hardwareId);
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = java.security.MessageDigest.getInstance("SHA-256").digest("YOUR_MQTT_DECRYPT_KEY".getBytes(StandardCharsets.UTF_8));
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(key, 16), "AES"));
            account.addProperty("mqttP", Base64.getEncoder().encodeToString(cipher.doFinal(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        account.addProperty("state_topic", "VSM/DMP/VSMART/SMH/" + hardwareId + "/telemetry");
        return account;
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
        cameraProperties(device);
        if (string(device, "deviceTypeToken").matches("camera|vsm_camera")) device.add("configurationCamera", cameraServers(string(device, "deviceToken")));
        devices.put(string(device, "deviceToken"), device);
        return device;
    }

    /**
     * What a new camera is told to reach: the cloud's broker on this machine (its TLS port, src/test/mqtt/mosquitto.conf),
     * the Janus gateway of the smarthome.janus.uri setting and a room there named after the camera's token.
     */
    private JsonObject cameraServers(String deviceToken) {
        URI janus = URI.create(System.getProperty("smarthome.janus.uri", ""));
        JsonObject config = new JsonObject();
        config.addProperty("cloud_ip", http.getAddress().getAddress().getHostAddress());
        config.addProperty("cloud_port", "32123");
        config.addProperty("webrtc_sig_server_ip", janus.getHost());
        config.addProperty("webrtc_sig_server_port", janus.getPort() < 0 ? "" : String.valueOf(janus.getPort()));
        config.addProperty("webrtc_roomid", deviceToken);
        return config;
    }

    /**
     * A scene run: each device gets its command, and the home's gateway reports on commandGroupExecResult
     * each device's result, FAILED for a device that the home no longer has.
     */
    private void execute(JsonObject scene, String user) {
        JsonObject results = new JsonObject();
        for (JsonElement c : scene.getAsJsonArray("commands")) {
            JsonObject cmd = c.getAsJsonObject();
            boolean known = devices.containsKey(string(cmd, "deviceToken"));
            if (known) command(string(cmd, "deviceToken"), cmd.get("commandValues"), user);
            results.addProperty(string(cmd, "deviceToken"), known ? "SUCCESS" : "FAILED");
        }
        JsonObject result = new JsonObject();
        result.addProperty("trans_code", UUID.randomUUID().toString());
        for (String key : List.of("id", "name", "syncId")) result.addProperty(key, string(scene, key));
        result.add("results", results);
        gateway.accept("VinIOT/VSMART/" + string(areas.get(string(scene, "homeToken")), "gatewayId") + "/commandGroupExecResult",
                result.toString());
    }

    private static boolean isIrConfig(JsonElement values) {
        return values != null && values.isJsonObject() && string(values.getAsJsonObject(), "value").equals("irconfig");
    }

    /**
     * An IR controller told to learn: the answer is the transaction code, and once the user has pointed the
     * remote at it the controller reports the captured signal on its irlearn topic under that code.
     */
    private void irConfig(HttpExchange exchange, JsonObject controller) throws IOException {
        String transCode = UUID.randomUUID().toString();
        ok(exchange, new JsonPrimitive(transCode));
        JsonObject values = new JsonObject();
        values.addProperty("status", "success");
        JsonObject message = new JsonObject();
        message.addProperty("thing_token", string(controller, "deviceToken"));
        message.addProperty("trans_code", transCode);
        message.add("values", values);
        gateway.accept("VinIOT/VSMART/SMH/" + string(controller, "deviceToken") + "/irlearn", message.toString());
    }

    /** A learned function saved for an IR device (its thingToken); the user's data topic confirms it under its code. */
    private void irSave(HttpExchange exchange, JsonObject learned, String user) throws IOException {
        learnedIr.computeIfAbsent(string(learned, "thingToken"), k -> new ArrayList<>()).add(learned);
        ok(exchange, null);
        JsonObject confirm = new JsonObject();
        confirm.addProperty("trans_code", string(learned, "transCode"));
        confirm.addProperty("code", 1);
        confirm.addProperty("type", "irsave");
        confirm.addProperty("data", string(learned, "functionName"));
        gateway.accept("VinIOT/user/" + user + "/data", confirm.toString());
    }

    /**
     * The IR code library: its brands of a device type and their code sets (trusted), and those a user added (a brand
     * named, a code set learned), which only that user lists. False for a path that is not the library's.
     */
    private boolean irCodes(HttpExchange exchange, String method, String path, JsonObject body, String user) throws IOException {
        Matcher m;
        List<JsonObject> list = new ArrayList<>();
        if ((m = match("device/deviceTypeBrandNames/typeCode/([^/]+)|customer/brand/([^/]+)", path)) != null) {
            for (JsonObject brand : irBrands) {
                if (string(brand, "type").equals(m.group(1) != null ? m.group(1) : m.group(2))
                        && string(brand, "user").equals(m.group(1) != null ? "" : user)) list.add(brand);
            }
        } else if ((m = match("device/deviceCodeSetNames/[^/]+/([^/]+)|customer/codeset/([^/]+)", path)) != null) {
            for (JsonObject codeSet : irCodeSets) {
                if (string(codeSet, "deviceTypeBrandId").equals(m.group(1) != null ? m.group(1) : m.group(2))
                        && string(codeSet, "user").equals(m.group(1) != null ? "" : user)) list.add(codeSet);
            }
        } else if (path.equals("brands") && method.equals("POST")) {
            JsonObject brand = irBrand(string(body, "typeCode"), string(body, "brandName"), user);
            JsonObject created = new JsonObject();
            created.addProperty("brandCode", string(brand, "brandCode"));
            ok(exchange, created);
            return true;
        } else if (path.equals("codesets") && method.equals("POST")) {
            ok(exchange, irCodeSet(irBrandOf(string(body, "brandCode")), string(body, "codeSetName"), user));
            return true;
        } else if ((m = match("codesets/[^/]+/([^/]+)/([^/]+)", path)) != null && method.equals("DELETE")) {
            String brand = string(irBrandOf(m.group(1)), "brandCode");
            String name = m.group(2);
            irCodeSets.removeIf(c -> string(c, "deviceTypeBrandId").equals(brand) && string(c, "codeSetName").equals(name)
                    && string(c, "user").equals(user));
            ok(exchange, null);
            return true;
        } else {
            return false;
        }
        ok(exchange, array(list));
        return true;
    }

    /** A brand of a device type, the library's (no user) or a user's; its id is its code. */
    private JsonObject irBrand(String typeCode, String brandName, String user) {
        JsonObject brand = named("brandName", brandName);
        brand.addProperty("brand", brandName);
        brand.addProperty("brandId", string(brand, "id"));
        brand.addProperty("brandCode", string(brand, "id"));
        brand.addProperty("type", typeCode);
        brand.addProperty("displayed", true);
        brand.addProperty("trusted", user == null);
        brand.addProperty("fromUser", user != null);
        if (user != null) brand.addProperty("user", user);
        irBrands.add(brand);
        return brand;
    }

    private JsonObject irBrandOf(String brandCode) {
        for (JsonObject brand : irBrands) {
            if (string(brand, "brandCode").equals(brandCode)) return brand;
        }
        throw new IllegalArgumentException("No such IR brand: " + brandCode);
    }

    private JsonObject irCodeSet(JsonObject brand, String name, String user) {
        JsonObject codeSet = new JsonObject();
        codeSet.addProperty("id", UUID.randomUUID().toString());
        codeSet.addProperty("codeSetName", name);
        codeSet.addProperty("deviceTypeBrandId", string(brand, "brandCode"));
        codeSet.addProperty("isTrusted", user == null);
        codeSet.addProperty("isDisplay", true);
        codeSet.addProperty("fromUser", user != null);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("toggle", false);
        codeSet.add("metadata", metadata);
        if (user != null) codeSet.addProperty("user", user);
        irCodeSets.add(codeSet);
        return codeSet;
    }

    /** The kinds of device an IR controller can learn or drive, by their type codes. */
    private static JsonArray irDeviceTypes() {
        JsonArray types = new JsonArray();
        String[][] catalogue = {{"TV", "TV"}, {"Air Conditioner", "AC"}, {"Fan", "FAN"}, {"Light", "LIGHT"}};
        for (int i = 0; i < catalogue.length; i++) {
            JsonObject type = new JsonObject();
            type.addProperty("id", i + 1);
            type.addProperty("typeName", catalogue[i][0]);
            type.addProperty("typeCode", catalogue[i][1]);
            type.addProperty("displayed", true);
            types.add(type);
        }
        return types;
    }

    /**
     * A command sets the values it carries on the device, which is then on-line; the new state of the commanded item
     * comes back as the device sends it, on the event topic of its home's persistence device.
     */
    private JsonObject command(String deviceToken, JsonElement values, String user) {
        JsonObject device = device(deviceToken, user);
        if (values != null && values.isJsonObject()) {
            merge(device.getAsJsonObject("values"), values.getAsJsonObject());
            state(device, values.getAsJsonObject());
        }
        device.addProperty("status", "ONLINE");
        device.addProperty("updatedTime", Instant.now().toString());
        return device;
    }

    /** An item's new state (DeviceMeasurement), as the gateway reports it on its persistence device's event_topic. */
    private void state(JsonObject device, JsonObject command) {
        for (JsonObject persistence : devices.values()) {
            JsonElement config = persistence.get("configurationGateway");
            if (!command.has("item_name") || !command.has("value") || !string(persistence, "deviceTypeToken").equals("persistence")
                    || !string(persistence, "homeToken").equals(string(device, "homeToken")) || config == null) continue;
            String gatewayId = string(areas.get(string(device, "homeToken")), "gatewayId");
            JsonElement value = command.get("value");
            JsonObject values = new JsonObject();
            values.addProperty(string(command, "item_name"), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            values.add("itemState", values.get(string(command, "item_name")));
            gateway.accept(string(config.getAsJsonObject(), "event_topic").replace("$gateway_id", gatewayId),
                    measurement(gatewayId, device, values).toString());
        }
    }

    /** A device's values as its gateway (clientId) reports them (DeviceMeasurement, at_ts). */
    private static JsonObject measurement(String clientId, JsonObject device, JsonObject values) {
        JsonObject message = new JsonObject();
        message.addProperty("clientId", clientId);
        message.addProperty("thing_token", string(device, "deviceToken"));
        message.addProperty("type", "DeviceMeasurement");
        message.addProperty("at_ts", String.valueOf(Instant.now().getEpochSecond()));
        message.add("values", values);
        return message;
    }

    private static boolean isPlan(JsonElement values) {
        return values != null && values.isJsonObject() && values.getAsJsonObject().get("value") instanceof JsonObject
                && values.getAsJsonObject().getAsJsonObject("value").has("cmd_type");
    }

    /**
     * A schedule or countdown command (commandValues {item_name, value {cmd_type, schedule|countdown}}): the
     * device's plans change as the device would change them, and the device's schedule_status report goes to
     * the gateway's transport with the transaction code that the answer carries.
     */
    private String plan(JsonObject device, JsonObject body) {
        JsonObject value = body.getAsJsonObject("commandValues").getAsJsonObject("value");
        String cmd = string(value, "cmd_type");
        String type = value.has("countdown") ? "COUNTDOWN" : "SCHEDULE";
        JsonObject config = value.has("countdown") ? value.getAsJsonObject("countdown") : value.getAsJsonObject("schedule");
        List<JsonObject> list = plans.computeIfAbsent(string(device, "deviceToken"), k -> new ArrayList<>());
        JsonObject found = null;
        for (JsonObject plan : list) {
            JsonObject old = plan.getAsJsonObject("config");
            boolean same = type.equals("COUNTDOWN") ? string(old, "channel").equals(string(config, "channel"))
                    : (config.has("schedule_id") && string(old, "schedule_id").equals(string(config, "schedule_id")))
                    || (config.has("id") && string(old, "id").equals(string(config, "id")));
            if (string(plan, "event_type").equals(type) && same) found = plan;
        }
        if (cmd.equals("delete_all")) {
            list.removeIf(plan -> string(plan, "event_type").equals(type));
        } else if (cmd.equals("create")) {
            if (found == null) {
                found = new JsonObject();
                found.addProperty("event_type", type);
                found.addProperty("type", type.toLowerCase());
                found.addProperty("thing_token", string(device, "deviceToken"));
                list.add(found);
                if (type.equals("SCHEDULE")) config.addProperty("schedule_id", list.size());
            }
            found.add("config", config);
            found.addProperty("status", "CREATED");
        } else if (found != null) {
            found.addProperty("status", cmd.equals("delete") ? "DELETED" : cmd.equals("pause") ? "PAUSED" : "RESUMED");
        }
        String transCode = UUID.randomUUID().toString();
        JsonObject status = new JsonObject();
        status.addProperty("status", cmd.equals("create") || cmd.equals("delete_all") || found != null ? "SUCCESS" : "FAILED");
        status.addProperty("trans_code", transCode);
        status.addProperty("cmd_type", cmd);
        status.addProperty("type", type.toLowerCase());
        JsonObject values = new JsonObject();
        values.addProperty(string(body.getAsJsonObject("commandValues"), "item_name") + "_schedule_status", status.toString());
        String gatewayId = string(device, "gatewayId");
        String client = gatewayId.isEmpty() ? string(device, "deviceToken") : gatewayId;
        JsonObject message = measurement(client, device, values);
        message.addProperty("trans_code", transCode);
        gateway.accept("VinIOT/VSMART/" + client + "/schedule_status", message.toString());
        return transCode;
    }

    /**
     * A camera's alert schedule (commandValues {value {schcam {id, timer_start, timer_end, days, value}}}): POST adds
     * it (id 0) or changes the one of its id, DELETE removes the one of its id; the camera's schcam_schedule_status
     * report goes to its topic with the transaction code that the answer carries.
     */
    private String cameraPlan(JsonObject camera, String method, JsonObject body) {
        JsonObject schcam = body.getAsJsonObject("commandValues").getAsJsonObject("value").getAsJsonObject("schcam");
        List<JsonObject> list = plans.computeIfAbsent(string(camera, "deviceToken"), k -> new ArrayList<>());
        JsonObject found = null;
        for (JsonObject plan : list) if (string(plan.getAsJsonObject("config"), "id").equals(string(schcam, "id"))) found = plan;
        boolean done = found != null || method.equals("POST");
        if (method.equals("DELETE")) {
            list.remove(found);
        } else {
            if (found == null) {
                found = new JsonObject();
                found.addProperty("event_type", "SCHEDULE");
                found.addProperty("item_name", "schcam");
                found.addProperty("thing_token", string(camera, "deviceToken"));
                list.add(found);
                camera.addProperty("scheduleIds", camera.has("scheduleIds") ? camera.get("scheduleIds").getAsInt() + 1 : 1);
                schcam.add("id", camera.get("scheduleIds"));
            }
            found.add("config", schcam);
            found.addProperty("status", "CREATED");
        }
        String transCode = UUID.randomUUID().toString();
        JsonObject status = new JsonObject();
        status.addProperty("status", done ? "SUCCESS" : "FAILED");
        status.addProperty("code", done ? "200" : "404");
        status.addProperty("trans_code", transCode);
        JsonObject values = new JsonObject();
        values.addProperty("schcam_schedule_status", status.toString());
        JsonObject message = measurement(string(camera, "deviceToken"), camera, values);
        message.addProperty("trans_code", transCode);
        gateway.accept("VinIOT/VSMART/" + string(camera, "deviceToken") + "/schedule_status", message.toString());
        return transCode;
    }

    private List<JsonObject> homes(String user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject area : areas.values()) {
            if (member(area, user) && string(area, "parentAreaToken").isEmpty()) {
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
        JsonObject home = area == null || string(area, "parentAreaToken").isEmpty() ? area : areas.get(string(area, "parentAreaToken"));
        if (area == null || home == null || !member(home, user)) {
            throw new IllegalArgumentException("No such area: " + token);
        }
        return area;
    }

    private JsonObject device(String deviceToken, String user) {
        JsonObject device = devices.get(deviceToken);
        // assignments/{token}: the app names a device there by its assignment token.
        for (JsonObject d : devices.values()) if (device == null && string(d, "assignmentToken").equals(deviceToken)) device = d;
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
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/")) {
            return new JsonObject(); // a file upload, which its route reads
        }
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
