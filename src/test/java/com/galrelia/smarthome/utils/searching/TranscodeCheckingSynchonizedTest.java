/*
 * Checks how the TranscodeCheckingSynchonized singleton matches codes: the server's code counts as
 * found only once the same code arrives from local MQTT ("t1", after "t0" did not match). clearAll
 * drops both the received codes and the processing flag.
 */
package com.galrelia.smarthome.utils.searching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranscodeCheckingSynchonizedTest {

    @Test
    public void anAckCountsOnceTheServerCodeArrivesOverMqtt() {
        TranscodeCheckingSynchonized tracker = TranscodeCheckingSynchonized.getInstance();
        tracker.setTrancodeFromServer("t1");
        tracker.addTranCodeFromMQTTLocalToList("t0");
        assertFalse(tracker.isExistTrancodeServerInMQTTLocal());
        tracker.addTranCodeFromMQTTLocalToList("t1");
        assertTrue(tracker.isExistTrancodeServerInMQTTLocal());

        tracker.setProcessing(true);
        tracker.clearAll();
        assertFalse(tracker.isProcessing());
        tracker.setTrancodeFromServer("t1");
        // After clearAll, setting the server code again does not find it, because the local list
        // was emptied.
        assertFalse(tracker.isExistTrancodeServerInMQTTLocal());
    }
}
