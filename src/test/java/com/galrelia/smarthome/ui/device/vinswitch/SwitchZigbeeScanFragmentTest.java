package com.galrelia.smarthome.ui.device.vinswitch;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.startGateway;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.GatewayAction;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.AddDeviceFragment;
import com.galrelia.smarthome.ui.device.add.BaseAddZigbeeFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Adding a switch from ADD › Switch on the owner's dashboard: a one-gang switch in the range of the home's gateway
 * stand-in is found by the Zigbee binding's scan, connected, named, and approved; the gateway keeps it as a
 * thing under the name typed on the add screen, and registers it at the cloud, in the home's device list.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchZigbeeScanFragmentTest {
    private static final String OWNER = "owner@example.com";
    private static final String UID = "zigbee:vsmart_switch1:gw1:00124b001c2d3e4f";

    private CloudServer cloud;
    private GatewayServer gateway;
    private Executor callbacks;
    private ActivityController<DashboardActivity> host;
    private AreaEntity home;
    private String access;
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        callbacks = Wait.callbacksOnMainThread();
        home = ownerWithHome(cloud, OWNER, "secret-1");
        access = signIn(OWNER, "secret-1").getAccessToken();
        // The home's gateway, whose id the dashboard keeps as the gateway's password.
        home.setGatewayId("gw-1");
        home.setAction(GatewayAction.Bind.action());
        home = ApiUtils.getAreaService().updateArea("Bearer " + access, home.getToken(), home).execute().body().getData();
        host = dashboard(OWNER, access, home);
        activity = host.get();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        gateway.stop();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void switchFoundByTheScanIsApprovedUnderItsName() throws Exception {
        gateway = startGateway(activity);
        gateway.cloud(thing -> cloud.paired("gw-1", thing));
        gateway.inRange(UID, "HS-SWL100ZB-VNM");
        AddDeviceFragment add = new AddDeviceFragment();
        activity.addFragment(add);
        tap(list(add, R.id.rv_device, 9), 2);
        waitFor(() -> top() instanceof VinSwitchFragment && top().getView() != null);
        tap(list(top(), R.id.list_sensor_type, 8), 0);
        waitFor(() -> top() instanceof SwitchZigbeeScanFragment && top().getView() != null);

        Touch.tap(top().requireView(), R.id.btn_scan);
        RecyclerView found = top().requireView().findViewById(R.id.list_device);
        // The screen asks the gateway's inbox every three seconds of the scan.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        Touch.tap(Touch.row(found, 0).findViewById(R.id.connect_ble));

        waitFor(() -> top() instanceof AddVinSwitchFragment && top().getView() != null);
        Touch.type(top().requireView(), R.id.device_serial, "Hall switch");
        Touch.tap(top().requireView(), R.id.btn_save);
        // The cloud stand-in keeps no list of trusted devices, so the app asks to add it anyway.
        String ask = BaseAddZigbeeFragment.class.getSimpleName();
        waitFor(() -> dialog(activity, ask) != null);
        Touch.tap(dialog(activity, ask).requireView(), R.id.ok_button);
        waitFor(() -> dialog(activity, "AddSuccess") != null);

        assertEquals("Hall switch", gateway.thing(UID).get("label").getAsString());
        List<DeviceEntity> devices = ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10)
                .execute().body().getData().getAssignmentList();
        assertEquals(1, devices.size());
        assertEquals("Hall switch", devices.get(0).getDeviceName());
        assertEquals(devices.get(0).getToken(), gateway.thing(UID).get("assignmentToken").getAsString());
    }

    /**
     * The ADD screen opened for the robot's type (opened directly: no category or QR prefix of the
     * screen leads to it) and its scanner left: the gateway's scan screen is titled for the robot.
     */
    @Test
    public void robotLeftUnscannedIsSearchedForUnderItsOwnName() throws Exception {
        gateway = startGateway(activity);
        // 1: opened to add, not from the replace screen (0).
        activity.addFragment(AddDeviceFragment.newInstance(ThingType.Irobot.getType(), 1));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        waitFor(() -> top() instanceof SwitchZigbeeScanFragment && top().getView() != null);
        assertEquals("iRobot", ((TextView) top().requireView().findViewById(R.id.txt_topbar_title)).getText().toString());
    }

    /** The screen's list once it holds its items. */
    private static RecyclerView list(Fragment screen, int id, int items) {
        waitFor(() -> screen.getView() != null);
        RecyclerView list = screen.requireView().findViewById(id);
        waitFor(() -> list.getAdapter().getItemCount() == items);
        return list;
    }

    /** A tap on an item, a second after the last one (the screens ignore quicker ones). */
    private static void tap(RecyclerView list, int position) {
        Touch.tap(Touch.row(list, position));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
