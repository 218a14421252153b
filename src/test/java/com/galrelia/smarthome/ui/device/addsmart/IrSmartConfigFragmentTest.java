package com.galrelia.smarthome.ui.device.addsmart;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.ui.device.addble.AddSensorFragmentTest.phoneOnWifi;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.startGateway;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.espressif.iot.esptouch.EsptouchTask;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.model.GatewayAction;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.stubs.smartconfig.SmartConfigDevice;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment;
import com.galrelia.smarthome.ui.dialog.ProcessDialog;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An IR controller set up by smart config in a home with a gateway. EspTouch hands the phone's Wi-Fi
 * network and the password typed to the device in range, which joins it; the controller is named, created at the
 * gateway (which registers it at the cloud), and given its MQTT settings over HTTPS, and it reports them taken.
 * A controller that leaves the network before it gets its MQTT settings is reported with the screen's own error, a
 * smart config cancelled while it waits as cancelled.
 * No tap reaches the smart-config screen: ADD › Controller lists only the BLE version 3 controller (its position
 * 1, AddCombineIrFragment for the IR controller, has no item), so the test opens AddCombineIrFragment as
 * ControllerListFragment does for that position, and takes its "change mode" to smart config.
 */
@RunWith(RobolectricTestRunner.class)
public class IrSmartConfigFragmentTest {
    private static final String OWNER = "owner@example.com";
    private static final String BSSID = "24:0a:c4:33:44:55";

