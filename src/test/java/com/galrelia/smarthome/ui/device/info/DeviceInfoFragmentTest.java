/*
 * Checks the device information screen three ways: reached from a plug's and a door sensor's
 * screens in the dashboard, reached from a plug whose firmware and maker are set in the cloud, and
 * filled directly by updateDetailInfo without an activity. The first two start a local cloud
 * server, sign an owner in and build DashboardActivity, then poll with waitFor because rows arrive
 * asynchronously and can be rebuilt. The info helper reads a row's text by its DeviceInfo id from
 * the adapter, and deleteButtons counts Delete buttons across the list. tearDown undoes the
 * activity, server, preferences and PersistenceService singleton only when a test built an
 * activity.
 */
package com.galrelia.smarthome.ui.device.info;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.ui.device.camera.CameraFromDeviceListTest;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.info.DeviceDetail;
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo;
import com.galrelia.smarthome.service.model.device.info.DeviceProperties;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.chart.smartplug.SmartPlugChartFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment;
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowSystemClock;

/**
 * View device information: the rows built for a device are filled from the server's
 * detail reply (manufacturer, serial, MAC, firmware).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFragmentTest {
    private CloudServer cloud;
    private ActivityController<DashboardActivity> host;

    /**
     * One MQTT broker runs for the whole class, started before the first test and stopped after
     * the last.
     */
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        // infoRowsShowTheServerDetailOfTheDevice starts neither an activity nor a server, so host
        // and cloud stay null there and the rest would throw.
        if (host == null) return;
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
        // PersistenceService.INSTANCE is shared across tests; setting it back to null stops the
        // device set in the first test from reaching later ones.
        PersistenceService.INSTANCE.setPersistenceDevice(null);
    }

    /** The settings icon on a plug's screen and on a door sensor's, opened from the device list, opens the device's
     * information, whose list shows the delete row, and no other row, a Delete button. */
    @Test
    public void settingsIconOfAPlugAndADoorSensorOpensTheirInformationWithTheDeleteRow() throws Exception {
        cloud = CloudServer.start(0);
        // The returned home token is the parent of the room and devices created below.
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // The information screen lists its rows once it has the home's rooms.
        AreaEntity kitchen = new AreaEntity();
        kitchen.setName("Kitchen");
        kitchen.setParentAreaToken(home);
        ApiUtils.getAreaService().createArea(bearer, kitchen).execute();
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        // The home's persistence device, whose event topic carries its devices' reports.
        DeviceEntity persistence = new DeviceEntity();
        // The persistence device's event_topic is the broker's STATE_TOPIC, the same topic the
        // devices below use as state_topic.
        persistence.setConfigurationGatewayHashMap(new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        PersistenceService.INSTANCE.setPersistenceDevice(persistence);
        // Each pair is a device type and the screen class openFromDeviceList is expected to open
        // for it; the loop runs the same checks on both.
        Object[][] screens = {{ThingType.SmartPlug, SmartPlugSwitchFragment.class}, {ThingType.VinDoorSensor, SensorDetailFragment.class}};
        for (Object[] screen : screens) {
            DeviceEntity device = device(bearer, home, ((ThingType) screen[0]).getType(), "Front",
                    new HashMap<>(Map.of("state_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // Opens the device's own screen from the list and taps its settings icon, img_edit.
            Touch.tap(openFromDeviceList(activity, device, (Class<? extends Fragment>) screen[1]), R.id.img_edit);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DeviceInfoFragment);
            RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView()
                    .findViewById(R.id.list);
            // The rows can be rebuilt while this runs, so the row count, the delete row being last
            // and every row being shown are checked together on each poll.
            waitFor(() -> list.getAdapter().getItemCount() > 0
                    && Touch.row(list, list.getAdapter().getItemCount() - 1).getId() == R.id.root_delete
                    && java.util.stream.IntStream.range(0, list.getAdapter().getItemCount())
                            .allMatch(i -> CameraFromDeviceListTest.shows(list, i)));
            // Only the delete row shows a Delete button.
            waitFor(() -> deleteButtons(list) == 1);
            // One pop for each of the two screens this round opened, so the next device is opened
            // from the same state.
            activity.getSupportFragmentManager().popBackStackImmediate();
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * From the dashboard: a plug opened from the device list, its edit button opens its information with the
     * firmware, serial and maker the cloud holds for it; the power consumption row opens the plug's chart.
     */
    @Test
    public void plugInformationShowsFirmwareSerialAndMakerAndOpensTheChart() throws Exception {
        cloud = CloudServer.start(0);
        Wait.serialTasksDropped();
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity plug = device(bearer, home, ThingType.SmartPlug.getType(), "Desk plug", new HashMap<>());
        // The firmware and manufacturer the cloud reports for this device token, which the info
        // screen must show.
        cloud.setFirmware(plug.getDeviceToken(), "plug-1", "2.1.0");
        cloud.setManufacturer(plug.getDeviceToken(), "Acme");
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        Touch.tap(openFromDeviceList(activity, plug, SmartPlugSwitchFragment.class), R.id.img_edit);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DeviceInfoFragment);
        DeviceInfoFragment info = (DeviceInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The adapter is null until the fragment builds it, so the null check comes first; the
        // firmware value arriving marks that the server detail has been applied.
        waitFor(() -> info.getMAdapter() != null && "2.1.0".equals(info(info.getMAdapter(), DeviceUtils.DeviceInfo.FirmwareVersion)));
        // The serial shown is SN- followed by the device token: a token of abc shows as SN-abc.
        assertEquals("SN-" + plug.getDeviceToken(), info(info.getMAdapter(), DeviceUtils.DeviceInfo.Serial));
        assertEquals("Acme", info(info.getMAdapter(), DeviceUtils.DeviceInfo.Manufacture));

        RecyclerView rows = info.requireView().findViewById(R.id.list);
        // Index of the power-consumption row, found by its DeviceInfo mode; if no such row exists
        // the loop runs past the end and get throws, failing the test.
        int power = 0;
        while (info.getMAdapter().getMDatas().get(power).getId() != DeviceUtils.DeviceInfo.Power.mode()) power++;
        Touch.tap(Touch.row(rows, power));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SmartPlugChartFragment);
    }

    @Test
    public void infoRowsShowTheServerDetailOfTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceEntity device = new DeviceEntity();
        device.setDeviceName("Plug");
        device.setDeviceTypeToken(ThingType.SmartPlug.getType());
        DeviceDetailAdapter adapter = new DeviceDetailAdapter(context);
        // The rows a smart plug gets, built by DeviceUtils from the device entity alone, before
        // any server detail.
        adapter.addData(DeviceUtils.INSTANCE.getListDetailDevice(context, device, null, true));
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        // The fragment is never attached; updateDetailInfo works on the adapter set here.
        fragment.setMAdapter(adapter);

        // Each asserted value appears once in the inputs: SN-7 and the maker in the detail, 2.1.0
        // as the first DeviceProperties argument, so each row is tied to a single source field.
        DeviceDetail detail = new DeviceDetail("1", "", "", "AA:BB", "SN-7", "", "Acme", "00:11", "P1", "", "", "");
        UpdateDetailInfoKt.updateDetailInfo(fragment, new DeviceProductInfo(detail,
                new DeviceProperties("2.1.0", "hw3", "P1"), null, null, null, null, null));

        assertEquals("Acme", info(adapter, DeviceUtils.DeviceInfo.Manufacture));
        assertEquals("SN-7", info(adapter, DeviceUtils.DeviceInfo.Serial));
        assertEquals("2.1.0", info(adapter, DeviceUtils.DeviceInfo.FirmwareVersion));
    }

    /**
     * Returns the text of the first row whose id equals row.mode(), or null when the adapter has
     * no such row.
     */
    private static String info(DeviceDetailAdapter adapter, DeviceUtils.DeviceInfo row) {
        for (DeviceDetailInfo item : adapter.getMDatas()) {
            if (item.getId() == row.mode()) return item.getInfo();
        }
        return null;
    }

    /** The rows showing a Delete button; -1 while the home's rooms answer rebuilds the rows empty until the detail fills them. */
    private static long deleteButtons(RecyclerView list) {
        try {
            // Counts rows holding a btn_delete view; Touch.row throws AssertionError when a row
            // cannot be reached, which is caught and turned into -1.
            return java.util.stream.IntStream.range(0, list.getAdapter().getItemCount())
                    .filter(i -> Touch.row(list, i).findViewById(R.id.btn_delete) != null).count();
        } catch (AssertionError rebuilt) {
            return -1;
        }
    }
}
