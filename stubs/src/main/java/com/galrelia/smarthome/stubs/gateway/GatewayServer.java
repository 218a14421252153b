/*
 * Stand-in for the home's local gateway (an OpenHAB hub), a device that can't be had here. The app
 * finds it through the "openhab_ip" setting (host:port) and calls https://{openhab_ip}/rest/...; this
 * HTTPS server on 127.0.0.1 answers those calls from its state: the things paired to it (uid and the cloud
 * assignment it stands for), the last command each item got, and the Zigbee devices in its radio's range. It
 * drives no radio: a command only becomes the item's state; a binding's scan puts the devices in range into
 * its inbox, and an approved one becomes a thing under the label the app gave it, which the gateway registers at
 * the cloud (the caller's link, see cloud()). A thing's device reports its items' states, which the gateway keeps;
 * asked to refresh a thing, it sends them on as a DeviceMeasurement report to whom reports() names (the broker, in
 * a test). The app's gateway
 * credentials are kept out of its source, so the Authorization header is not checked. The certificate
 * is the caller's (a PKCS12 key store), one that the app's OpenHAB CA (res/raw/ca_openhab.pem) signed.
 * Run as the LAN device (startLan), it serves every address of this machine at port 443, the port the app's
 * https://{openhab_ip}/rest/ implies, and answers the app's "getip" broadcast on UDP port 8989 from the address the
 * phone reaches it at, which the app takes for openhab_ip; viniot/initialize keeps what the app hands a new gateway
 * (its id, the platform's MQTT host, port and account). viniot/create pairs the thing it is given (a Wi-Fi device, such
 * as the IR controller) and registers it at the cloud as an approved one.
 * Run: java -cp <stubs classes>:<gson jar> com.galrelia.smarthome.stubs.gateway.GatewayServer port keystore.p12 password
 */
