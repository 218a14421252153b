package com.galrelia.smarthome.ui.device.addsmart.camera;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.tapCategory;
import static com.galrelia.smarthome.ui.device.addble.AddSensorFragmentTest.phoneOnWifi;
import static com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest.shown;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.stubs.camera.CameraAccessPoint;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.AddDeviceFragment;
import com.galrelia.smarthome.ui.device.DeviceFragment;
import com.galrelia.smarthome.ui.device.DeviceFragmentTest;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.ui.device.camera.CameraFromDeviceListTest;
import com.galrelia.smarthome.ui.device.camera.dialog.OnBoardProcessDialog;
import com.galrelia.smarthome.ui.device.camera.dialog.OnBoardResultDialog;
import com.galrelia.smarthome.ui.device.camera.janus.test.Constant;
import com.galrelia.smarthome.ui.home.HomeFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.usermanual.UserManualByImageBottomSheetDialog;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Adding a camera from ADD › Camera against the cloud stand-in, the camera's access point (CameraAccessPoint on this machine,
 * where the smarthome.camera.host setting points) and the broker: the camera, past the trust check and its reset,
 * is found among the networks the phone's radio sees, joined, given the home's Wi-Fi, and reports itself on-line
 * on its telemetry topic; the home's device list shows it. A radio that sees no network of this camera shows so.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest extends DeviceListScreenTest {
    private static final String OWNER = "owner@example.com";

    private CameraAccessPoint camera;
    private Executor callbacks;
    private DashboardActivity activity;
    private DeviceFragment devices;
    private ServiceController<MQTTService> mqtt;

    public AddCameraTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        AreaEntity home = ownerWithHome(cloud, OWNER, "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        System.setProperty(SelectConnectCameraFragment.CAMERA_HOST_PROPERTY, "127.0.0.1");
        camera = new CameraAccessPoint(SelectConnectCameraFragment.PORT_CAMERA);
        cloud.addMadeDevice("CAM0123456789", "A0B1C2D3E4F5");
        phoneOnWifi(RuntimeEnvironment.getApplication(), "HomeNet");
        host = dashboard(OWNER, signIn(OWNER, "secret-1").getAccessToken(), home);
        activity = host.get();
        devices = DeviceFragmentTest.homeDevicesPage(activity);
    }

    @After
    public void cameraGone() throws Exception {
        if (mqtt != null) mqtt.destroy();
        camera.close();
        Wait.callbacksOn(callbacks);
        System.clearProperty(SelectConnectCameraFragment.CAMERA_HOST_PROPERTY);
    }

    @Test
    public void cameraJoinsTheHomeWifiAndIsListed() throws Exception {
        ConfigCameraFragment configure = homeWifiSentToTheCamera();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The wait for the camera shows its draining bar.
        Touch.usable(shown(devices.getParentFragmentManager(), OnBoardProcessDialog.class).requireView()
                .findViewById(R.id.progress_onboarding));

        Map<String, String> config = camera.nextConfig(15000);
        assertEquals("HomeNet", config.get("ssid"));
        assertEquals("wifi-secret", config.get("password"));
        String token = configure.getMDeviceCamera().getDeviceToken();
        // It is told the cloud's broker on this machine, the Janus gateway the tests run and its own room there.
        URI janus = URI.create(System.getProperty(Constant.JANUS_URI_PROPERTY));
        assertEquals(URI.create(cloud.baseUrl()).getHost() + ":32123", config.get("cloud_ip") + ":" + config.get("cloud_port"));
        assertEquals(janus.getHost() + ":" + janus.getPort(), config.get("webrtc_sig_server_ip") + ":" + config.get("webrtc_sig_server_port"));
        assertEquals(token, config.get("webrtc_roomid"));
        // Once the screen has the camera's answer (it leaves the camera's network), it listens on the camera's topic 2 s on,
        // where the camera, on the home's Wi-Fi, reports itself on-line.
        waitFor(() -> connectivity.getBoundNetworkForProcess() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> mqttCommandsRun() && published("VSM/DMP/VSMART/SMH/" + token + "/telemetry")
                && shown(devices.getParentFragmentManager(), OnBoardResultDialog.class) != null);
        View result = shown(devices.getParentFragmentManager(), OnBoardResultDialog.class).requireView();
        assertEquals(activity.getString(R.string.connect_camera_successful),
                ((TextView) result.findViewById(R.id.result_desc)).getText().toString());
        Touch.tap(result, R.id.back_to_device);

        RecyclerView list = devices.requireView().findViewById(R.id.list_devices);
        waitFor(() -> CameraFromDeviceListTest.position(list, "Porch camera") >= 0);
        assertNull(top());
    }

    @Test
    public void noNetworkOfTheCameraIsShown() throws Exception {
        RecyclerView networks = networksSeen("HomeNet", "VSM_CAM_FFFFFFFFFFFF");
        View none = top().requireView().findViewById(R.id.no_camera);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(0, networks.getAdapter().getItemCount());
        // The screen's guide button opens the installation guide.
        Touch.tap(top().requireView(), R.id.action_bar_ic_right);
        waitFor(() -> shown(activity.getSupportFragmentManager(), UserManualByImageBottomSheetDialog.class) != null);
    }

    /**
     * ADD on the devices page › Camera, its type, the camera named with its serial, its reset confirmed, and the scan; the radio finds
     * these networks. The list of the camera's networks.
     */
    private RecyclerView networksSeen(String... ssids) {
        waitFor(() -> devices.requireView().findViewById(R.id.bAddDevice).isShown());
        idle();
        Touch.tap(devices.requireView(), R.id.bAddDevice);
        waitFor(() -> top() instanceof AddDeviceFragment);
        tapCategory((AddDeviceFragment) top(), 3);
        waitFor(() -> top() instanceof ListCameraFragment && top().getView() != null);
        RecyclerView types = top().requireView().findViewById(R.id.recyclerCamera);
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        idle();
        Touch.tap(Touch.row(types, 0));
        waitFor(() -> top() instanceof AddCameraFragment && top().getView() != null);
        idle();
        Touch.type(top().requireView(), R.id.add_camera_two_frag_edt_name, "Porch camera");
        Touch.type(top().requireView(), R.id.add_camera_two_frag_edt_serial, "CAM0123456789");
        Touch.tap(top().requireView(), R.id.add_camera_two_frag_btn_confirm);
        waitFor(() -> top() instanceof ScanDeviceCameraFragment && top().getView() != null);
        idle();
        Touch.tap(top().requireView(), R.id.checkBoxConfirmReset);
        Touch.tap(top().requireView(), R.id.scan_device_camera_frag_btn_scan_device);
        waitFor(() -> top() instanceof CameraListWifiFragment && top().getView() != null);

        Application app = activity.getApplication();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(java.util.Arrays.stream(ssids)
                .map(ssid -> ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412))
                .collect(java.util.stream.Collectors.toList()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
        return top().requireView().findViewById(R.id.recyclerCamera);
    }

    /** The camera's report that it is on-line, sent to the broker as it would. */
    private static boolean published(String topic) {
        try {
            MQTTServiceBrokerTest.publish(topic, "{\"values\":{\"status\":\"ONLINE\"}}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Hands the MQTT commands the screens sent to the service, starting it as Android would. */
    private boolean mqttCommandsRun() {
        mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
        return true;
    }

    private Fragment top() {
        return devices.getParentFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The camera's network picked from those the phone sees and joined, Wi-Fi chosen, the home's network and its
     * password typed, and connect tapped. The screen that took them.
     */
    private ConfigCameraFragment homeWifiSentToTheCamera() throws Exception {
        RecyclerView networks = networksSeen("HomeNet", "VSM_CAM_A0B1C2D3E4F5");
        waitFor(() -> networks.getAdapter().getItemCount() == 1);
        Touch.tap(Touch.row(networks, 0));
        // The system joins the camera's network that the app asked for.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).getNetworkCallbacks().stream().filter(c -> c.getClass().getName().contains("CameraListWifi"))
                .findFirst().get().onAvailable(ShadowNetwork.newInstance(7));
        waitFor(() -> top() instanceof SelectConnectCameraFragment && top().getView() != null);
        idle();
        Touch.tap(top().requireView(), R.id.camera_onboard_wifi);
        waitFor(() -> top() instanceof ConfigCameraFragment && top().getView() != null);
        idle();
        ConfigCameraFragment configure = (ConfigCameraFragment) top();
        Touch.type(configure.requireView(), R.id.editTextWifi, "HomeNet");
        Touch.type(configure.requireView(), R.id.textPassword, "wifi-secret");
        Touch.tap(configure.requireView(), R.id.config_camera_frag_btn_connect);
        return configure;
    }

    /** The screens ignore a tap within a second of the last one. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The dashboard, recreated while the camera's result shows (as after a change of the phone's language or theme),
     * comes back.
     */
    @Test
    public void dashboardRecreatedWhileTheResultShowsComesBack() throws Exception {
        ConfigCameraFragment configure = homeWifiSentToTheCamera();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        camera.nextConfig(15000);
        String token = configure.getMDeviceCamera().getDeviceToken();
        waitFor(() -> connectivity.getBoundNetworkForProcess() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> mqttCommandsRun() && published("VSM/DMP/VSMART/SMH/" + token + "/telemetry")
                && shown(devices.getParentFragmentManager(), OnBoardResultDialog.class) != null);

        host.recreate();
        waitFor(() -> shown(host.get().getSupportFragmentManager(), HomeFragment.class) != null);
    }
}