    private CloudServer cloud;
    private GatewayServer gateway;
    private SmartConfigDevice device;
    private Executor callbacks;
    private AreaEntity home;
    private String access;
    private ActivityController<DashboardActivity> host;
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        callbacks = Wait.callbacksOnMainThread();
        home = ownerWithHome(cloud, OWNER, "secret-1");
        access = signIn(OWNER, "secret-1").getAccessToken();
        home.setGatewayId("gw-1");
        home.setAction(GatewayAction.Bind.action());
        home = ApiUtils.getAreaService().updateArea("Bearer " + access, home.getToken(), home).execute().body().getData();
        host = dashboard(OWNER, access, home);
        activity = host.get();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        EsptouchTask.inRange(BSSID, null);
        if (device != null) device.stop();
        gateway.stop();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        activity.getApplication().removeStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void controllerJoinsTheWifiAndIsAdded() throws Exception {
        configureAndName("Living IR");
        waitFor(() -> dialog(activity, "Add Device") != null);

        assertEquals(activity.getString(R.string.add_device_success),
                ((TextView) dialog(activity, "Add Device").requireView().findViewById(R.id.msg)).getText().toString());
        assertTrue(device.mqttConf().contains(",openhabianpi,8883,"));
        List<DeviceEntity> devices = ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10)
                .execute().body().getData().getAssignmentList();
        assertEquals(1, devices.size());
        assertEquals("Living IR", devices.get(0).getDeviceName());
        // OK goes back from the controller's screens; the BLE scan started on the first of them ends once it is gone.
        Touch.tap(dialog(activity, "Add Device").requireView(), R.id.ok_button);
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void controllerThatLeftTheNetworkIsReported() throws Exception {
        configureAndName("Living IR", () -> device.stop());
        String retry = activity.getString(R.string.retry_process);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg) != null
                && retry.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg)).getText().toString()));
        assertNull(device.mqttConf());
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
    }

    /** A controller that first answers that it is not on the broker yet, then is: it is added, with no error shown. */
    @Test
    public void controllerStillConnectingAtFirstIsAddedWithoutAnError() throws Exception {
        configureAndName("Living IR", () -> device.connectsAfter(1));
        waitFor(() -> dialog(activity, "Add Device") != null);

        String retry = activity.getString(R.string.retry_process);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && retry.contentEquals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText())));
    }

    /** With the gateway off the network the controller is created at the cloud; when it then leaves, it is removed there again. */
    @Test
    public void controllerAddedAtTheCloudThatLeftTheNetworkIsRemovedThere() throws Exception {
        configureAndName("Living IR", () -> {
            PreferencesUtiles.setSpString(activity, "openhab_ip", "127.0.0.1:1");
            device.stop();
        }, false);
        String retry = activity.getString(R.string.retry_process);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg) != null
                && retry.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg)).getText().toString()));
        waitFor(() -> {
            try {
                return ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10)
                        .execute().body().getData().getAssignmentList().isEmpty();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
    }

    /** Cancel on the progress box while the controller, near another network, never answers: the screen says so. */
    @Test
    public void smartConfigCancelledWhileItWaitsIsReported() throws Exception {
        smartConfigStarted("OtherNet");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProcessDialog && ShadowDialog.getLatestDialog().isShowing());
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_action));
        String cancelled = activity.getString(R.string.cancel_smart_config);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && cancelled.equals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText().toString())));
        // The interrupted task ends, and its result comes, while the screen is still up.
        Wait.serialTasksDropped();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The controller in range of the phone's Wi-Fi, HomeNet; smart config with its password, then the controller
     * named and added, after what happens to the device once it joined.
     */
    private void configureAndName(String name, Runnable afterJoining, boolean gatewayOnLan) throws Exception {
        smartConfigStarted("HomeNet");
        waitFor(() -> dialog(activity, "ChooseDialog") != null);
        afterJoining.run();
        Touch.tap(dialog(activity, "ChooseDialog").requireView(), R.id.ok_button);

        waitFor(() -> top() instanceof AddIrControllerFragment && top().getView() != null);
        // The add screen takes the gateway's path once its check has found the gateway on the LAN, else the cloud's.
        waitFor(() -> OpenhabConnectService.getInstance().isConnectOpen() == gatewayOnLan);
        Touch.type(top().requireView(), R.id.name_device, name);
        Touch.tap(top().requireView(), R.id.btn_add);
    }

    /** The phone on HomeNet with the gateway, the controller near the network named; smart config started with HomeNet's password. */
    private void smartConfigStarted(String controllerNear) throws Exception {
        Application app = activity.getApplication();
        phoneOnWifi(app, "HomeNet");
        gateway = startGateway(activity);
        gateway.cloud(thing -> cloud.paired("gw-1", thing));
        device = new SmartConfigDevice(controllerNear, "wifi-secret", new File("target/gateway/gateway.p12"), "changeit".toCharArray());
        EsptouchTask.inRange(BSSID, device);
        // The system's sticky broadcast of the Wi-Fi the phone is on.
        WifiInfo wifi = app.getSystemService(WifiManager.class).getConnectionInfo();
        shadowOf(wifi).setBSSID("02:00:00:aa:bb:cc");
        shadowOf(wifi).setNetworkId(1);
        shadowOf(wifi).setFrequency(2412);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_INFO, wifi));

        AddCombineIrFragment combine = AddCombineIrFragment.Companion.newInstance("IR Controller",
                ThingType.IrController2.name(), DeviceUtils.BleVersion.Version2.version(), "");
        activity.addFragment(combine);
        // The screen opens on a BLE scan, which finds nothing here; "change mode" while it runs.
        waitFor(() -> combine.getView() != null && child(combine) != null && child(combine).getView() != null && activity.getString(R.string.stop_scan)
                .contentEquals(((TextView) child(combine).requireView().findViewById(R.id.btn_scan)).getText()));
        Touch.tap(combine.requireView(), R.id.btn_change_mode);
        waitFor(() -> child(combine) instanceof IrSmartConfigFragment && child(combine).getView() != null
                && child(combine).requireView().findViewById(R.id.btn_config).isEnabled());
        Touch.type(child(combine).requireView(), R.id.wifi_pw, "wifi-secret");
        Touch.tap(child(combine).requireView(), R.id.btn_config);
    }

    private void configureAndName(String name, Runnable afterJoining) throws Exception {
        configureAndName(name, afterJoining, true);
    }

    private void configureAndName(String name) throws Exception {
        configureAndName(name, () -> { });
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Fragment child(Fragment combine) {
        return combine.getChildFragmentManager().findFragmentById(R.id.content_mode);
    }
}
