/*
 * Opens two IR remotes from the dashboard's device list against a local cloud server and MQTT
 * broker, both tied to one IR controller made by the controller helper. Each test signs an owner
 * in, creates the controller, then the remote with bridge_id ir-hub-1, the controller's uid. The
 * air-conditioner test checks the temperature display and one key press; the TV test checks that
 * key presses reach the cloud, read back with sent.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.ir.television.IrTelevisionFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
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

/** IR remotes opened from the device list: the air conditioner's temperature and keys, the TV's keys. */
@RunWith(RobolectricTestRunner.class)
public class IrAirConditionerFragmentTest {
    private CloudServer cloud;
    private ActivityController<DashboardActivity> host;

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        // Both tests set host and cloud, so no null checks are needed here.
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
    }

    @Test
    public void irAirConditionerOpensFromTheDeviceList() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // The controller must exist before the remote is created and opened, since the remote
        // finds it among the home's devices.
        controller(bearer, home);
        DeviceEntity air = device(bearer, home, ThingType.IrDevice.getType(), "Bedroom AC",
                new HashMap<>(Map.of("ir_type", "AC", "uid", "ir-ac-1", "bridge_id", "ir-hub-1")));
        air.setStatus("active"); // on, as the device list brings a running one
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();

        View remote = openFromDeviceList(activity, air, IrAirConditionerFragment.class);
        TextView temperature = remote.findViewById(R.id.temp_air_conditioner);
        // Only the unit suffix is checked here; the number is checked after the up key.
        assertTrue(temperature.getText().toString().endsWith(activity.getString(R.string.celcius)));
        Touch.usable(remote.findViewById(R.id.btn_onoff));
        // The remote takes its controller from the home's devices once the app has stored them, a second after the
        // list comes; a key pressed before that only reverts.
        IrAirConditionerFragment screen = (IrAirConditionerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // mChannelLink filling marks that the remote has its controller, so the up key pressed
        // after it is sent instead of reverted.
        waitFor(() -> !screen.mChannelLink.isEmpty());
        Touch.tap(remote, R.id.img_up);
        // One press of up is expected to show 26 followed by the unit.
        waitFor(() -> ("26" + activity.getString(R.string.celcius)).equals(temperature.getText().toString()));
        // The set temperature shows on the window beside the key that sets it.
        assertTrue(temperature.isShown() && temperature.getGlobalVisibleRect(new Rect()));
        // A last press on the on/off key; no result is checked.
        Touch.tap(remote, R.id.img_on_off);
    }

    @Test
    public void irTvSendsVolumeAndChannelUpThroughItsController() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        controller(bearer, home);
        // The TV carries a code set and its own state topic besides the shared bridge_id.
        DeviceEntity tv = device(bearer, home, ThingType.IrDevice.getType(), "Living TV", new HashMap<>(Map.of("ir_type", "TV",
                "uid", "ir-tv-1", "bridge_id", "ir-hub-1", "ir_codeset", "TV_1023", "state_topic", "VinIOT/VSMART/SMH/ir-tv-1/telemetry")));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();

        View remote = openFromDeviceList(host.get(), tv, IrTelevisionFragment.class);
        Touch.tap(remote, R.id.btn_up_vol);
        // The key name is matched with its quotes, so it must appear as a whole JSON string in the
        // stored value.
        waitFor(() -> sent(bearer, tv).contains("\"VOL_UP\""));
        Touch.tap(remote, R.id.btn_up_channel);
        waitFor(() -> sent(bearer, tv).contains("\"CH_UP\""));
    }

    /** The home's IR controller, with the command item its remotes send through. */
    private static void controller(String bearer, String home) throws Exception {
        DeviceEntity controller = device(bearer, home, ThingType.IrController2.getType(), "IR controller",
                new HashMap<>(Map.of("uid", "ir-hub-1")));
        // Links the ircommand channel to an item name on the returned entity, then sends the
        // entity to the cloud with updateDevice.
        controller.setItemChannelLinkHashMap(new HashMap<>(Map.of("ircommand", List.of("ir_hub_1_ircommand"))));
        ApiUtils.getDeviceService().updateDevice(bearer, controller.getDeviceToken(), controller).execute();
    }

    /** The last IR command the cloud holds for the device. */
    private String sent(String bearer, DeviceEntity device) {
        try {
            // An absent value gives an empty string, so contains checks fail and waitFor polls
            // again; checked exceptions become AssertionError so the method can run inside a
            // waitFor lambda.
            JsonObject values = cloudDevice(cloud, bearer, device.getDeviceToken()).getAsJsonObject("values");
            return values.has("value") ? values.get("value").getAsString() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
