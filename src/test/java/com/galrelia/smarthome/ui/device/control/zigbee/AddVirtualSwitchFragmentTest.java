/*
 * A single Robolectric test adds a virtual device from a switch's button in a signed-in
 * DashboardActivity, picking its type on IrChooseTypeFragment. It then reads the home's devices
 * back from the CloudServer through the app's API and checks the name, type token, parent token
 * and ir_type. tearDown destroys the activity, stops the cloud, passes the callback executor to
 * Wait.callbacksOn and clears the preferences.
 */
package com.galrelia.smarthome.ui.device.control.zigbee;

import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.control.ir.IrChooseTypeFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A virtual device: on AddVirtualSwitchFragment, opened for a switch's button as SwitchDetailFragment
 * opens it, the name typed and the type picked from the cloud's IR types make the device at the cloud stand-in
 * (the home has no gateway), under the switch it belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class AddVirtualSwitchFragmentTest {
    /**
     * Started by the test and stopped in tearDown.
     */
    private CloudServer cloud;
    private Executor callbacks;
    private ActivityController<DashboardActivity> host;

    @After
    public void tearDown() throws Exception {
        // Destroyed unconditionally, so the test is expected to have set host.
        host.destroy();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void virtualDeviceTypedOnScreenIsCreatedAtTheCloud() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity home = ownerWithHome(cloud, "owner@example.com", "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        String access = signIn("owner@example.com", "secret-1").getAccessToken();
        host = dashboard("owner@example.com", access, home);
        DashboardActivity activity = host.get();
        // The last argument, switch-1, is what the created device must carry as its parent thing
        // token.
        AddVirtualSwitchFragment add = AddVirtualSwitchFragment.Companion.newInstance("zigbee:switch:1", "button_1", "switch-1");
        activity.addFragment(add);
        // Typing needs the fragment's view, which exists only once the fragment has been created.
        waitFor(() -> add.getView() != null);
        Touch.type(add.requireView(), R.id.edt_device_name, "Hall lamp");
        // Taps within a second of the last one are ignored (Touch waits a second before each tap).
        Touch.tap(add.requireView(), R.id.btn_test_cmd);

        // The test command button leads to IrChooseTypeFragment in the content container.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof IrChooseTypeFragment);
        RecyclerView types = activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView()
                .findViewById(R.id.list_type);
        // The cloud offers four types; row 3 is the one whose choice shows Light on the add
        // screen.
        waitFor(() -> types.getAdapter().getItemCount() == 4);
        Touch.tap(Touch.row(types, 3));
        // The type label shows Light once the choice has come back to the add screen.
        waitFor(() -> "Light".equals(((TextView) add.requireView().findViewById(R.id.txt_type_device)).getText().toString()));
        Touch.tap(add.requireView(), R.id.btn_save);

        // The "Add Device" fragment appearing is taken as the sign that saving has finished,
        // before the cloud is read.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Add Device") != null);
        List<DeviceEntity> devices = ApiUtils.getDeviceService().getDeviceEntities("Bearer " + access, home.getToken())
                .execute().body().getData().getAssignmentList();
        // The home starts with no devices, so exactly one device means this save created it.
        assertEquals(1, devices.size());
        assertEquals("Hall lamp", devices.get(0).getDeviceName());
        assertEquals(ThingType.VirtualDevice.getType(), devices.get(0).getDeviceTypeToken());
        assertEquals("switch-1", devices.get(0).getParentThingToken());
        // The chosen type is kept in the device's configuration under ir_type.
        assertEquals("Light", devices.get(0).getConfigurationGatewayHashMap().get("ir_type"));
    }
}
