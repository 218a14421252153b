/*
 * Runs one broadcast-and-wait discovery round on its own thread once start() is called, using the
 * context, payload and listener passed to the constructor.
 */
package com.galrelia.smarthome.service.nsd;

import android.content.Context;

import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Finds the home gateway on the local network: broadcasts the "getip" message by UDP on
 * ParamsConstant.PORT and takes the address that answers as the gateway's, saved as
 * "openhab_ip". The listener hears the outcome on this thread.
 */
public class GetIpSender extends Thread {
    /**
     * receive gives up after this many milliseconds and throws; the catch turns that into the
     * not-found path.
     */
    private static final int TIMEOUT_MS = 3000;
    private static final String BROADCAST = "255.255.255.255";

    private final Context context;
    private final String data;
    private final NsdDiscoveryListener listener;

    public GetIpSender(Context context, String name, String data, NsdDiscoveryListener listener) {
        super(name);
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void run() {
        String ip = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sending to the limited broadcast address needs the broadcast option set on the
            // socket.
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] message = data.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(message, message.length,
                    InetAddress.getByName(BROADCAST), ParamsConstant.PORT));
            // Only the sender address of the first reply is used; its payload is ignored, and 1024
            // bytes is just the size of the receive buffer.
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            ip = reply.getAddress().getHostAddress();
        } catch (Exception e) {
            LogUtils.e("GetIpSender " + e.getMessage());
        }
        // Without a listener the method returns before the preference write, so a found address is
        // not saved.
        if (listener == null) return;
        if (ip == null) {
            // Every failure, including a send error or a timeout, calls onDiscoveryFail first and
            // then onIpNotFound.
            listener.onDiscoveryFail();
            listener.onIpNotFound();
        } else {
            // The address is saved before the callbacks run, so a listener can read it from
            // preferences at once.
            PreferencesUtiles.setSpString(context, PreferencesUtiles.OPENHAB_IP, ip);
            listener.onDiscoveryResolveSuccess();
            listener.onIpFound(ip);
        }
    }
}
