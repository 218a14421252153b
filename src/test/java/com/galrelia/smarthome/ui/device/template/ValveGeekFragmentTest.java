/*
 * Checks the cloud path of a valve command. The valve is made with no attributes and a single
 * "data" item link, opened from the device list, and its power button tapped. The test waits for
 * the button to turn selected, then reads the valve back from the cloud stub with cloudDevice and
 * checks that its values hold ON under that item's name.
 */
package com.galrelia.smarthome.ui.device.template;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Operate another appliance: a water valve opened in the dashboard from the device list, its power button
 * sends ON on the valve's data item to the cloud, under the valve's token, when no local gateway is set; once the
 * cloud takes the command the screen shows the valve open.
 */
@RunWith(RobolectricTestRunner.class)
public class ValveGeekFragmentTest extends DeviceListScreenTest {
    public ValveGeekFragmentTest() throws Exception {
    }

    @Test
    public void powerButtonSendsOnToTheCloudAndShowsTheValveOpen() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // No attributes are given and no gateway stub is started in this test, so the command's
        // only route is the cloud stub.
        DeviceEntity valve = device(bearer, home, ThingType.ValveWaterGeekLink.getType(), "Garden valve", new HashMap<>());
        // The "data" key maps to one item name, which is what the command must carry as item_name.
        valve.setItemChannelLinkHashMap(new HashMap<>(Map.of("data", List.of("geek:valve:1:data"))));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        ImageView power = openFromDeviceList(host.get(), valve, ValveGeekFragment.class).findViewById(R.id.btn_onoff);
        assertFalse(power.isSelected());
        Touch.tap(power);

        // The button turns selected only after the cloud takes the command, so waiting on it also
        // orders the cloud read that follows.
        waitFor(power::isSelected);
        JsonObject values = cloudDevice(cloud, bearer, valve.getDeviceToken()).getAsJsonObject("values");
        assertEquals("ON", values.get("value").getAsString());
        assertEquals("geek:valve:1:data", values.get("item_name").getAsString());
    }
}
