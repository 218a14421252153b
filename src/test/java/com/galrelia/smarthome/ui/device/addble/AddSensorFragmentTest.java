/*
 * Runs the BLE sensor add flow in Robolectric against a local cloud server and an
 * EnvironmentSensor object that answers the app's GATT traffic. setUp creates an owner with a
 * home, signs in and opens the dashboard. The test then puts the phone on Wi-Fi, registers a
 * Bluetooth device whose GATT connections expose the sensor's service, and puts it in range of
 * BleManager's scan. It walks from the combine screen's child scan fragment to AddSensorFragment
 * on top of the activity, then checks the settings the sensor stored and the devices the cloud
 * lists. phoneOnWifi is public static so other add-device tests reuse it.
 */
package com.galrelia.smarthome.ui.device.addble;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.stubs.ble.EnvironmentSensor;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Adding a BLE sensor: the environment sensor in range is found by the scan and connected; the Wi-Fi
 * password typed on the add screen and the phone's Wi-Fi name are written to it over BLE, the sensor is
 * created at the cloud under the name typed, and the screen reports it added once the sensor joins the Wi-Fi.
 * The add screen opens as SensorTypeFragment opens it for the first-version sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSensorFragmentTest {
    private static final String OWNER = "owner@example.com";

    private CloudServer cloud;
    private Executor callbacks;
    private BleDevice radio;
    private ActivityController<DashboardActivity> host;
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        // The executor returned here is handed back to Wait.callbacksOn in tearDown, so the change
        // made here lasts only for this test.
        callbacks = Wait.callbacksOnMainThread();
        AreaEntity home = ownerWithHome(cloud, OWNER, "secret-1");
        // The dashboard starts with this owner's access token and home, so devices added from it
        // go to that home.
        host = dashboard(OWNER, signIn(OWNER, "secret-1").getAccessToken(), home);
        activity = host.get();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        // radio is still null if the test failed before creating it; the check keeps tearDown from
        // putting a null device out of range.
        if (radio != null) BleManager.getInstance().inRange(radio, null);
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void sensorInRangeGetsTheWifiAndIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sensor's id is the same six bytes as the remote device address below, without the
        // colons, so both describe one radio.
        EnvironmentSensor sensor = new EnvironmentSensor("240AC4001122");
        phoneOnWifi(app, "HomeNet");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("24:0A:C4:00:11:22");
        shadowOf(device).setName("VSM-ENV-1122");
        // Every GATT connection to this device gets the sensor's service to discover, so the app's
        // service discovery finds it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(sensor.service()));
        radio = new BleDevice(device);
        // The sensor's answer method replies to what the app sends; tearDown passes null to take
        // the device out of range.
        BleManager.getInstance().inRange(radio, sensor::answer);

        // Opened as the first-version environment sensor, matching how SensorTypeFragment opens
        // it; the child in content_mode is the BLE scan.
        AddCombineIrFragment combine = AddCombineIrFragment.Companion.newInstance("Environment sensor",
                ThingType.SensorEnvironment.name(), DeviceUtils.BleVersion.Version1.version(), "");
        activity.addFragment(combine);
        // scan() gives null until the combine screen has a view, so both its result and the scan's
        // own view are checked.
        waitFor(() -> scan(combine) != null && scan(combine).getView() != null);
        RecyclerView found = scan(combine).requireView().findViewById(R.id.list_device);
        // Exactly one row means the scan found only the sensor registered above.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        Touch.tap(Touch.row(found, 0).findViewById(R.id.connect_ble));

        // Connecting replaces the fragment in the activity's content container with
        // AddSensorFragment; the typing waits for its view.
        waitFor(() -> top() instanceof AddSensorFragment && top().getView() != null);
        Touch.type(top().requireView(), R.id.name_device, "Living sensor");
        Touch.type(top().requireView(), R.id.wifi_pw, "wifi-secret");
        // The ripple hands its click listener to the view it wraps.
        Touch.tap(((MaterialRippleLayout) top().requireView().findViewById(R.id.ripple_scan)).getChildView());
        // The ChooseDialog is the screen's report that the sensor was added, so the sensor's
        // settings and the cloud list are only checked after it shows.
        waitFor(() -> dialog(activity, "ChooseDialog") != null);

        // The sensor must hold the phone's SSID under setting 0x11 and the typed password under
        // 0x12.
        assertEquals("HomeNet", sensor.setting(0x11));
        assertEquals("wifi-secret", sensor.setting(0x12));
        // A single record under the typed name shows the sensor was created once, at the cloud.
        List<DeviceEntity> devices = cloudDevices(app);
        assertEquals(1, devices.size());
        assertEquals("Living sensor", devices.get(0).getDeviceName());
    }

    /** Wi-Fi on, with its name; Bluetooth LE on; location on and allowed, as the scan asks. */
    public static void phoneOnWifi(Application app, String ssid) {
        // Reports a connected Wi-Fi network as the active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // This SSID is what the test later expects the sensor to have received.
        shadowOf(wifi).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location and the Bluetooth scan and connect permissions are granted up front, so no
        // permission request stops the scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // No gateway answers: the sensor is created at the cloud.
        OpenhabConnectService.getInstance().setOpenHabAvailable(false);
    }

    /**
     * Lists the current home's devices using the access and home tokens the app stored at sign-in;
     * an IOException fails the test as an AssertionError.
     */
    private static List<DeviceEntity> cloudDevices(Application app) {
        try {
            return ApiUtils.getDeviceService().getListAssignments(AppTokenManager.getInstance().getAccessToken(app),
                    AppTokenManager.getInstance().getHomeToken(app), 0, 10).execute().body().getData().getAssignmentList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Fragment scan(Fragment combine) {
        // The child manager is only read once the combine screen has a view; before that this
        // returns null, which the waits treat as not ready.
        return combine.getView() == null ? null : combine.getChildFragmentManager().findFragmentById(R.id.content_mode);
    }
}
