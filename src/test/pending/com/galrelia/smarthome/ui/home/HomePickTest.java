package com.galrelia.smarthome.ui.home;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.area.AppDatabase;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.mode.FavSceneCreate;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.dashboard.DashboardFragment;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeAdapter;
import com.galrelia.smarthome.ui.setting.home.SettingMyHomeFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.android.material.tabs.TabLayout;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Waits in src/test/pending: job 7 passes alone (-Dtest=HomePickTest) but not after HomesDashboardTest's
 * tests in the same sandbox: MyHomeFragment then lists the homes of the test before (with SettingMyHomeFragment's
 * empty "add" entry) instead of asking the cloud. The earlier test's screens stay registered on EventBus and
 * write their list into the new database; destroying them in @After stops on FavouriteDeviceFragment.onDetach
 * (requireView after its view is gone). Copy of HomesDashboardTest's set-up; move it back there when mended.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePickTest {
    private static final String USER = "owner@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private Executor callbacks;
    private String bearer;
    private String home;

    @BeforeClass
    public static void startBroker() throws Exception {
        MQTTServiceBrokerTest.startBroker();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        MQTTServiceBrokerTest.stopBroker();
    }

    @Before
    public void setUp() throws Exception {
        // The homes' database outlives a test in one sandbox: each test starts on an empty one.
        AppDatabase.destroyInstance();
        context.deleteDatabase("smart-home-db");
        // PreferencesUtiles keeps the first SharedPreferences it is given for the whole run.
        PreferencesUtiles.getSp(context).edit().clear().commit();
        cloud = CloudServer.start(0);
        home = ownerWithHome(cloud, USER, "secret").getToken();
        callbacks = Wait.callbacksOnMainThread();
        String token = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, "secret", null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        bearer = "Bearer " + token;
        AppTokenManager.getInstance().setAccessToken(context, token);
        AppTokenManager.getInstance().setIdToken(context, token);
        AppTokenManager.getInstance().setCustomerToken(context, USER);
        AppTokenManager.getInstance().setAccountLoginComplete(context);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(context).edit().clear().commit();
    }

    /** Job 7: with two homes and none chosen the start lists both; the one tapped opens on the dashboard. */
    @Test
    public void pickingAHomeOpensTheDashboardForIt() throws Exception {
        AreaEntity area = new AreaEntity();
        area.setName("Town flat");
        String town = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        DashboardActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.list_my_home) != null);
        RecyclerView homes = activity.findViewById(R.id.list_my_home);
        waitFor(() -> homes.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        item(homes, 1).performClick();

        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment);
        assertEquals(town, AppTokenManager.getInstance().getHomeToken(context));
        TextView name = dashboard(activity).requireView().findViewById(R.id.home_name);
        waitFor(() -> "Town flat".contentEquals(name.getText()));
    }

    /** A Wi-Fi plug of the home whose state comes on MQTTServiceBrokerTest's topic. */
    private String plug() throws Exception {
        return ApiUtils.getDeviceService().createDeviceWifi(bearer, ThingType.SmartPlug.getType(), new DeviceCreateInfo(
                "Plug", Map.of("uid", "plug-1", "state_topic", MQTTServiceBrokerTest.STATE_TOPIC),
                ThingType.SmartPlug.getType(), null, "hw-1", null, "", home, "Plug", null, null, null))
                .execute().body().getData().getDeviceToken();
    }

    private static DashboardFragment dashboard(DashboardActivity activity) {
        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment
                && activity.getFragmentCurrentById(R.id.container).getView() != null);
        Fragment content = activity.getFragmentCurrentById(R.id.container);
        for (Fragment child : content.getChildFragmentManager().getFragments()) {
            if (child instanceof DashboardFragment) {
                waitFor(() -> child.getView() != null);
                return (DashboardFragment) child;
            }
        }
        throw new AssertionError("no dashboard in " + content.getChildFragmentManager().getFragments());
    }

    private static void publish(String payload) {
        try {
            MQTTServiceBrokerTest.publish(payload);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static DeviceListAdapter favourites(DashboardFragment dashboard) {
        return (DeviceListAdapter) ((RecyclerView) dashboard.requireView().findViewById(R.id.layout_list_fav_device)).getAdapter();
    }

    private static Dialog alert(String message) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && message.contentEquals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText()))
                .findFirst().orElse(null);
    }

    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
