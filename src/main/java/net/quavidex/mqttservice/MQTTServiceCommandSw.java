/*
 * Builds explicit start intents for MQTTServiceSiteWhere. The shared command helper puts a random
 * reqId, the resubscribe flag and the topics on every intent. connectAndSubscribe adds the broker
 * URL, client id, credentials, QoS and SSL flag directly, so each connect carries its own
 * settings.
 */
package net.quavidex.mqttservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Commands for MQTTServiceSiteWhere, sent as start intents. Results come back as local broadcasts
 * on getBroadcastActionSw(), read by an MQTTServiceReceiverSw.
 */
public final class MQTTServiceCommandSw {

    private MQTTServiceCommandSw() {
    }

    public static String getBroadcastActionSw() {
        // Differs from getBroadcastAction() by its suffix, so receivers of the two services listen
        // on different actions even when both NAMESPACE values match.
        return MQTTServiceSiteWhere.Companion.getNAMESPACE() + ".sitewhere.broadcast";
    }

    public static void connectAndSubscribe(Context context, String brokerUrl, String clientId, String username,
                                           String password, int qos, boolean autoResubscribeOnReconnect,
                                           boolean ssl, String... topics) {
        Intent intent = command(context, ".mqtt.connect-and-subscribe", autoResubscribeOnReconnect, topics);
        intent.putExtra("brokerUrl", brokerUrl);
        intent.putExtra("clientId", clientId);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("qos", qos);
        intent.putExtra("ssl", ssl);
        context.startService(intent);
    }

    public static void subscribe(Context context, boolean autoResubscribeOnReconnect, String... topics) {
        context.startService(command(context, ".mqtt.subscribe", autoResubscribeOnReconnect, topics));
    }

    private static Intent command(Context context, String action, boolean autoResubscribeOnReconnect, String... topics) {
        Intent intent = new Intent(context, MQTTServiceSiteWhere.class);
        intent.setAction(action);
        intent.putExtra("reqId", UUID.randomUUID().toString());
        intent.putExtra("autoResubscribeOnReconnect", autoResubscribeOnReconnect);
        intent.putExtra("topics", topics);
        return intent;
    }
}
