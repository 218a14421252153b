/*
 * Three Robolectric tests drive the IR controller's screens inside a DashboardActivity against a
 * CloudServer that each test starts, with an owner, a home and a signed-in access token made
 * first. The learning test connects its own MQTT client as the controller, republishes through it
 * every message the cloud hands to a gateway, and gives MQTTServiceSiteWhere the service intents
 * the app starts by way of startServices. The other two tests open the controller from the device
 * list and walk through its screens with top() and tapFirst(), polling with waitFor. tearDown
 * shuts down what a test built and clears the app's preferences before the next test.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dashboard;
import static com.galrelia.smarthome.ui.device.AddDeviceFragmentTest.dialog;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceIrInfo;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.control.ir.AddIrDeviceFragment;
import com.galrelia.smarthome.ui.device.control.ir.DeviceIrBrandFragment;
import com.galrelia.smarthome.ui.device.control.ir.DeviceIrChooseFragment;
import com.galrelia.smarthome.ui.device.control.ir.TestCommandFragment;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;
import net.quavidex.mqttservice.MQTTServiceCommandSw;
import net.quavidex.mqttservice.MQTTServiceReceiverSw;
import net.quavidex.mqttservice.MQTTServiceSiteWhere;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Learning an IR code through the cloud (no gateway), with mosquitto between them: on TvLearnFragment
 * a button is learned; the cloud stand-in tells the IR controller, whose capture arrives on the controller's
 * irlearn topic; the user confirms, the learned function is saved at the cloud, and the confirmation on the
 * user's data topic marks the button learned.
 */
@RunWith(RobolectricTestRunner.class)
public class TvLearnFragmentTest {
    /**
     * Used both as the sign-in account and inside the user data topic the learning test waits to
     * see subscribed.
     */
    private static final String OWNER = "owner@example.com";
    /**
     * Goes into the controller's configuration and is also the key under which the cloud reports
     * learned functions.
     */
    private static final String HARDWARE_ID = "aabbccddeeff";

    /**
     * Assigned by every test before anything else and stopped in tearDown.
     */
    private CloudServer cloud;
    /**
     * Comes from Wait.callbacksOnMainThread() and is handed back to Wait.callbacksOn in tearDown
     * once the cloud has stopped.
     */
    private Executor callbacks;
    /**
     * Stays null unless startServices has met an intent for MQTTServiceSiteWhere, so only the
     * learning test sets it.
     */
    private ServiceController<MQTTServiceSiteWhere> service;
    private ActivityController<DashboardActivity> host;
    /**
     * startId counter for startCommand; it is raised before each call, so ids run 1, 2, 3… across
     * the commands of a test.
     */
    private int starts;

