package net.quavidex.mqttservice;

/**
 * The same callbacks for MQTTServiceSiteWhere: register it for
 * MQTTServiceCommandSw.getBroadcastActionSw().
 */
public abstract class MQTTServiceReceiverSw extends MQTTServiceReceiver {
}
