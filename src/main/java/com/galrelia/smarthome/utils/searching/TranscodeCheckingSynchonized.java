package com.galrelia.smarthome.utils.searching;

import com.galrelia.smarthome.service.mqtt.TrancodeEnvironmentSensor;

/**
 * The tracker for device update and delete acks: the server's transaction code is matched against
 * the codes seen on local MQTT, as for environment sensors, and isProcessing keeps one ack from
 * being handled twice.
 */
public class TranscodeCheckingSynchonized extends TrancodeEnvironmentSensor {
    private static final TranscodeCheckingSynchonized INSTANCE = new TranscodeCheckingSynchonized();

    private volatile boolean processing;

    public static TranscodeCheckingSynchonized getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addTranCodeFromMQTTLocalToList(String tranCodeFromMQTTLocal) {
        super.addTranCodeFromMQTTLocalToList(tranCodeFromMQTTLocal);
    }

    @Override
    public synchronized boolean isExistTrancodeServerInMQTTLocal() {
        return super.isExistTrancodeServerInMQTTLocal();
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public synchronized void clearAll() {
        reset();
        processing = false;
    }
}
