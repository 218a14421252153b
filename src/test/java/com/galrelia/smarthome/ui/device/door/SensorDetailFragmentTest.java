/*
 * Tests the door-sensor detail screen and the in-app tamper alert under Robolectric, against a
 * cloud server that each test starts and a broker shared by the class. Each test signs in through
 * CurtainScreenTest.signedInOwner, creates a door sensor through the app's own device API, and
 * opens the dashboard. Reports reach the screen in a loop: the MQTTService start intents the app
 * queued are fed to a service controller, the report is published to the broker, and both steps
 * repeat until the view condition holds. reportUntil is public and static so that
 * CurtainScreenTest uses the same loop. tearDown reads host and cloud, which each test assigns.
 */
package com.galrelia.smarthome.ui.device.door;

import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.firebase.AppFirebaseMessagingService;
import com.galrelia.smarthome.ui.dashboard.FragmentNotifyAlert;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.area.DeviceRepository;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Check a security sensor: a door sensor opened from the device list shows the history the cloud
 * holds for today, and the state and battery its report brings by MQTT on the home's event topic.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDetailFragmentTest {
    private CloudServer cloud;
    private ActivityController<DashboardActivity> host;

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        // Prefs are reached through the activity, so they are cleared before the activity is
        // destroyed.
        PreferencesUtiles.getSp(host.get()).edit().clear().commit();
        host.destroy();
        cloud.stop();
        // Clears the process-wide persistence device that each test registers.
        PersistenceService.INSTANCE.setPersistenceDevice(null);
    }

    @Test
    public void doorSensorShowsItsHistoryAndTheStateAndBatteryItReports() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        String type = ThingType.VinDoorSensor.getType();
        // createDevice answers with a map as its data; the device token is read from its
        // "deviceToken" key.
        String token = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type,
                null, type, null, "", null, "", home, "Front door", null, null, null)).execute().body().getData())
                .get("deviceToken");
        // Both reports are stored at the cloud before the screen opens, so the history it loads on
        // opening already contains them: contact ON and battery 90.
        cloud.report(token, "d1_contact", "ON");
        cloud.report(token, "d1_battery", "90");
        // The screen is opened with the device as the cloud describes it after creation.
        DeviceEntity sensor = ApiUtils.getDeviceService().getDetailDevice(bearer, token).execute().body().getData();
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        // The home's persistence device, whose event topic carries its devices' reports.
        DeviceEntity persistence = new DeviceEntity();
        persistence.setConfigurationGatewayHashMap(new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        // Routes the screen's live reports to the broker topic that reportUntil publishes on.
        PersistenceService.INSTANCE.setPersistenceDevice(persistence);

        // Opens the sensor as a tap on its device-list row does, with a list holding only this
        // device.
        DeviceUtils.INSTANCE.onItemDeviceClick(sensor, Collections.singletonList(sensor), activity,
                activity.getSupportFragmentManager());
        // The battery report is left out of a door sensor's history.
        waitFor(() -> activity.findViewById(R.id.list_statistic) != null
                && ((RecyclerView) activity.findViewById(R.id.list_statistic)).getAdapter().getItemCount() == 1);
        // Kept to check, after the live report, that the history still has one row.
        RecyclerView history = activity.findViewById(R.id.list_statistic);

        TextView state = activity.findViewById(R.id.device_status_value);
        ImageView battery = activity.findViewById(R.id.battery_value);
        // The live report sets the contact to OFF and the battery to 55. The wait ends only when
        // the state reads the "open" string and the battery image comes from ic_pin_normal.
        reportUntil(activity, "{\"thing_token\":\"" + token + "\",\"at_ts\":\"1700000000\",\"type\":"
                + "\"DeviceMeasurement\",\"values\":{\"itemState\":\"OFF\",\"d1_contact\":\"OFF\",\"d1_battery\":\"55\"}}",
                () -> activity.getString(R.string.open).contentEquals(state.getText()) && battery.getDrawable() != null
                        && shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_normal);
        // The live report changes the state and the battery but adds no row to the history.
        assertEquals(1, history.getAdapter().getItemCount());
    }

    /**
     * A sensor that drops off and comes back: its registration report turns the state to disconnected
     * and, once it is on line again, back to what the screen showed before.
     */
    @Test
    public void doorSensorBackOnLineNoLongerShowsDisconnected() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        String type = ThingType.VinDoorSensor.getType();
        String token = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type,
                null, type, null, "", null, "", home, "Front door", null, null, null)).execute().body().getData())
                .get("deviceToken");
        // This sensor has no stored reports, so the screen shows only its default state.
        DeviceEntity sensor = ApiUtils.getDeviceService().getDetailDevice(bearer, token).execute().body().getData();
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        DeviceEntity persistence = new DeviceEntity();
        persistence.setConfigurationGatewayHashMap(new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        PersistenceService.INSTANCE.setPersistenceDevice(persistence);

        // Opened as the device list's row opens it, as in the case above.
        DeviceUtils.INSTANCE.onItemDeviceClick(sensor, Collections.singletonList(sensor), activity,
                activity.getSupportFragmentManager());
        // Waits only until the history list exists; with no stored reports, its row count is not
        // checked.
        waitFor(() -> activity.findViewById(R.id.list_statistic) != null);
        TextView state = activity.findViewById(R.id.device_status_value);
        // The state text before any report; the ONLINE report must bring it back.
        String shown = state.getText().toString();
        String disconnected = activity.getString(R.string.disconnected);
        assertNotEquals(disconnected, shown);
        // One MQTTService for both reports, so that the screen's subscription holds between them.
        ServiceController<MQTTService> mqtt = Robolectric.buildService(MQTTService.class).create();
        try {
            // An OFFLINE registration report must turn the state to the "disconnected" string.
            publishUntil(activity, mqtt, registration(token, "OFFLINE"), () -> disconnected.contentEquals(state.getText()));
            // ONLINE must restore the text captured before the first report, not any fixed string.
            publishUntil(activity, mqtt, registration(token, "ONLINE"), () -> shown.contentEquals(state.getText()));
        } finally {
            // Destroyed in finally, so the service is ended even when a wait fails.
            mqtt.destroy();
        }
    }

    private static String registration(String token, String status) {
        // A registration report has no "type" field and carries its status under values.status,
        // unlike the DeviceMeasurement reports.
        return "{\"thing_token\":\"" + token + "\",\"at_ts\":\"1700000000\",\"values\":{\"status\":\"" + status + "\"}}";
    }

    /** As reportUntil, through the service given. */
    private static void publishUntil(Activity activity, ServiceController<MQTTService> mqtt, String report, BooleanSupplier shown) {
        waitFor(() -> {
            // Drains every queued start intent; only those aimed at MQTTService reach the
            // controller, and the rest are consumed and dropped.
            for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (MQTTService.class.getName().equals(start.getComponent().getClassName())) {
                    mqtt.withIntent(start).startCommand(0, 0);
                }
            }
            try {
                // Publishing on every check, not once, means a report sent before the screen has
                // subscribed is simply sent again.
                MQTTServiceBrokerTest.publish(MQTTServiceBrokerTest.STATE_TOPIC, report);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return shown.getAsBoolean();
        });
    }

    /**
     * A sensor's tamper push, while the dashboard is open, shows the in-app alert; its tap opens the
     * sensor's screen. Firebase can't be had: the push is the app's own onMessageReceived with the data a cloud push carries.
     */
    @Test
    public void inAppAlertOpensItsSensor() throws Exception {
        cloud = CloudServer.start(0);
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        String type = ThingType.VinDoorSensor.getType();
        String token = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type,
                null, type, null, "", null, "", home, "Front door", null, null, null)).execute().body().getData())
                .get("deviceToken");
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        // Once the dashboard has put the home's devices into the database.
        waitFor(() -> {
            try {
                return !new DeviceRepository(activity.getApplication()).getDeviceHomeSync(home).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Moves the main looper's clock three seconds ahead and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Initializing the default FirebaseApp a second time throws, so it is set up only when no
        // app exists yet.
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("none").setProjectId("none").build());
        }
        // The keys a cloud tamper push carries in its data: the kind of alert, its title and text,
        // and the home and device it concerns.
        Bundle push = new Bundle();
        push.putString("type", "Tamper");
        push.putString("title", "Front door");
        push.putString("message", "Front door was tampered with");
        push.putString("homeToken", home);
        push.putString("deviceToken", token);
        // setupService creates the service first; onMessageReceived is then called directly with a
        // RemoteMessage built from the bundle.
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        // The alert fragment is registered under its class's simple name as its tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(FragmentNotifyAlert.class.getSimpleName()) != null);
        Touch.tap(activity.getSupportFragmentManager().findFragmentByTag(FragmentNotifyAlert.class.getSimpleName()).requireView(),
                R.id.root);
        // Tapping the alert's root view must put the sensor's detail screen into the container.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SensorDetailFragment);
    }

    /**
     * Hands the screens' MQTT commands to MQTTService, as the system would start it, and publishes the device's
     * report on the home's event topic (MQTTServiceBrokerTest.STATE_TOPIC), or the topic given, until the screen shows it.
     */
    public static void reportUntil(Activity activity, String report, BooleanSupplier shown) {
        // Uses the home's event topic, the one the tests register on the persistence device.
        reportUntil(activity, MQTTServiceBrokerTest.STATE_TOPIC, report, shown);
    }

    public static void reportUntil(Activity activity, String topic, String report, BooleanSupplier shown) {
        // A new controller for each call, destroyed in finally even when the wait fails; a caller
        // that needs one service across reports uses publishUntil.
        ServiceController<MQTTService> mqtt = Robolectric.buildService(MQTTService.class).create();
        try {
            waitFor(() -> {
                for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                    if (MQTTService.class.getName().equals(start.getComponent().getClassName())) {
                        // Delivers the app's queued start intent as the system would, so the
                        // screen's subscribe commands reach the broker before the next publish.
                        mqtt.withIntent(start).startCommand(0, 0);
                    }
                }
                try {
                    // Published again on each check, in case the screen had not yet subscribed at
                    // the last publish.
                    MQTTServiceBrokerTest.publish(topic, report);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return shown.getAsBoolean();
            });
        } finally {
            mqtt.destroy();
        }
    }
}
