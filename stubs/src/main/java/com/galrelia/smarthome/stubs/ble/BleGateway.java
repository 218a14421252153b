/*
 * Stand-in for the home gateway while the app hands it a Wi-Fi network over BLE, a device that can't be had
 * here. It offers the service of the app's GatewayInfo with its write and notify characteristics, and
 * answers the JSON written there, {"Ctype":60 (61 to reconnect),"Ssid","Password"}, by a notification:
 * {"E":0,"M":mac,"IP":ip} once it joins the network, the only one it reaches (the name and password it is
 * made with), and takes on that network the address it is given; a network it can't join gives {"E":2}.
 * Put it in range with com.clj.fastble.BleManager.inRange(device, gateway::answer), its name holding "VSM_GW".
 */
package com.galrelia.smarthome.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BleGateway {
    private static final UUID SERVICE = UUID.fromString("ab6713e4-c808-11e6-99fc-cfe271467702");
    private static final UUID WRITE = UUID.fromString("acfaab08-c808-11e6-a857-f3160a6da92f");
    private static final UUID NOTIFY = UUID.fromString("f34a9988-8ca2-11e7-9c28-6337f2a10f2d");
    /** The gateway's answer to a network it can't join. */
    private static final int WIFI_FAILED = 2;

    private final String mac;
    private final String ssid;
    private final String password;
    private final String ip;
    private String joined;

    /** A gateway with this MAC near the Wi-Fi network ssid/password, where it gets the address ip. */
    public BleGateway(String mac, String ssid, String password, String ip) {
        this.mac = mac;
        this.ssid = ssid;
        this.password = password;
        this.ip = ip;
    }

    /** The provisioning service, as the gateway's GATT server offers it. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    /** The notifications that answer a write. */
    public synchronized List<byte[]> answer(byte[] written) {
        JsonObject request = JsonParser.parseString(new String(written, StandardCharsets.UTF_8)).getAsJsonObject();
        int type = request.get("Ctype").getAsInt();
        if (type != 60 && type != 61) return Collections.emptyList();
        JsonObject answer = new JsonObject();
        if (ssid.equals(request.get("Ssid").getAsString()) && password.equals(request.get("Password").getAsString())) {
            joined = ssid;
            answer.addProperty("E", 0);
            answer.addProperty("M", mac);
            answer.addProperty("IP", ip);
        } else {
            answer.addProperty("E", WIFI_FAILED);
        }
        return Collections.singletonList(answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The Wi-Fi network the gateway joined, or null. */
    public synchronized String joined() {
        return joined;
    }
}