package com.galrelia.smarthome.stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GatewayServer {
    private static final String REST = "/rest/";
    /** How long a binding's scan lasts, as the gateway answers it. */
    private static final int SCAN_SECONDS = 10;
    /** The LAN device's ports: HTTPS, and the discovery the app broadcasts "getip" to. */
    private static final int LAN_PORT = 443;
    private static final int DISCOVERY_PORT = 8989;

    private final HttpsServer https;
    private final Map<String, JsonObject> things = new LinkedHashMap<>();
    private final Map<String, String> items = new HashMap<>();
    private final Map<String, JsonObject> inRange = new LinkedHashMap<>();
    private final Map<String, JsonObject> inbox = new LinkedHashMap<>();
    private Function<JsonObject, String> cloud = thing -> "";
    private Consumer<String> reports = report -> { };
    private JsonObject initialized;
    private DatagramSocket discovery;

    private GatewayServer(InetSocketAddress address, File keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(address, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext(REST, this::handle);
    }

    /** Starts a gateway on 127.0.0.1 with the key and certificate in the PKCS12 file; port 0 takes a free one. */
    public static GatewayServer start(int port, File keyStore, char[] password) throws IOException, GeneralSecurityException {
        GatewayServer server = new GatewayServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), keyStore, password);
        server.https.start();
        return server;
    }

    /** Starts the gateway as the LAN device, found by the app's "getip" broadcast (see the top). */
    public static GatewayServer startLan(File keyStore, char[] password) throws IOException, GeneralSecurityException {
        GatewayServer server = new GatewayServer(new InetSocketAddress(LAN_PORT), keyStore, password);
        server.discovery = new DatagramSocket(DISCOVERY_PORT);
        server.https.start();
        Thread answers = new Thread(server::answerGetIp, "gateway-discovery");
        answers.setDaemon(true);
        answers.start();
        return server;
    }

    /** Answers each "getip" request with the port it serves, from the socket it came to, so from its address. */
    private void answerGetIp() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                JsonObject message = JsonParser.parseString(new String(request.getData(), 0, request.getLength(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"getip".equals(message.get("cmd").getAsString())) continue;
                JsonObject answer = new JsonObject();
                answer.addProperty("cmd", "getip");
                answer.addProperty("port", https.getAddress().getPort());
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // a closed socket ends the loop; a message that is not the app's is not answered
            }
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        GatewayServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2].toCharArray());
        System.out.println("gateway stand-in, openhab_ip " + server.address());
    }

    /** The value of the app's "openhab_ip" setting that reaches this gateway. */
    public String address() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        if (discovery != null) discovery.close();
        https.stop(0);
    }

    /** What viniot/initialize gave the gateway (gatewayId, platformMqttHost, port, account ...), or null. */
    public synchronized JsonObject initialized() {
        return initialized == null ? null : initialized.deepCopy();
    }

    /** A device paired to the gateway: its thing uid and the cloud assignment token it stands for. */
    public synchronized void addThing(String uid, String assignmentToken) {
        JsonObject thing = new JsonObject();
        thing.addProperty("UID", uid);
        thing.addProperty("assignmentToken", assignmentToken);
        things.put(uid, thing);
    }

    /** Where the gateway registers a thing it pairs (the cloud), which gives the thing's assignment token. */
    public synchronized void cloud(Function<JsonObject, String> register) {
        cloud = register;
    }

    /** A device that the radio reaches (its thing uid is "binding:type:bridge:mac"); a scan of its binding finds it. */
    public synchronized void inRange(String uid, String modelId) {
        String[] parts = uid.split(":");
        JsonObject properties = new JsonObject();
        properties.addProperty("modelId", modelId);
        properties.addProperty("zigbee_macaddress", parts[parts.length - 1]);
        JsonObject device = new JsonObject();
        device.addProperty("thingUID", uid);
        device.addProperty("thingTypeUID", parts[0] + ":" + parts[1]);
        device.addProperty("bridgeUID", parts[0] + ":coordinator:" + parts[2]);
        device.addProperty("label", modelId);
        device.addProperty("flag", "NEW");
        device.addProperty("representationProperty", "zigbee_macaddress");
        device.add("properties", properties);
        inRange.put(uid, device);
    }

    /** Where the gateway sends the reports that a refresh asks for (the MQTT broker, as a test wires it). */
    public synchronized void reports(Consumer<String> send) {
        reports = send;
    }

    /** The device behind a paired thing, known to the cloud by deviceToken, reports an item's state. */
    public synchronized void report(String uid, String deviceToken, String item, String state) {
        JsonObject thing = things.get(uid);
        thing.addProperty("deviceToken", deviceToken);
        if (!thing.has("values")) thing.add("values", new JsonObject());
        thing.getAsJsonObject("values").addProperty(item, state);
    }

    /** The thing as the gateway keeps it now, or null. */
    public synchronized JsonObject thing(String uid) {
        JsonObject thing = things.get(uid);
        return thing == null ? null : thing.deepCopy();
    }

    /** The last command an item got (its state), or null. */
    public synchronized String item(String name) {
        return items.get(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(REST.length());
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("inbox")) {
            send(exchange, 200, new Gson().toJson(new ArrayList<>(inbox.values())));
        } else if (method.equals("POST") && path.startsWith("discovery/bindings/") && path.endsWith("/scan")) {
            String binding = path.split("/")[2];
            inRange.forEach((uid, device) -> {
                if (uid.startsWith(binding + ":") && !things.containsKey(uid)) inbox.put(uid, device);
            });
            send(exchange, 200, String.valueOf(SCAN_SECONDS));
        } else if (method.equals("POST") && path.startsWith("viniot/inbox/") && path.endsWith("/approve")) {
            String uid = path.substring("viniot/inbox/".length(), path.length() - "/approve".length());
            JsonObject found = inbox.remove(uid);
            if (found != null) {
                JsonObject thing = found.deepCopy();
                thing.addProperty("UID", uid);
                thing.addProperty("label", body);
                thing.addProperty("assignmentToken", cloud.apply(thing));
                things.put(uid, thing);
            }
            send(exchange, found == null ? 404 : 200, null);
        } else if (method.equals("POST") && path.startsWith("items/")) {
            items.put(path.substring("items/".length()), body);
            send(exchange, 200, null);
        } else if (method.equals("PUT") && path.startsWith("viniot/update/")) {
            JsonObject thing = things.get(path.substring("viniot/update/".length()));
            if (thing != null) {
                JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> thing.add(e.getKey(), e.getValue()));
            }
            send(exchange, thing == null ? 404 : 200, null);
        } else if (method.equals("GET") && path.startsWith("viniot/refresh/")) {
            JsonObject thing = things.get(path.substring("viniot/refresh/".length()));
            if (thing != null && thing.has("values")) {
                JsonObject report = new JsonObject();
                report.addProperty("thing_token", thing.get("deviceToken").getAsString());
                report.addProperty("at_ts", String.valueOf(System.currentTimeMillis() / 1000));
                report.addProperty("type", "DeviceMeasurement");
                report.add("values", thing.get("values"));
                reports.accept(report.toString());
            }
            send(exchange, thing == null ? 404 : 200, null);
        } else if (method.equals("POST") && path.equals("viniot/initialize")) {
            initialized = JsonParser.parseString(body).getAsJsonObject();
            send(exchange, 200, null);
        } else if (method.equals("POST") && path.equals("viniot/create")) {
            JsonObject thing = JsonParser.parseString(body).getAsJsonObject();
            thing.add("thingTypeUID", thing.get("thingTypeUid"));
            String uid = thing.get("thingTypeUid").getAsString() + ":" + thing.get("thingId").getAsString();
            thing.addProperty("UID", uid);
            thing.addProperty("assignmentToken", cloud.apply(thing));
            things.put(uid, thing);
            send(exchange, 200, null);
        } else if (method.equals("POST") && path.equals("viniot/replaceThing")) {
            send(exchange, replace(JsonParser.parseString(body).getAsJsonObject()), null);
        } else {
            send(exchange, 404, null);
        }
    }

    /**
     * The new device takes the faulty one's place: its thing stands for the old assignment, and the old
     * thing leaves the gateway. Both things must be paired (404) and each
     * uid must go with the assignment it stands for (400).
     */
    private int replace(JsonObject request) {
        JsonObject old = things.get(request.get("oldUid").getAsString());
        JsonObject replacement = things.get(request.get("newUid").getAsString());
        if (old == null || replacement == null) return 404;
        if (!old.get("assignmentToken").equals(request.get("oldAssignmentToken"))
                || !replacement.get("assignmentToken").equals(request.get("newAssignmentToken"))) return 400;
        replacement.add("assignmentToken", old.get("assignmentToken"));
        things.remove(old.get("UID").getAsString());
        return 200;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
