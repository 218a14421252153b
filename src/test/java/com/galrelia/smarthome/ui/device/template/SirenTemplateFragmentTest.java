package com.galrelia.smarthome.ui.device.template;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.HashMap;
import java.util.Map;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 25, operate another appliance: a siren opened in the dashboard from the device list shows its warning once
 * the siren reports it by MQTT on the home's event topic under its item's "_warning" key.
 */
@RunWith(RobolectricTestRunner.class)
public class SirenTemplateFragmentTest {
    private final CloudServer cloud;
    private ActivityController<DashboardActivity> host;

    public SirenTemplateFragmentTest() throws Exception {
        cloud = CloudServer.start(0);
        Wait.serialTasksDropped();
    }

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
        PersistenceService.INSTANCE.removePersistenceDevice(null);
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
        assertFalse(power.isSelected());

        reportUntil(activity, "{\"thing_token\":\"" + siren.getDeviceToken() + "\",\"at_ts\":\"1700000000\",\"type\":"
                + "\"DeviceMeasurement\",\"values\":{\"siren1_warning\":\"ON\"}}", power::isSelected);
    }
}