    /**
     * As a class rule the broker is started once before the first test and stopped after the last,
     * so all three tests share it.
     */
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    /**
     * The service and the activity are destroyed before the cloud stops, and preferences are
     * cleared last so that settings from one test don't reach the next.
     */
    @After
    public void tearDown() throws Exception {
        // Null-checked because only the learning test builds the service.
        if (service != null) service.destroy();
        if (host != null) host.destroy();
        cloud.stop();
        Wait.callbacksOn(callbacks);
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void learnedCodeArrivesOnTheIrlearnTopicAndIsSaved() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity home = ownerWithHome(cloud, OWNER, "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        // The IR controller's side of MQTT: it sends what the cloud hands it once the remote has been pointed at it.
        MqttClient controller = new MqttClient("ssl://mqtt-broker.example:32123", "ir-" + UUID.randomUUID(), new MemoryPersistence());
        controller.connect();
        // Each gateway message goes out on its own thread after a 300 ms pause, at QoS 0 and not
        // retained, so only a client already subscribed receives it; this is why the test waits
        // for the irlearn subscription before tapping.
        cloud.gateway((topic, message) -> new Thread(() -> {
            try {
                Thread.sleep(300);
                controller.publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (Exception e) {
                // Thrown on the worker thread, it ends that thread and doesn't fail the test
                // directly; the test then fails only through the waits that follow.
                throw new IllegalStateException(e);
            }
        }).start());
        String access = signIn(OWNER, "secret-1").getAccessToken();
        // The controller is created through the app's own device API; the response data is a map
        // from which the device token is read.
        Map<?, ?> created = (Map<?, ?>) ApiUtils.getDeviceService().createDevice("Bearer " + access, new DeviceCreateInfo("IR",
                null, ThingType.IrController2.getType(), null, HARDWARE_ID, null, "", home.getToken(), "IR controller", null, null, null))
                .execute().body().getData();
        // The entity is built by hand with the token, the type and a configuration whose
        // state_topic is made from the token; Map.of gives an immutable map, so it is copied into
        // a HashMap.
        DeviceEntity device = new DeviceEntity();
        device.setDeviceToken((String) created.get("deviceToken"));
        device.setDeviceTypeToken(ThingType.IrController2.getType());
        device.setConfigurationGatewayHashMap(new HashMap<>(Map.of("hardwareId", HARDWARE_ID,
                "state_topic", "VinIOT/VSMART/SMH/" + device.getDeviceToken() + "/telemetry")));

        Application app = RuntimeEnvironment.getApplication();
        // The MQTT account is stored before the dashboard opens so the service has credentials
        // when the screen asks for subscriptions.
        AppTokenManager.getInstance().setMqttAccServer(app, "{\"mqttU\":\"home-0\",\"mqttP\":\"secret\"}");
        host = dashboard(OWNER, access, home);
        DashboardActivity activity = host.get();
        // Only this screen's MQTT commands run: the dashboard's own are left aside.
        while (shadowOf(app).getNextStartedService() != null) ;
        // A list that can be read by the waitFor condition while the receiver adds topics to it.
        List<String> subscribed = new CopyOnWriteArrayList<>();
        // Only onSubscriptionSuccessful records anything, and every other callback of the receiver
        // is ignored.
        LocalBroadcastManager.getInstance(app).registerReceiver(new MQTTServiceReceiverSw() {
            public void onSubscriptionSuccessful(Context context, String requestId, String topic) { subscribed.add(topic); }
            public void onSubscriptionError(Context context, String requestId, String topic, Exception e) { }
            public void onException(Context context, String requestId, Exception e) { }
            public void onConnectionSuccessful(Context context, String requestId) { }
            public void onConnectionStatus(Context context, boolean connected) { }
            public void onMessageArrived(Context context, String topic, byte[] payload) { }
            public void onPublishSuccessful(Context context, String requestId, String topic) { }
        }, new IntentFilter(MQTTServiceCommandSw.getBroadcastActionSw()));
        TvLearnFragment learn = TvLearnFragment.Companion.newInstance(device, new DeviceIrInfo("tv-1", "TV", "Acme", "codeset-1", "ACME"),
                TvLearnFragment.MODE_SERVER, TvLearnFragment.MODE_NEW_LEARN);
        activity.addFragment(learn);
        // Same prefix as the state_topic, with the device token, ending in irlearn.
        String irlearn = "VinIOT/VSMART/SMH/" + device.getDeviceToken() + "/irlearn";
        // startServices always returns true, so each poll first gives the service any intents
        // started since the last poll; the wait ends once both the irlearn topic and the user's
        // data topic are subscribed.
        waitFor(() -> startServices(app) && subscribed.contains(irlearn) && subscribed.contains("VinIOT/user/" + OWNER + "/data"));

        // The mute button starts learning; the "confirm" dialog's OK and then the "LearnConfirm"
        // dialog's yes take the capture through to saving.
        Touch.tap(learn.requireView(), R.id.mute_btn);
        waitFor(() -> dialog(activity, "confirm") != null);
        Touch.tap(dialog(activity, "confirm").requireView(), R.id.ok_button);
        waitFor(() -> dialog(activity, "LearnConfirm") != null);
        Touch.tap(dialog(activity, "LearnConfirm").requireView(), R.id.yes_remove);

        // btn_mute's selected state is what marks the button as learned once the confirmation
        // comes in on the data topic.
        waitFor(() -> learn.requireView().findViewById(R.id.btn_mute).isSelected());
        // Exactly one learned function, MUTE, is recorded for the hardware id.
        assertEquals(List.of("MUTE"), cloud.learnedIr(HARDWARE_ID));
        controller.disconnect();
        controller.close();
    }

    /**
     * From the IR controller opened in the device list: a TV's brands come from the cloud's code library, a
     * code set of the brand is tested (its power command reaches the cloud for the controller), then saved as a TV of
     * the home under the name given.
     */
    @Test
    public void brandsCodeSetIsTestedAndSavedAsATv() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity home = ownerWithHome(cloud, OWNER, "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        // A single code set under the brand, so the code-set list later holds exactly one row.
        cloud.addIrBrand("TV", "Acme", "Acme TV 1");
        String access = signIn(OWNER, "secret-1").getAccessToken();
        // Created at the cloud and read back, as the app would load it, with only the hardware id
        // in its configuration.
        DeviceEntity controller = CurtainOneLayerFragmentTest.device("Bearer " + access, home.getToken(),
                ThingType.IrController2.getType(), "IR controller", new HashMap<>(Map.of("hardwareId", HARDWARE_ID)));
        host = dashboard(OWNER, access, home);
        DashboardActivity activity = host.get();

        RecyclerView types = openFromDeviceList(activity, controller, DeviceIrChooseFragment.class).findViewById(R.id.list_device);
        tapFirst(types);
        // The wait checks both the fragment's class and its view, because requireView() throws
        // before the view exists.
        waitFor(() -> top(activity) instanceof DeviceIrBrandFragment && top(activity).getView() != null);
        tapFirst(top(activity).requireView().findViewById(R.id.list_brand));
        waitFor(() -> top(activity) instanceof TestCommandFragment && top(activity).getView() != null);
        Fragment codeSets = top(activity);
        RecyclerView list = codeSets.requireView().findViewById(R.id.list_command);
        // One row: the brand's only code set from the library.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(activity.getString(R.string.device_code) + ": Acme TV 1",
                ((TextView) Touch.usable(Touch.row(list, 0).findViewById(R.id.txt_code_set))).getText().toString());
        // The on/off button sends the code set's power command; the wait that follows ends once
        // the cloud holds a value for the controller's token.
        Touch.tap(Touch.row(list, 0), R.id.btn_on_off);
        waitFor(() -> cloudValues(access, controller.getDeviceToken()).has("value"));
        // OK picks this code set and leads to AddIrDeviceFragment, where the name is typed and
        // saved.
        Touch.tap(Touch.row(list, 0), R.id.btn_ok);
        waitFor(() -> top(activity) instanceof AddIrDeviceFragment && top(activity).getView() != null);
        Fragment add = top(activity);
        Touch.type(add.requireView(), R.id.edt_device_name, "Living TV");
        Touch.tap(add.requireView(), R.id.btn_save);

        // The home's assignments, page 0 with up to 10 per page, are polled until one is named
        // Living TV; IOException becomes AssertionError because the lambda can't throw a checked
        // exception.
        waitFor(() -> {
            try {
                return ApiUtils.getDeviceService().getListAssignments("Bearer " + access, home.getToken(), 0, 10).execute()
                        .body().getData().getAssignmentList().stream().anyMatch(d -> "Living TV".equals(d.getDeviceName()));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * A code set of the user's own: on a brand's code sets the user names a new one through Learn; back
     * from its learn screen, the list holds it beside the library's.
     */
    @Test
    public void namedCodeSetIsListedBesideTheLibrarys() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity home = ownerWithHome(cloud, OWNER, "secret-1");
        callbacks = Wait.callbacksOnMainThread();
        cloud.addIrBrand("TV", "Acme", "Acme TV 1");
        String access = signIn(OWNER, "secret-1").getAccessToken();
        DeviceEntity controller = CurtainOneLayerFragmentTest.device("Bearer " + access, home.getToken(),
                ThingType.IrController2.getType(), "IR controller", new HashMap<>(Map.of("hardwareId", HARDWARE_ID)));
        host = dashboard(OWNER, access, home);
        DashboardActivity activity = host.get();

        tapFirst(openFromDeviceList(activity, controller, DeviceIrChooseFragment.class).findViewById(R.id.list_device));
        waitFor(() -> top(activity) instanceof DeviceIrBrandFragment && top(activity).getView() != null);
        tapFirst(top(activity).requireView().findViewById(R.id.list_brand));
        waitFor(() -> top(activity) instanceof TestCommandFragment && top(activity).getView() != null);
        Fragment codeSets = top(activity);
        RecyclerView list = codeSets.requireView().findViewById(R.id.list_command);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // txt_action opens the naming dialog, which is looked up by the simple class name of
        // BrandNameLearnFragment.
        Touch.tap(codeSets.requireView(), R.id.txt_action);
        String naming = BrandNameLearnFragment.class.getSimpleName();
        waitFor(() -> dialog(activity, naming) != null);
        Touch.type(dialog(activity, naming).requireView(), R.id.edt_codeset, "My TV");
        Touch.tap(dialog(activity, naming).requireView(), R.id.yes_save);
        // Saving the name opens TvLearnFragment for the new code set; back returns to the code-set
        // list without learning anything.
        waitFor(() -> top(activity) instanceof TvLearnFragment && top(activity).getView() != null);
        Touch.tap(top(activity).requireView(), R.id.btn_back);

        // The same list fragment must be back on top; the user's code set is the second row, after
        // the library's.
        waitFor(() -> top(activity) == codeSets && list.getAdapter().getItemCount() == 2);
        assertEquals(activity.getString(R.string.device_code) + ": My TV",
                ((TextView) Touch.usable(Touch.row(list, 1).findViewById(R.id.txt_code_set))).getText().toString());
    }

    /**
     * The fragment shown in the content container, where these screens replace one another.
     */
    private static Fragment top(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps a list's first row once it is listed. */
    private static void tapFirst(RecyclerView list) {
        // The adapter is null until the screen sets it, so that is checked before the row count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Touch.tap(Touch.row(list, 0));
    }

    /**
     * The cloud's values object for a device; any failure becomes AssertionError so the call can
     * be used inside waitFor.
     */
    private JsonObject cloudValues(String access, String token) {
        try {
            return cloudDevice(cloud, "Bearer " + access, token).getAsJsonObject("values");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the app's commands for MQTTServiceSiteWhere to the service, as the system would start it. */
    private boolean startServices(Application app) {
        Intent intent;
        // All queued intents are drained on each call, including those for other services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for any other service are dropped without being started.
            if (!MQTTServiceSiteWhere.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The first matching intent builds and creates the service, and later intents reuse
            // it.
            if (service == null) service = Robolectric.buildService(MQTTServiceSiteWhere.class, intent).create();
            // Each intent goes to onStartCommand with flags 0 and the next startId.
            service.withIntent(intent).startCommand(0, ++starts);
        }
        // Always true, so the call can sit in a waitFor condition joined with &&.
        return true;
    }
}
