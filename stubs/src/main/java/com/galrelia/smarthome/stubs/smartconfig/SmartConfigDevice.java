/*
 * Stand-in for a Wi-Fi device that the app sets up by smart config (the IR controller), a device that can't be
 * had here. It is near one Wi-Fi network (the name and password it is made with) and joins it when EspTouch hands
 * it those; put it in range with com.espressif.iot.esptouch.EsptouchTask.inRange(bssid, device). Once joined, it
 * serves HTTPS on 127.0.0.1 at port 8081 with the caller's certificate (a PKCS12 key store naming 127.0.0.1):
 * POST /mqtt_conf keeps the MQTT settings it is given ("flag,host,port,user,password"), and GET /mqtt_status
 * answers 1 once it has them, else 0 (also to the first asks after them that connectsAfter names).
 */
package com.galrelia.smarthome.stubs.smartconfig;

import com.espressif.iot.esptouch.EsptouchTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SmartConfigDevice implements EsptouchTask.Device {
    private static final int PORT = 8081;

    private final byte[] ssid;
    private final byte[] password;
    private final SSLContext tls;
    private HttpsServer https;
    private String mqttConf;
    private int connecting;

    public SmartConfigDevice(String ssid, String password, File keyStore, char[] storePassword)
            throws IOException, GeneralSecurityException {
        this.ssid = ssid.getBytes(StandardCharsets.UTF_8);
        this.password = password.getBytes(StandardCharsets.UTF_8);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePassword);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, storePassword);
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
    }

    @Override
    public synchronized InetAddress join(byte[] ssid, byte[] bssid, byte[] password) {
        if (!Arrays.equals(this.ssid, ssid) || !Arrays.equals(this.password, password)) return null;
        if (https == null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", this::handle);
            https.start();
        }
        return InetAddress.getLoopbackAddress();
    }

    /** The MQTT settings the app gave the device, or null. */
    public synchronized String mqttConf() {
        return mqttConf;
    }

    /** The next that many status asks after the MQTT settings are answered 0, as while it still connects to the broker. */
    public synchronized void connectsAfter(int asks) {
        connecting = asks;
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        https = null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer = "";
        if (exchange.getRequestMethod().equals("POST") && path.equals("/mqtt_conf")) {
            mqttConf = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/mqtt_status")) {
            answer = mqttConf == null || connecting-- > 0 ? "0" : "1";
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
