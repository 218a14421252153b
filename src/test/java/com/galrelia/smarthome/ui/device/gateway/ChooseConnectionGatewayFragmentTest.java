/*
 * Drives the add-gateway flow end to end in Robolectric against a local cloud server, a local LAN
 * gateway server and a scripted BLE gateway. setUp signs an owner in with one home, opens the
 * dashboard and puts the phone on the Wi-Fi network HomeNet. Each test then types the serial
 * through typeSerialAndTap and picks the Ethernet or the Wi-Fi button; the Wi-Fi tests go through
 * openAddGatewayBle, which needs bleGatewayInRange to have registered the BLE device first.
 * Success is checked in three places: the app's dialog, the initialize body the gateway server
 * received, and the gateway id the cloud holds for the home.
 */
package com.galrelia.smarthome.ui.device.gateway;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.openCategory;
import static com.galrelia.smarthome.ui.device.addble.AddSensorFragmentTest.phoneOnWifi;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.stubs.ble.BleGateway;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.addble.AddGatewayBleFragment;
import com.galrelia.smarthome.ui.device.addble.SensorScanFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.toast.ToastQueue;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;

import java.io.File;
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
 * Adding a gateway from ADD › Gateway, the serial typed. Over the LAN, "Ethernet" broadcasts "getip"; the gateway stand-in,
 * run as the LAN device, answers it, and the app checks it at the address that answered, trusts the serial at the
 * cloud, binds it to the home, and hands the gateway the home's MQTT account (viniot/initialize). Over BLE, "Wi-Fi"
 * scans for the gateway, hands it the phone's Wi-Fi network and password, and goes on the same way at the address
 * the gateway answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseConnectionGatewayFragmentTest {
    /**
     * Owner account and gateway serial shared by every test; the serial is what the user types and
     * what the cloud, the gateway server and the home must all report back.
     */
    private static final String OWNER = "owner@example.com";
    private static final String SERIAL = "GW0123456789";

    private CloudServer cloud;
    /**
     * Started only in the tests that expect a gateway to answer and null otherwise, which tearDown
     * checks before stopping it.
     */
    private GatewayServer gateway;
    /**
     * Set only by bleGatewayInRange; tearDown reads it to undo the BLE registration, so it stays
     * null in the LAN-only tests.
     */
    private BleDevice radio;
    /**
     * The executor Wait.callbacksOnMainThread returns in setUp, handed back to Wait.callbacksOn in
     * tearDown.
     */
    private Executor callbacks;
    private AreaEntity home;
    private String access;
    private ActivityController<DashboardActivity> host;
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        // The cloud server must run before ownerWithHome and signIn, which register the owner and
        // home against it and get the access token the dashboard and the later area queries use.
        cloud = CloudServer.start(0);
        callbacks = Wait.callbacksOnMainThread();
        home = ownerWithHome(cloud, OWNER, "secret-1");
        access = signIn(OWNER, "secret-1").getAccessToken();
        host = dashboard(OWNER, access, home);
        activity = host.get();
        // The phone's current Wi-Fi name is what the BLE flow hands the gateway, so ble.joined()
        // can only equal HomeNet if this runs first.
        phoneOnWifi(activity.getApplication(), "HomeNet");
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes first; then each piece a test may have started is undone, the null
        // checks covering tests that never set radio or gateway.
        host.destroy();
        // Passes null in place of the answer callback registered by bleGatewayInRange, undoing
        // that registration before the next test.
        if (radio != null) BleManager.getInstance().inRange(radio, null);
        if (gateway != null) gateway.stop();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void gatewayOnTheLanIsAdded() throws Exception {
        // Registers the serial with the cloud as a made device, which the app checks at the cloud
        // before binding the gateway to the home.
        cloud.addMadeDevice(SERIAL, "");
        gateway = lanGateway();
        typeSerialAndTap(R.id.btn_check_ether);
        // A confirmation dialog tagged DeleteConfirm appears before binding, and the flow goes no
        // further until its OK button is tapped.
        waitFor(() -> dialog(activity, "DeleteConfirm") != null);
        Touch.tap(dialog(activity, "DeleteConfirm").requireView(), R.id.ok_button);
        waitFor(() -> dialog(activity, "SuccessGateway") != null);

        // Three checks: the dialog text, the initialize body the gateway server got (gateway id
        // and the home's token), and the gateway id the cloud now stores for the home.
        assertEquals(activity.getString(R.string.add_gateway_success),
                ((TextView) dialog(activity, "SuccessGateway").requireView().findViewById(R.id.msg)).getText().toString());
        JsonObject initialized = gateway.initialized();
        assertEquals(SERIAL, initialized.get("gatewayId").getAsString());
        assertEquals(home.getToken(), initialized.get("areaToken").getAsString());
        assertEquals(SERIAL, ApiUtils.getAreaService().getArea("Bearer " + access, home.getToken()).execute().body()
                .getData().getGatewayId());
    }

    @Test
    public void noGatewayOnTheLanIsReported() {
        // No gateway server is started and no serial is registered, so the test passes once the
        // most recent toast carries the get_info_gw_fail text.
        typeSerialAndTap(R.id.btn_check_ether);
        String fail = activity.getString(R.string.get_info_gw_fail);
        waitFor(() -> ToastQueue.getInstance().prevTop() != null && fail.equals(ToastQueue.getInstance().prevTop().getMessage()));
    }

    @Test
    public void gatewayInRangeOverBleJoinsTheWifiAndIsAdded() throws Exception {
        cloud.addMadeDevice(SERIAL, "");
        // The LAN server is needed here too, because after the BLE exchange the app carries on
        // over the network at the address the BLE gateway returns.
        gateway = lanGateway();
        BleGateway ble = bleGatewayInRange();
        // The password the BleGateway was built with, so the gateway accepts the network.
        openAddGatewayBle("wifi-secret");
        waitFor(() -> dialog(activity, "ChooseDialog") != null);

        assertEquals(activity.getString(R.string.gateway_added),
                ((TextView) dialog(activity, "ChooseDialog").requireView().findViewById(R.id.msg)).getText().toString());
        // joined() gives the network name the BLE gateway accepted, HomeNet from setUp.
        assertEquals("HomeNet", ble.joined());
        assertEquals(SERIAL, gateway.initialized().get("gatewayId").getAsString());
        assertEquals(SERIAL, ApiUtils.getAreaService().getArea("Bearer " + access, home.getToken()).execute().body()
                .getData().getGatewayId());
    }

    @Test
    public void gatewayOverBleWithAWrongWifiPasswordIsReported() throws Exception {
        cloud.addMadeDevice(SERIAL, "");
        BleGateway ble = bleGatewayInRange();
        // No LAN server is started; the test expects the flow to stop at the Wi-Fi step.
        openAddGatewayBle("not-the-password");
        String failed = activity.getString(R.string.connect_wifi_fail);
        // Each condition guards the next: the latest dialog may be null, hidden, or of a layout
        // without the message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg) != null
                && failed.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg)).getText().toString()));
        // Null means the gateway joined no network.
        assertNull(ble.joined());
        // Dismisses the failure dialog with its left button.
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
    }

    /** A gateway near the phone's Wi-Fi, HomeNet, that gets the address of the LAN stand-in on it. */
    private BleGateway bleGatewayInRange() {
        // The BLE identity, network name, password and address the gateway will use; a different
        // password makes it refuse the network, and the address is where the LAN server listens.
        BleGateway ble = new BleGateway("AABBCC001122", "HomeNet", "wifi-secret", "127.0.0.1");
        // The same identity written as a colon-separated Bluetooth address, so the scanned device
        // and the BleGateway agree.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:11:22");
        shadowOf(device).setName("VSM_GW_1122");
        // Every GATT connection to this device gets the BleGateway's service as a discoverable
        // service, which the app talks to after connecting.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(ble.service()));
        radio = new BleDevice(device);
        // From here on the BLE manager reports radio as in range and passes its traffic to
        // ble.answer; tearDown undoes this.
        BleManager.getInstance().inRange(radio, ble::answer);
        return ble;
    }

    /** ADD › Gateway, the serial typed, "Wi-Fi": the scan finds the gateway, connects it, and the Wi-Fi password typed. */
    private void openAddGatewayBle(String wifiPassword) {
        typeSerialAndTap(R.id.btn_check_wifi);
        waitFor(() -> shown(SensorScanFragment.class) != null && shown(SensorScanFragment.class).getView() != null);
        RecyclerView found = shown(SensorScanFragment.class).requireView().findViewById(R.id.list_device);
        // Exactly one scan result is expected, the device from bleGatewayInRange, so row 0 is that
        // device.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        Touch.tap(Touch.row(found, 0).findViewById(R.id.connect_ble));
        waitFor(() -> top() instanceof AddGatewayBleFragment && top().getView() != null);
        Touch.type(top().requireView(), R.id.wifi_pw, wifiPassword);
        // The password must be typed before btn_scan is tapped.
        Touch.tap(top().requireView(), R.id.btn_scan);
    }

    private Fragment shown(Class<? extends Fragment> type) {
        // Returns the first attached fragment of the given type, or null when none is attached
        // yet, so waitFor can poll it.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    /** The gateway stand-in as the LAN device, with a certificate from the app's OpenHAB CA. */
    public static GatewayServer lanGateway() throws Exception {
        // Runs the certificate script writing into target/gateway and fails unless it exits with
        // 0; both paths are relative to the working directory, and inheritIO sends the script's
        // output to the test's console.
        assertEquals(0, new ProcessBuilder("bash", "../src/test/gateway/certificate.sh", "target/gateway")
                .inheritIO().start().waitFor());
        // Starts the LAN server with the PKCS#12 keystore the script just wrote, opened with the
        // given password.
        return GatewayServer.startLan(new File("target/gateway/gateway.p12"), "changeit".toCharArray());
    }

    /** ADD › Gateway, the serial typed, and a tap on one of the two ways the gateway is connected. */
    private void typeSerialAndTap(int button) {
        // Category 0 is the gateway entry; the wait makes sure the connection-choice screen has
        // its view before the serial is typed.
        openCategory(activity, 0);
        waitFor(() -> top() instanceof ChooseConnectionGatewayFragment && top().getView() != null);
        Touch.type(top().requireView(), R.id.device_serial, SERIAL);
        Touch.tap(top().requireView(), button);
    }

    private Fragment top() {
        // The fragment in the main content container, the screen the user currently sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
