package com.galrelia.smarthome.ui.device.ir.airconditioner;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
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

/** Job 25: an IR air conditioner, tapped in the device list, opens its remote, which shows its temperature and its power key. */
@RunWith(RobolectricTestRunner.class)
public class IrAirConditionerFragmentTest {
    private CloudServer cloud;
    private ActivityController<DashboardActivity> host;

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
    }

    @Test
    public void irAirConditionerOpensFromTheDeviceList() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity air = device(bearer, home, ThingType.IrDevice.getType(), "Bedroom AC", new HashMap<>(Map.of("ir_type", "AC")));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();

        View remote = openFromDeviceList(activity, air, IrAirConditionerFragment.class);
        TextView temperature = remote.findViewById(R.id.temp_air_conditioner);
        assertTrue(temperature.getText().toString().endsWith(activity.getString(R.string.celcius)));
        Touch.usable(remote.findViewById(R.id.btn_onoff));
        Touch.tap(remote, R.id.img_on_off);
    }
}
