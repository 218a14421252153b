/*
 * Signs in an owner and creates two devices before the dashboard is built. One is a persistence
 * device registered with PersistenceService; the other is an air purifier. Both use the test
 * broker's state topic, as event_topic and state_topic respectively. The purifier's screen is then
 * opened from the device list. A measurement report is sent until the sleep and child-lock labels
 * both turn bold, and both labels are then checked with Touch.usable.
 */
package com.galrelia.smarthome.ui.device.airpurifier;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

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
 * The air purifier: opened in the dashboard from the device list, it shows the state its report brings
 * (sleep mode and child lock set in bold).
 */
@RunWith(RobolectricTestRunner.class)
public class AirPurifierFragmentTest extends DeviceListScreenTest {
    public AirPurifierFragmentTest() throws Exception {
    }

    @Test
    public void reportedStateShowsSleepAndLockOn() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // Map.of is immutable, so it is wrapped in a HashMap to give the entity a mutable map. The
        // event topic is the same STATE_TOPIC the purifier uses.
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));
        DeviceEntity purifier = device(bearer, home, ThingType.AirPurifier.getType(), "Bedroom purifier",
                new HashMap<>(Map.of("state_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        // The devices are created through the cloud first, and only then is the activity built;
        // setup() runs it through create, start and resume.
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();

        View screen = openFromDeviceList(activity, purifier, AirPurifierFragment.class);
        TextView sleep = screen.findViewById(R.id.tvSleep);
        TextView lock = screen.findViewById(R.id.tvLock);
        // The payload names the purifier by its device token and carries a fixed epoch-second
        // timestamp. mode "1" and lock "1" are the fields the condition checks through the two
        // labels' bold typefaces. Speed, PM2.5 and AQI are sent but not asserted.
        reportUntil(activity, "{\"thing_token\":\"" + purifier.getDeviceToken() + "\",\"at_ts\":\"1700000000\","
                + "\"type\":\"DeviceMeasurement\",\"values\":{\"itemState\":\"ON\",\"pwr\":\"1\",\"mode\":\"1\","
                + "\"lock\":\"1\",\"spd\":\"2\",\"pm25\":\"12\",\"aqi\":\"40\"}}",
                () -> sleep.getTypeface() == Typeface.DEFAULT_BOLD && lock.getTypeface() == Typeface.DEFAULT_BOLD);
        Touch.usable(sleep);
        Touch.usable(lock);
    }
}
