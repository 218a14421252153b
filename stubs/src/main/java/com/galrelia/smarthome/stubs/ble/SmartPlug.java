/*
 * Stand-in for a smart plug set up over Bluetooth with the Realtek configuration SDK, a device that can't be had
 * here. It is near one Wi-Fi network (the name, BSSID and password it is made with); it keeps the server info it
 * is written (fields split by 0xFF) and the Wi-Fi profile (band, encryption, SSID at 2, BSSID at 34, password at 40),
 * and joins that network when the profile names it with its password; there it connects to the MQTT server it was
 * given (TLS, the platform's trust) as the user given and reports itself ONLINE on that user's telemetry topic
 * (retained, as its state). Put it in range with
 * com.rtk.btconfigbluetooth.BTConfig.BTConfig.inRange(plug); its name holds "_PL_" and its hardware id.
 */
package com.galrelia.smarthome.stubs.ble;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

public final class SmartPlug {
    /** What the plug reports of a profile: joined, wrong password, network not found. */
    public static final byte JOINED = 4, WRONG_PASSWORD = 15, NOT_FOUND = 0;

    public final String name;
    public final String mac;
    private final String ssid;
    private final String bssid;
    private final String password;
    private volatile String serverInfo;
    private volatile String joined;

    public SmartPlug(String name, String mac, String ssid, String bssid, String password) {
        this.name = name;
        this.mac = mac;
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    /** Whether the access point with this BSSID is the network the plug is near. */
    public boolean near(byte[] accessPoint) {
        return bssid.equalsIgnoreCase(mac(accessPoint));
    }

    /** 1 (WPA) for a network with a password, 0 for an open one. */
    public int encryption() {
        return password.isEmpty() ? 0 : 1;
    }

    public void serverInfo(byte[] data) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : data) text.write(b == (byte) 0xFF ? ',' : b);
        serverInfo = new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Tries the network the profile names: JOINED, WRONG_PASSWORD or NOT_FOUND. */
    public byte join(byte[] profile) {
        String name = text(profile, 2, 34);
        if (!name.equals(ssid) || !near(Arrays.copyOfRange(profile, 34, 40))) return NOT_FOUND;
        if (profile[1] != encryption() || encryption() != 0 && !text(profile, 40, profile.length).equals(password)) {
            return WRONG_PASSWORD;
        }
        joined = name;
        new Thread(this::reportOnline, "SmartPlug " + mac).start();
        return JOINED;
    }

    /** The server info given ("flag,host,port,user,password,ssl"), or null. */
    public String serverInfo() {
        return serverInfo;
    }

    /** The network joined, or null. */
    public String joined() {
        return joined;
    }

    /** MQTT 3.1.1: CONNECT with the user and password given, PUBLISH the telemetry (QoS 0, retained), DISCONNECT. */
    private void reportOnline() {
        String[] server = serverInfo == null ? new String[0] : serverInfo.split(",");
        if (server.length < 5) return;
        String user = server[3];
        try (Socket socket = SSLSocketFactory.getDefault().createSocket(server[1], Integer.parseInt(server[2]))) {
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            connect.write(new byte[] {0, 4, 'M', 'Q', 'T', 'T', 4, (byte) 0xC2, 0, 60});
            for (String field : new String[] {"plug-" + mac, user, server[4]}) utf(connect, field);
            packet(out, 0x10, connect.toByteArray());
            byte[] ack = new byte[4];
            new DataInputStream(socket.getInputStream()).readFully(ack);
            if (ack[3] != 0) return;
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            utf(publish, "VSM/DMP/VSMART/SMH/" + user + "/telemetry");
            publish.write(("{\"type\":\"telemetry\",\"thing_token\":\"" + user + "\",\"values\":{\"status\":\"ONLINE\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            packet(out, 0x31, publish.toByteArray());
            packet(out, 0xE0, new byte[0]);
        } catch (IOException e) {
            System.err.println("SmartPlug: no MQTT server " + e);
        }
    }

    private static void utf(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes);
    }

    private static void packet(OutputStream out, int type, byte[] body) throws IOException {
        out.write(type);
        int length = body.length;
        do {
            out.write(length % 128 | (length > 127 ? 128 : 0));
            length /= 128;
        } while (length > 0);
        out.write(body);
        out.flush();
    }

    private static String text(byte[] data, int from, int to) {
        int end = from;
        while (end < to && data[end] != 0) end++;
        return new String(data, from, end - from, StandardCharsets.UTF_8);
    }

    private static String mac(byte[] b) {
        return String.format(Locale.ROOT, "%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
