/*
 * Drives the switch configuration fragment inside a Robolectric dashboard against a local cloud
 * server, then reads back what reached the cloud. Each test signs an owner in and creates its
 * devices at that cloud. It then builds the dashboard, adds the fragment on the content container
 * and waits for its view before tapping. Dialogs are looked up by tag in the fragment's child
 * manager, so each lookup waits until the tap has committed its dialog. tearDown needs host to
 * have been set by the test, and resets the coordinator held in CoordinatorStore so no test sees
 * another's.
 */
package com.galrelia.smarthome.ui.device;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.device.CoordinatorStore;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;
import com.marcinmoskala.arcseekbar.ArcSeekBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Configure a switch's vibration: the configuration screen, opened in the dashboard as a device's
 * "configure" action opens it, sends the strength set in its dialog to the home's coordinator, on the
 * coordinator's command item in the cloud, addressed to the switch's Zigbee MAC address.
 */
@RunWith(RobolectricTestRunner.class)
public class LedInsAndVibrationFragmentTest {
    /**
     * Started in the constructor, and JUnit makes a new instance for each test, so each test gets
     * its own server, stopped in tearDown.
     */
    private final CloudServer cloud;
    /**
     * Each test must assign this before it ends, because tearDown uses it without a null check.
     */
    private ActivityController<DashboardActivity> host;

    public LedInsAndVibrationFragmentTest() throws Exception {
        cloud = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        // Preferences are cleared through the activity's context while it still exists, so what
        // the test stored there doesn't reach the next test.
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
        // CoordinatorStore is a singleton. Without this reset, the coordinator set by the first
        // test would still be there for the second, which sets none.
        CoordinatorStore.INSTANCE.setDevice(null);
    }

    @Test
    public void vibrationSetInTheDialogGoesToTheCoordinatorForTheSwitchesAddress() throws Exception {
        // The home returned here is passed with the bearer to device(), which creates each device
        // in that home at the cloud.
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity coordinator = device(bearer, home, ThingType.Coordinator.getType(), "Coordinator", new HashMap<>());
        // Links the coordinator's "command" channel to the item coordinator_command. The assertion
        // below expects that item name on the cloud record, so the fragment addresses its command
        // through this map.
        coordinator.setItemChannelLinkHashMap(new HashMap<>(Map.of("command", List.of("coordinator_command"))));
        // The home's coordinator, as the dashboard finds it in the home's device list.
        CoordinatorStore.INSTANCE.setDevice(coordinator);
        // The switch's Zigbee MAC is among its properties; the command sent to the coordinator
        // must end with this same text.
        DeviceEntity light = device(bearer, home, ThingType.VinsmartSwitch1.getType(), "Hall switch",
                new HashMap<>(Map.of("zigbee_macaddress", "000d6f000abc1234")));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        LedInsAndVibrationFragment config = LedInsAndVibrationFragment.Companion.newInstance(light);
        FragmentUtils.INSTANCE.addFragment(host.get().getSupportFragmentManager(), config, R.id.content, true);
        // addFragment's commit is asynchronous, so the test polls until the view is inflated
        // before any tap.
        waitFor(() -> config.getView() != null);

        // The vibration row opens a dialog tagged "vib" in the fragment's child manager; it is
        // only findable once that commit has run.
        Touch.tap(config.requireView(), R.id.fl_vib);
        waitFor(() -> config.getChildFragmentManager().findFragmentByTag("vib") != null);
        DialogFragment dialog = (DialogFragment) config.getChildFragmentManager().findFragmentByTag("vib");
        waitFor(() -> dialog.getView() != null);
        ((ArcSeekBar) Touch.usable(dialog.requireView().findViewById(R.id.seek_bar))).setProgress(60);
        Touch.tap(dialog.requireView(), R.id.yes_remove);
        Touch.tap(config.requireView(), R.id.btn_save);

        // The command reaches the cloud asynchronously, so this polls the coordinator's record
        // until its values carry a "value". Checked exceptions are rethrown as AssertionError
        // because the lambda can't throw them.
        waitFor(() -> {
            try {
                return cloudDevice(cloud, bearer, coordinator.getDeviceToken()).getAsJsonObject("values").has("value");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject sent = cloudDevice(cloud, bearer, coordinator.getDeviceToken()).getAsJsonObject("values");
        assertEquals("coordinator_command", sent.get("item_name").getAsString());
        // The expected text for progress 60: "VIB", the number the fragment sends for that
        // strength, and the switch's MAC, joined by spaces.
        assertEquals("VIB 153 000d6f000abc1234", sent.get("value").getAsString());
    }

    /** A LED level confirmed in its dialog shows in the screen's level list. */
    @Test
    public void mediumLedLevelConfirmedInTheDialogShowsInTheList() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity light = device(bearer, home, ThingType.VinsmartSwitch1.getType(), "Hall switch",
                new HashMap<>(Map.of("zigbee_macaddress", "000d6f000abc1234")));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        LedInsAndVibrationFragment config = LedInsAndVibrationFragment.Companion.newInstance(light);
        FragmentUtils.INSTANCE.addFragment(host.get().getSupportFragmentManager(), config, R.id.content, true);
        waitFor(() -> config.getView() != null);
        RecyclerView levels = config.requireView().findViewById(R.id.list_led_level);

        // The second row: the medium level.
        Touch.tap(Touch.row(levels, 1));
        waitFor(() -> config.getChildFragmentManager().findFragmentByTag("ledlevel") != null);
        // The LED level dialog uses the tag "ledlevel", not "vib".
        DialogFragment dialog = (DialogFragment) config.getChildFragmentManager().findFragmentByTag("ledlevel");
        waitFor(() -> dialog.getView() != null);
        ((ArcSeekBar) Touch.usable(dialog.requireView().findViewById(R.id.seek_bar))).setProgress(36);
        // The label is read while the dialog is still shown; the list row is later expected to
        // show the same text.
        String chosen = ((TextView) dialog.requireView().findViewById(R.id.value)).getText().toString();
        Touch.tap(dialog.requireView(), R.id.yes_remove);

        assertEquals("60%", chosen);
        // The row changes only after the dialog's result reaches the fragment, so the comparison
        // is polled rather than checked once.
        waitFor(() -> chosen.equals(((TextView) Touch.row(levels, 1).findViewById(R.id.mode_value)).getText().toString()));
    }
}
