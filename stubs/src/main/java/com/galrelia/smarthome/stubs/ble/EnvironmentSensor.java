/*
 * Stand-in for an environment sensor (first version) while the app provisions it over BLE, a device that
 * can't be had here. It offers the provisioning service 0x00FF with the characteristic 0xFF01 and answers
 * each frame the app writes there (a tag byte, then the value) by a notification: 0x10 gives the tag and its
 * MAC as text; 0x11 to 0x16 (Wi-Fi name and password, MQTT target, port, user, password) are kept and
 * acknowledged by the tag; 0x17 asks for the Wi-Fi state, '1' once it has a network to join, else '0'.
 * Put it in range with com.clj.fastble.BleManager.inRange(device, sensor::answer).
 */
package com.galrelia.smarthome.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class EnvironmentSensor {
    private static final UUID SERVICE = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final Map<Integer, byte[]> settings = new HashMap<>();

    public EnvironmentSensor(String mac) {
        this.mac = mac;
    }

    /** The provisioning service, as the sensor's GATT server offers it. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The notifications that answer a frame written to the characteristic. */
    public synchronized List<byte[]> answer(byte[] frame) {
        int tag = frame[0] & 0xff;
        byte[] value = Arrays.copyOfRange(frame, 1, frame.length);
        if (tag == 0x10) {
            byte[] macText = mac.getBytes(StandardCharsets.US_ASCII);
            byte[] answer = new byte[macText.length + 1];
            answer[0] = 0x10;
            System.arraycopy(macText, 0, answer, 1, macText.length);
            return Collections.singletonList(answer);
        }
        if (tag == 0x17) return Collections.singletonList(new byte[] {0x17, (byte) (settings.containsKey(0x11) ? '1' : '0')});
        if (tag < 0x11 || tag > 0x16) return Collections.emptyList();
        settings.put(tag, value);
        return Collections.singletonList(new byte[] {(byte) tag});
    }

    /** A setting the app wrote (0x11 Wi-Fi name ... 0x16 MQTT password) as text, or null. */
    public synchronized String setting(int tag) {
        byte[] value = settings.get(tag);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
