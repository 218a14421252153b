package com.galrelia.smarthome.ui.device;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.GatewayAction;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.addsmart.camera.AddCameraFragment;
import com.galrelia.smarthome.ui.device.addsmart.camera.ListCameraFragment;
import com.galrelia.smarthome.ui.device.addsmart.camera.ScanDeviceCameraFragment;
import com.galrelia.smarthome.ui.device.gateway.ChooseConnectionGatewayFragment;
import com.galrelia.smarthome.ui.device.gateway.GatewayDetailFragment;
import com.galrelia.smarthome.ui.home.HomesDashboardTest;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * ADD › Gateway on AddDeviceFragment, hosted in the dashboard, against the cloud stand-in: the
 * home's gateway opens its detail screen, whose delete unbinds it from the home; with no gateway the add
 * screen opens, and it refuses a gateway whose serial is left empty.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFragmentTest {
    private static final String OWNER = "owner@example.com";
    private static final String SERIAL = "GW0123456789";

    private CloudServer cloud;
    private Executor callbacks;
    private AreaEntity home;
    private String access;
    private ActivityController<DashboardActivity> host;
    private DashboardActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        home = ownerWithHome(cloud, OWNER, "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        access = signIn(OWNER, "secret-1").getAccessToken();
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.destroy();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void homesGatewayOpensItsDetailAndIsRemoved() throws Exception {
        home.setGatewayId(SERIAL);
        home.setAction(GatewayAction.Bind.action());
        home = ApiUtils.getAreaService().updateArea("Bearer " + access, home.getToken(), home).execute().body().getData();
        AppTokenManager.getInstance().setGatewayPw(RuntimeEnvironment.getApplication(), SERIAL);
        openGatewayItem();

        waitFor(() -> top() instanceof GatewayDetailFragment && top().getView() != null);
        Touch.tap(top().requireView(), R.id.btn_delete);
        waitFor(() -> dialog("DeleteConfirm") != null);
        Touch.tap(dialog("DeleteConfirm").requireView(), R.id.ok_button);
        waitFor(() -> AppTokenManager.getInstance().getGatewayPw(activity).isEmpty());
        waitFor(() -> dialog("DeleteDevice") != null);

        assertEquals("", ApiUtils.getAreaService().getArea("Bearer " + access, home.getToken()).execute().body()
                .getData().getGatewayId());
    }

    @Test
    public void gatewayWithAnEmptySerialIsRefused() throws Exception {
        openGatewayItem();
        waitFor(() -> top() instanceof ChooseConnectionGatewayFragment && top().getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Touch.tap(top().requireView(), R.id.btn_check_wifi);

        String refused = activity.getString(R.string.field_cannot_blank, activity.getString(R.string.serial_number));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg);
        assertEquals(refused, message.getText().toString());
        assertTrue(top() instanceof ChooseConnectionGatewayFragment);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
    }

    /**
     * ADD › Camera: a camera whose serial the factory registered passes the trust check and goes on to
     * its set-up, added to the home; an unregistered one is refused as untrusted and nothing is added.
     */
    @Test
    public void registeredCameraPassesTheTrustCheckAndAnUnregisteredOneIsRefused() throws Exception {
        cloud.addMadeDevice("CAM0123456789", "A0:B1:C2:D3:E4:F5");
        openCategory(3);
        waitFor(() -> top() instanceof ListCameraFragment && top().getView() != null);
        RecyclerView types = top().requireView().findViewById(R.id.recyclerCamera);
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        Touch.tap(Touch.row(types, 0));
        waitFor(() -> top() instanceof AddCameraFragment && top().getView() != null);

        addCamera("Porch camera", "CAM9999999999");
        waitFor(() -> HomesDashboardTest.alert(activity.getString(R.string.camera_untrusted)) != null);
        Touch.tap(HomesDashboardTest.alert(activity.getString(R.string.camera_untrusted)).findViewById(R.id.init_dialog_btnLeft));

        addCamera("Porch camera", "CAM0123456789");
        waitFor(() -> top() instanceof ScanDeviceCameraFragment);
        assertEquals(List.of("Porch camera"), ApiUtils.getDeviceService().getListAssignments("Bearer " + access,
                home.getToken(), 0, 10).execute().body().getData().getAssignmentList().stream()
                .map(DeviceEntity::getDeviceName).collect(Collectors.toList()));
    }

    private void addCamera(String name, String serial) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Touch.type(top().requireView(), R.id.add_camera_two_frag_edt_name, name);
        Touch.type(top().requireView(), R.id.add_camera_two_frag_edt_serial, serial);
        Touch.tap(top().requireView(), R.id.add_camera_two_frag_btn_confirm);
    }

    /** The session the screens read (the user's token, the current home, the user as customer), then the dashboard. */
    public static ActivityController<DashboardActivity> dashboard(String user, String access, AreaEntity home) {
        Context context = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setAccessToken(context, access);
        AppTokenManager.getInstance().setHomeToken(context, home.getToken());
        AppTokenManager.getInstance().setCustomerToken(context, user);
        AppTokenManager.getInstance().setArea(context, new Gson().toJson(home));
        AppTokenManager.getInstance().setAccountLoginComplete(context);
        return Robolectric.buildActivity(DashboardActivity.class).setup();
    }

    /** ADD on the owner's dashboard, and its first category, Gateway. */
    private void openGatewayItem() {
        openCategory(0);
    }

    /** ADD on the owner's dashboard, and one of its categories (Gateway, Sensor, Switch, Camera ...). */
    private void openCategory(int category) {
        host = dashboard(OWNER, access, home);
        activity = host.get();
        openCategory(activity, category);
    }

    /** ADD on the dashboard, and a tap on one of its nine categories (0 Gateway ... 7 Socket). */
    public static void openCategory(DashboardActivity activity, int position) {
        AddDeviceFragment add = new AddDeviceFragment();
        activity.addFragment(add);
        tapCategory(add, position);
    }

    /** A tap on one of the nine categories of the ADD screen. */
    public static void tapCategory(AddDeviceFragment add, int position) {
        waitFor(() -> add.getView() != null);
        RecyclerView grid = add.requireView().findViewById(R.id.rv_device);
        waitFor(() -> grid.getAdapter().getItemCount() == 9);
        // The grid ignores a tap within a second of the last one (Touch waits a second before each tap).
        Touch.tap(Touch.row(grid, position));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private DialogFragment dialog(String tag) {
        return dialog(activity, tag);
    }

    /** The dialog shown under a tag, by the activity or by one of its screens. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Fragment found = fragment.getTag() != null && fragment.getTag().equals(tag) ? fragment
                    : fragment.getChildFragmentManager().findFragmentByTag(tag);
            if (found instanceof DialogFragment && found.getView() != null) return (DialogFragment) found;
        }
        return null;
    }
}
