package com.galrelia.smarthome.ui.setting.manadevice;

import static com.galrelia.smarthome.Touch.tap;
import static com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest.shown;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.setting.SettingsFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.CallApiHelperTest;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;
import net.quavidex.mqttservice.MQTTServiceSiteWhere;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Firmware updates against the cloud stand-in and mosquitto: the device management screen lists a device of the
 * home's gateway whose model has a newer firmware; its update, confirmed on the row, reaches the cloud,
 * which acknowledges it on ota/commandACK; the gateway's reports on requestOTA, carried by the broker,
 * show on the row as its progress and then its success.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementFragmentTest {
    private static final String OWNER = "owner@example.com";

    private CloudServer cloud;
    private Executor callbacks;
    private final List<String[]> reports = new CopyOnWriteArrayList<>();
    private ServiceController<MQTTServiceSiteWhere> mqtt;
    private ActivityController<DashboardActivity> host;

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.gateway((topic, message) -> reports.add(new String[] {topic, message}));
        callbacks = Wait.callbacksOnMainThread();
    }

    @After
    public void tearDown() throws Exception {
        if (mqtt != null) mqtt.destroy();
        // A dashboard left running goes on syncing devices on the app's one serial AsyncTask executor.
        if (host != null) host.pause().stop().destroy();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void updateOfOneDeviceShowsItsProgressUntilItSucceeds() throws Exception {
        AreaEntity area = CallApiHelperTest.ownerWithHome(cloud, OWNER, "secret-1");
        String home = area.getToken();
        Application app = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setAccessToken(app, ApiUtils.getUserServiceOauth2().signInOauth2(
                new com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest(OWNER, "secret-1", null,
                        "password", "", "", "ANDROID", "en")).execute().body().getAccessToken());
        String bearer = AppTokenManager.getInstance().getAccessToken(app);
        area.setGatewayId("gw-1");
        ApiUtils.getAreaService().updateArea(bearer, home, area).execute();
        String type = ThingType.XiaomiPlug.getType();
        BaseResponse<Object> created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type,
                null, type, "gw-1", "", null, "", home, "Desk plug", null, null, null)).execute().body();
        String device = (String) ((Map<?, ?>) created.getData()).get("deviceToken");
        cloud.setFirmware(device, "plug-v1", "1.0");
        cloud.addFirmware("plug-v1", "1.1");
        AppTokenManager.getInstance().setHomeToken(app, home);
        AppTokenManager.getInstance().setCustomerToken(app, OWNER);
        AppTokenManager.getInstance().setGatewayPw(app, "gw-1");
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = host.get();

        // The SET tab's "Device management" row.
        waitFor(() -> shown(dashboard.getSupportFragmentManager(), ContentFragment.class) != null);
        tap(((ViewGroup) shown(dashboard.getSupportFragmentManager(), ContentFragment.class).requireView()
                .findViewById(R.id.linear_navigation)).getChildAt(4));
        waitFor(() -> shown(dashboard.getSupportFragmentManager(), SettingsFragment.class) != null);
        tap(shown(dashboard.getSupportFragmentManager(), SettingsFragment.class).requireView(), R.id.rl_devices);
        waitFor(() -> shown(dashboard.getSupportFragmentManager(), DeviceManagementFragment.class) != null);
        DeviceManagementFragment screen = shown(dashboard.getSupportFragmentManager(), DeviceManagementFragment.class);
        RecyclerView list = screen.requireView().findViewById(R.id.list_devices);
        waitFor(() -> mqttCommandsRun(app) && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && ((TextView) row(list).findViewById(R.id.new_version)).getText().toString().endsWith("1.1"));
        View update = row(list).findViewById(R.id.img_setting);
        assertTrue(update.isEnabled());
        tap(update);
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag("ConfirmUpdateOta") != null);
        tap(dashboard.getSupportFragmentManager().findFragmentByTag("ConfirmUpdateOta").requireView(), R.id.ok_button);
        waitFor(() -> reports.size() == 3);

        assertEquals("VinIOT/VSMART/gw-1/ota/commandACK", reports.get(0)[0]);
        // The progress report, sent again until the screen, subscribed by then, shows it.
        waitFor(() -> mqttCommandsRun(app) && published(reports.get(1))
                && updateState(list).equals(screen.getString(R.string.updating) + "50%"));
        // The success report, sent again too: a progress report still on its way, or a row not redrawn while the
        // list lays out, can leave the row at its progress after one.
        waitFor(() -> published(reports.get(2)) && updateState(list).equals(screen.getString(R.string.successfull)));
    }

    /** Hands the MQTT commands the screen sent to the service, as Android would start it. */
    private boolean mqttCommandsRun(Application app) {
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (MQTTServiceSiteWhere.class.getName().equals(command.getComponent().getClassName())) {
                mqtt = mqtt == null ? Robolectric.buildService(MQTTServiceSiteWhere.class, command).create() : mqtt;
                mqtt.withIntent(command).startCommand(0, 1);
            }
        }
        return true;
    }

    private static View row(RecyclerView list) {
        return Touch.row(list, 0);
    }

    /** The first row's update state; a row that the list replaces while it is read (each report redraws it) is read again. */
    private static String updateState(RecyclerView list) {
        try {
            return ((TextView) row(list).findViewById(R.id.update_state)).getText().toString();
        } catch (AssertionError replaced) {
            return "";
        }
    }

    /** The gateway's report, sent to the broker as the gateway would. */
    private static boolean published(String[] report) {
        try {
            publish(report);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private static void publish(String[] report) throws Exception {
        MqttClient gateway = new MqttClient("ssl://mqtt-broker.example:32123", "gateway-gw-1", new MemoryPersistence());
        gateway.connect();
        gateway.publish(report[0], report[1].getBytes(StandardCharsets.UTF_8), 1, false);
        gateway.disconnect();
        gateway.close();
    }
}
