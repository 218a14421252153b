/*
 * Turns each command into an explicit start intent for MQTTService, whose action is a fixed suffix
 * and whose extras carry the arguments. The command helper builds the base intent with a fresh
 * random reqId, and connectIntent adds a random clientId, the openhab flag and the topic list.
 * Every public method goes through context.startService, so each command starts the service if it
 * is not running and reaches it as its own intent.
 */
package net.quavidex.mqttservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Commands for MQTTService, sent as start intents. Results come back as local broadcasts on
 * getBroadcastAction(), read by an MQTTServiceReceiver.
 */
public final class MQTTServiceCommand {

    private MQTTServiceCommand() {
    }

    public static String getBroadcastAction() {
        // Only the ".broadcast" suffix is fixed here; the prefix comes from MQTTService's
        // companion NAMESPACE.
        return MQTTService.Companion.getNAMESPACE() + ".broadcast";
    }

    /**
     * Applies on the next connect. The openhab broker is used only when its URL, user and password
     * are all non-empty.
     */
    public static void setMqttConfig(Context context, String serverUrl, String serverUser, String serverPassword,
                                     String openhabUrl, String openhabUser, String openhabPassword) {
        Intent intent = command(context, ".mqtt.set.configuration");
        intent.putExtra("PARAM_SERVER_BROKER_URL", serverUrl);
        intent.putExtra("PARAM_SERVER_USERNAME", serverUser);
        intent.putExtra("PARAM_SERVER_PASSWORD", serverPassword);
        intent.putExtra("PARAM_OPENHAB_BROKER_URL", openhabUrl);
        intent.putExtra("PARAM_OPENHAB_USERNAME", openhabUser);
        intent.putExtra("PARAM_OPENHAB_PASSWORD", openhabPassword);
        context.startService(intent);
    }

    public static void connectAndSubscribe(Context context, boolean useOpenHab, String... topics) {
        context.startService(connectIntent(context, useOpenHab, topics));
    }

    /**
     * Connects to the configured server broker only, whatever useOpenHab says.
     */
    public static void connectAndSubscribeOnlyServer(Context context, boolean useOpenHab, String topic) {
        Intent intent = connectIntent(context, useOpenHab, topic);
        // This extra, carrying VsmCamera's type, is all that separates this request from
        // connectAndSubscribe called with the same single topic.
        intent.putExtra("TYPE_SUBSCRIBE_TOPIC", DeviceTypeOnlySubscribeServer.VsmCamera.getType());
        context.startService(intent);
    }

    public static void subscribe(Context context, boolean autoResubscribeOnReconnect, String... topics) {
        Intent intent = command(context, ".mqtt.subscribe");
        intent.putExtra("autoResubscribeOnReconnect", autoResubscribeOnReconnect);
        intent.putExtra("topics", topics);
        context.startService(intent);
    }

    public static void disconnect(Context context) {
        context.startService(command(context, ".mqtt.disconnect"));
    }

    private static Intent connectIntent(Context context, boolean useOpenHab, String... topics) {
        Intent intent = command(context, ".mqtt.connect-and-subscribe");
        // Each connect asks for a fresh random client id instead of reusing one.
        intent.putExtra("clientId", UUID.randomUUID().toString());
        intent.putExtra("PARAM_USE_OPEN_HAB", useOpenHab);
        intent.putExtra("topics", topics);
        return intent;
    }

    private static Intent command(Context context, String action) {
        Intent intent = new Intent(context, MQTTService.class);
        intent.setAction(action);
        // MQTTServiceReceiver reads a reqId extra from each broadcast and passes it on as
        // requestId.
        intent.putExtra("reqId", UUID.randomUUID().toString());
        return intent;
    }
}
