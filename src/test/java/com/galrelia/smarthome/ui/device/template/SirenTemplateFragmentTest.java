/*
 * Checks that a siren's screen, reached through the device-list tap path, lights its on/off button
 * only after a warning report arrives. The home's persistence device and the siren both use the
 * broker test's state topic, so one published report reaches the event feed the screen listens on.
 * The button starts unselected, the report goes through reportUntil until the button is selected,
 * and Touch.usable is the final check on it.
 */
package com.galrelia.smarthome.ui.device.template;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.HashMap;
import java.util.Map;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Operate another appliance: a siren opened in the dashboard from the device list shows its warning once
 * the siren reports it by MQTT on the home's event topic under its item's "_warning" key.
 */
@RunWith(RobolectricTestRunner.class)
public class SirenTemplateFragmentTest extends DeviceListScreenTest {
    public SirenTemplateFragmentTest() throws Exception {
    }

    @Test
    public void sirenShowsItsWarning() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // The home's persistence device, on whose event topic the siren's reports arrive.
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));
        DeviceEntity siren = device(bearer, home, ThingType.VinsmartSiren.getType(), "Hall siren",
                new HashMap<>(Map.of("state_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        ImageView power = openFromDeviceList(activity, siren, SirenTemplateFragment.class).findViewById(R.id.btn_onoff);
        // Nothing has been reported yet, so the warning must not show from the device's stored
        // data alone.
        assertFalse(power.isSelected());

        // The key is the siren's item prefix plus "_warning", with ON as its value; at_ts is a
        // fixed epoch-seconds string.
        reportUntil(activity, "{\"thing_token\":\"" + siren.getDeviceToken() + "\",\"at_ts\":\"1700000000\",\"type\":"
                + "\"DeviceMeasurement\",\"values\":{\"siren1_warning\":\"ON\"}}", power::isSelected);
        Touch.usable(power);
    }
}
