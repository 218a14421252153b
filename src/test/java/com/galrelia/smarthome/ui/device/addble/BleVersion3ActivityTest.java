/*
 * Drives BleVersion3Activity as the dashboard starts it, with a local cloud server, an MQTT broker
 * class rule and a SmartPlug placed in BTConfig's range. configure puts the phone on HomeNet with
 * AP as its BSSID and registers the plug as made at the cloud. It then taps ADD › Socket, builds
 * the started activity from the captured intent and calls connect. connect picks the first scanned
 * plug and fills in the Wi-Fi dialog. The waits for the success dialog also call mqttCommandsRun,
 * which runs queued MQTT commands on the service. tearDown destroys only the screens and service
 * that were created.
 */
package com.galrelia.smarthome.ui.device.addble;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.openCategory;
import static com.galrelia.smarthome.ui.device.addble.AddSensorFragmentTest.phoneOnWifi;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.ble.SmartPlug;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.rtk.btconfigbluetooth.BTConfig.BTConfig;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executor;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding a smart plug by BLE: ADD › Socket › Smart Plug opens the Bluetooth configuration screen, whose scan finds the plug
 * in range; the plug is connected, named, checked as made and created at the cloud, given its MQTT account and the
 * phone's Wi-Fi with the password typed, joins it and reports itself online, and the screen says it was added.
 * A wrong Wi-Fi password is reported with the screen's own warning, and leaves no plug behind at the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class BleVersion3ActivityTest {
    /**
     * The broker is started once for the class, and every test's plug and screens use it.
     */
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    private static final String OWNER = "owner@example.com";
    /**
     * The plug's name and its cloud record carry these same six bytes without colons,
     * 00E04C001122.
     */
    private static final String PLUG_MAC = "00:E0:4C:00:11:22";
    /**
     * The BSSID the phone's Wi-Fi reports, also given to the plug as the access point it can join.
     */
    private static final String AP = "02:00:00:aa:bb:cc";

    private CloudServer cloud;
    private Executor callbacks;
    private String access;
    private AreaEntity home;
    private ActivityController<DashboardActivity> host;
    private ActivityController<BleVersion3Activity> ble;
    private SmartPlug plug;
    private ServiceController<MQTTService> mqtt;

    @Before
    public void setUp() throws Exception {
        Wait.serialTasksDropped();
        cloud = CloudServer.start(0);
        callbacks = Wait.callbacksOnMainThread();
        home = ownerWithHome(cloud, OWNER, "secret-1");
        access = signIn(OWNER, "secret-1").getAccessToken();
        host = dashboard(OWNER, access, home);
    }

    @After
    public void tearDown() throws Exception {
        // ble and mqtt are only set when a test got that far, so each is destroyed only if
        // present.
        if (ble != null) ble.destroy();
        if (mqtt != null) mqtt.destroy();
        host.destroy();
        // Passing null takes the plug out of BTConfig's range, so the next test's scan starts
        // empty.
        BTConfig.inRange(PLUG_MAC, null);
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void plugInRangeJoinsTheWifiAndIsAdded() throws Exception {
        BleVersion3Activity screen = configure("Desk plug", "wifi-secret");
        // mqttCommandsRun runs on every poll and always returns true, so queued MQTT commands keep
        // being run until the Confirm dialog appears.
        waitFor(() -> mqttCommandsRun() && dialog(screen, "Confirm") != null);

        assertEquals(screen.getString(R.string.add_device_success),
                ((TextView) dialog(screen, "Confirm").requireView().findViewById(R.id.msg)).getText().toString());
        assertEquals("HomeNet", plug.joined());
        // Only the leading fields are fixed: a 0, the broker host and port, and the MAC without
        // colons. What follows varies, so a prefix check is used.
        assertTrue(plug.serverInfo().startsWith("0,broker.example,32123,00E04C001122,"));
        List<DeviceEntity> devices = ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10)
                .execute().body().getData().getAssignmentList();
        // One record under the typed name shows the plug was created once, in the signed-in home.
        assertEquals(1, devices.size());
        assertEquals("Desk plug", devices.get(0).getDeviceName());
    }

    /** Then the Wi-Fi scan is cancelled, the plug found again by the search button and given the right password: it is added once. */
    @Test
    public void wrongWifiPasswordIsReportedAndAGoodRetryAddsThePlugOnce() throws Exception {
        BleVersion3Activity screen = configure("Desk plug", "not-the-secret");
        // The warning is a plain dialog, not a tagged fragment, so it is found through
        // ShadowDialog and its android.R.id.message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);

        assertEquals("The password is wrong!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // With the wrong password the plug never joined any network.
        assertNull(plug.joined());
        // button1 is the dialog's positive button; it leads to the Wi-Fi scan dialog, which
        // cancel_action closes.
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cancel_action) != null);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_action));
        View search = Touch.usable(screen.findViewById(R.id.btn_gosetting));
        assertEquals(screen.getString(R.string.search), ((TextView) search).getText().toString());
        // The search button gets a raw down and up at (1,1) as MotionEvents, instead of Touch.tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            search.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        connect(screen, "Desk plug", "wifi-secret");
        waitFor(() -> mqttCommandsRun() && dialog(screen, "Confirm") != null);
        // Still one record: the failed attempt left none behind and the retry created just one.
        assertEquals(1, ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10)
                .execute().body().getData().getAssignmentList().size());
    }

    /** The plug near the phone's Wi-Fi, HomeNet; from ADD › Socket to the Wi-Fi dialog's name and password, confirmed. */
    private BleVersion3Activity configure(String name, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneOnWifi(app, "HomeNet");
        // Storage permissions are granted along with those from phoneOnWifi.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WifiInfo wifi = app.getSystemService(WifiManager.class).getConnectionInfo();
        shadowOf(wifi).setBSSID(AP);
        // The phone's Wi-Fi gets AP as its BSSID and a LAN address, which the screen reads from
        // the connection info.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        plug = new SmartPlug("VSM_PL_00E04C001122", PLUG_MAC, "HomeNet", AP, "wifi-secret");
        BTConfig.inRange(PLUG_MAC, plug);
        // Registers the plug's colon-free MAC as made at the cloud, so the plug passes the
        // screen's made check.
        cloud.addMadeDevice("", "00E04C001122");

        DashboardActivity activity = host.get();
        // The dashboard's own MQTT start is not this job's: it stays unconnected (whatever an earlier test's left).
        while (shadowOf(app).getNextStartedService() != null) ;
        DashboardActivity.isMqttDashBoardConnected = false;
        // Category 7 is the ADD › Socket step of the path named in the comment above.
        openCategory(activity, 7);
        waitFor(() -> top(activity) != null && top(activity).getView() != null
                && top(activity).requireView().findViewById(R.id.list_controller) != null);
        RecyclerView types = top(activity).requireView().findViewById(R.id.list_controller);
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        // The first row of the socket list is Smart Plug.
        Touch.tap(Touch.row(types, 0));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Robolectric records the started activity without running it, so the test builds it from
        // the captured intent and keeps it in ble for tearDown.
        ble = Robolectric.buildActivity(BleVersion3Activity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        connect(ble.get(), name, password);
        return ble.get();
    }

    /** The plug found by the screen's scan is connected; the Wi-Fi dialog gets the name and password, confirmed. */
    private static void connect(BleVersion3Activity screen, String name, String password) {
        RecyclerView found = screen.findViewById(R.id.rv_ble);
        // Waits until the screen's scan has listed the plug; the first row is taken as the plug.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        Touch.tap(Touch.row(found, 0).findViewById(R.id.connect_ble));
        // The Wi-Fi dialog is the fragment tagged "Wifi Enter"; its name and password fields are
        // filled before yes_remove confirms it.
        waitFor(() -> dialog(screen, "Wifi Enter") != null);
        View wifiDialog = dialog(screen, "Wifi Enter").requireView();
        Touch.type(wifiDialog, R.id.device_name, name);
        Touch.type(wifiDialog, R.id.password, password);
        Touch.tap(wifiDialog, R.id.yes_remove);
    }

    /** Hands the MQTT commands the screens sent to the service, starting it as Android would. */
    private boolean mqttCommandsRun() {
        // commandsRun is given the current controller, null at first, and its result replaces the
        // field, which tearDown destroys if set.
        mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
        return true;
    }

    private static Fragment top(DashboardActivity activity) {
        // The fragment currently in the dashboard's content container, or null while none is
        // there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
