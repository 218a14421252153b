package com.galrelia.smarthome.ui.device.replace;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.startGateway;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Replace a faulty device: on the faulty door sensor's replace screen the home's other door
 * sensor is picked and saved; the local gateway then has the new sensor standing for the faulty one's
 * assignment, the faulty one is gone from it, and the device screen is told of the change.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceDeviceFragmentTest extends CloudHomeTest {
    private GatewayServer gateway;

    @After
    public void stopGateway() {
        if (gateway != null) gateway.stop();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void pickedSensorTakesTheFaultyOnesPlaceAtTheGateway() throws Exception {
        String type = ThingType.VinDoorSensor.getType();
        DeviceEntity faulty = CurtainOneLayerFragmentTest.device(bearer, home, type, "Front door",
                Collections.singletonMap("uid", "zigbee:door:1"));
        DeviceEntity spare = CurtainOneLayerFragmentTest.device(bearer, home, type, "New door",
                Collections.singletonMap("uid", "zigbee:door:2"));
        gateway = startGateway(RuntimeEnvironment.getApplication());
        gateway.addThing("zigbee:door:1", faulty.getToken());
        gateway.addThing("zigbee:door:2", spare.getToken());

        showDashboard();
        AtomicBoolean changed = new AtomicBoolean();
        ReplaceDeviceFragment screen = ReplaceDeviceFragment.Companion.newInstance(faulty, () -> changed.set(true));
        FragmentUtils.INSTANCE.addFragment(activity.getSupportFragmentManager(), screen, R.id.content, true);
        // The spare sensor and the row that adds a device.
        waitFor(() -> screen.getView() != null
                && ((RecyclerView) screen.requireView().findViewById(R.id.list_device)).findViewHolderForAdapterPosition(1) != null);
        Touch.tap(Touch.row((RecyclerView) screen.requireView().findViewById(R.id.list_device), 0));
        Touch.tap(screen.requireView(), R.id.btn_save);

        waitFor(changed::get);
        assertNull(gateway.thing("zigbee:door:1"));
        assertEquals(faulty.getToken(), gateway.thing("zigbee:door:2").get("assignmentToken").getAsString());
    }
}
