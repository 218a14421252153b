/*
 * Reads broadcastType, reqId and topic from each broadcast and switches on the type string to pick
 * one abstract callback, which a subclass implements. The other extras are read only by the case
 * that needs them. Each of the seven known type strings maps to exactly one callback.
 */
package net.quavidex.mqttservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local broadcasts of MQTTService (register it for
 * MQTTServiceCommand.getBroadcastAction()) and hands each one, by its broadcastType, to one of the
 * callbacks below.
 */
public abstract class MQTTServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("broadcastType");
        String requestId = intent.getStringExtra("reqId");
        String topic = intent.getStringExtra("topic");
        // A broadcast without broadcastType, or with a type that no case names, is dropped without
        // calling anything.
        if (type == null) return;
        switch (type) {
            case "connectionSuccess":
                onConnectionSuccessful(context, requestId);
                break;
            case "connectionStatus":
                // A missing connected extra reads as false, so it is reported as disconnected.
                onConnectionStatus(context, intent.getBooleanExtra("connected", false));
                break;
            case "messageArrived":
                onMessageArrived(context, topic, intent.getByteArrayExtra("payload"));
                break;
            case "subscriptionSuccess":
                onSubscriptionSuccessful(context, requestId, topic);
                break;
            case "subscriptionError":
                // getSerializableExtra gives null when the extra is missing, and the cast passes
                // that null on; a Serializable that is not an Exception makes the cast throw
                // ClassCastException.
                onSubscriptionError(context, requestId, topic, (Exception) intent.getSerializableExtra("exception"));
                break;
            case "publishSuccess":
                onPublishSuccessful(context, requestId, topic);
                break;
            case "exception":
                onException(context, requestId, (Exception) intent.getSerializableExtra("exception"));
                break;
        }
    }

    public abstract void onConnectionSuccessful(Context context, String requestId);

    public abstract void onConnectionStatus(Context context, boolean connected);

    public abstract void onMessageArrived(Context context, String topic, byte[] payload);

    public abstract void onSubscriptionSuccessful(Context context, String requestId, String topic);

    public abstract void onSubscriptionError(Context context, String requestId, String topic, Exception exception);

    public abstract void onPublishSuccessful(Context context, String requestId, String topic);

    public abstract void onException(Context context, String requestId, Exception exception);
}
