package net.quavidex.mqttservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.save.GeneralSave;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's MQTT services against a real broker over TLS. The tests start Debian's mosquitto
 * themselves (src/test/mqtt/broker.sh: TLS listeners on 32123 and 8883, certificate from the app's
 * test CA in res/raw) and stop it at the end; the broker host name the app uses resolves to
 * 127.0.0.1 through the JVM hosts file given in surefire's argLine. Messages reach the app's own
 * chain: the dashboard's MQTTServiceReceiver, its SyncValueHandler and the state map the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceBrokerTest {

    private static final String BROKER_URL = "ssl://mqtt-broker.example:32123";
    public static final String STATE_TOPIC = "VinIOT/VSMART/gw-1/dev-1/state";
    private static Process broker;

    private Application app;
    private ActivityController<DashboardActivity> dashboard;
    private ServiceController<MQTTService> service;
    private ServiceController<MQTTServiceSiteWhere> siteWhere;

    @BeforeClass
    public static void startBroker() throws Exception {
        File dir = new File("target/mqtt");
        ProcessBuilder start = new ProcessBuilder("bash", "../src/test/mqtt/broker.sh", dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/mqtt.log"));
        start.environment().put("JAVA_HOME", System.getProperty("java.home"));
        broker = start.start();
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 32123)) {
                return;
            } catch (Exception e) {
                if (!broker.isAlive() || System.currentTimeMillis() > end)
                    throw new AssertionError("mosquitto did not start, see target/mqtt.log", e);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.destroy();
        broker.waitFor();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** The broker for a whole test class, as a {@code @ClassRule}: started before its tests, stopped after them. */
    public static ExternalResource broker() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startBroker();
            }

            @Override
            protected void after() {
                try {
                    stopBroker();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Starts the dashboard of a signed-in user (no home chosen yet, so it shows the home list): it
     * registers the app's MQTT receiver and SyncValueHandler.
     */
    @Before
    public void startDashboard() {
        app = RuntimeEnvironment.getApplication();
        DeviceDataSyncMqtt.getInstance().clearData();
        AppTokenManager.getInstance().setAccessToken(app, "access-1");
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setIdToken(app, "e30.eyJmYW1pbHlfbmFtZSI6IkFubiJ9.c2ln");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        if (siteWhere != null) siteWhere.destroy();
        dashboard.destroy();
        PreferencesUtiles.getSp(app).edit().clear().commit();
    }

    /**
     * Configures and starts MQTTService as BaseFragment.startConnectMQTT does, with the gateway
     * broker given or not, and waits until it has subscribed to the state topic.
     */
    private void connect(String gatewayUrl) throws Exception {
        MQTTServiceCommand.setMqttConfig(app, BROKER_URL, "app-user", "app-password",
                gatewayUrl, "openhab-user", "openhab-password");
        MQTTServiceCommand.connectAndSubscribe(app, true, STATE_TOPIC);
        Intent config = shadowOf(app).getNextStartedService();
        Intent connect = shadowOf(app).getNextStartedService();
        awaitSubscription(MQTTServiceCommand.getBroadcastAction(), STATE_TOPIC, () -> {
            service = Robolectric.buildService(MQTTService.class, config).create().startCommand(0, 1);
            service.withIntent(connect).startCommand(0, 2);
        });
    }

    /**
     * Runs start and waits until the service that answers on action has subscribed to topic; returns the request
     * id that each topic subscribed since start was reported under.
     */
    private Map<String, String> awaitSubscription(String action, String topic, Runnable start) throws Exception {
        // Only watches for the subscription; the messages go to the dashboard's own receiver.
        Map<String, String> subscribed = new ConcurrentHashMap<>();
        List<Exception> errors = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new MQTTServiceReceiver() {
            public void onSubscriptionSuccessful(Context context, String requestId, String topic) { subscribed.put(topic, requestId); }
            public void onSubscriptionError(Context context, String requestId, String topic, Exception e) { errors.add(e); }
            public void onException(Context context, String requestId, Exception e) { errors.add(e); }
            public void onConnectionSuccessful(Context context, String requestId) { }
            public void onConnectionStatus(Context context, boolean connected) { }
            public void onMessageArrived(Context context, String topic, byte[] payload) { }
            public void onPublishSuccessful(Context context, String requestId, String topic) { }
        }, new IntentFilter(action));
        start.run();
        await(() -> subscribed.containsKey(topic) || !errors.isEmpty());
        assertEquals(List.of(), errors);
        return subscribed;
    }

    private void storeDevice(String token) {
        DeviceEntity siren = new DeviceEntity();
        siren.setToken("assignment-" + token);
        siren.setDeviceToken(token);
        siren.setHomeToken("home-1");
        siren.setDeviceTypeToken(ThingType.VinsmartSiren.getType());
        DeviceViewModel devices = new ViewModelProvider(dashboard.get()).get(DeviceViewModel.class);
        devices.insertDeviceEntity(siren);
        // getDevice waits for the write queued before it.
        devices.getDevice(token);
    }

    @Test
    public void stateMessageOnDeviceTopicReachesWhatTheScreenReads() throws Exception {
        storeDevice("dev-1");
        connect(null);
        publish("{\"clientId\":\"gw-1\",\"thing_token\":\"dev-1\",\"type\":\"RegisterDevice\","
                + "\"at_ts\":\"1700000000\",\"trans_code\":\"t-1\",\"values\":{\"status\":\"OFFLINE\"}}");

        await(() -> MapStateService.getInstance().getMapState().containsKey("dev-1"));
        GeneralSave state = new Gson().fromJson(MapStateService.getInstance().getMapState().get("dev-1"), GeneralSave.class);
        assertTrue(state.isDisconnect());
        assertEquals("OFFLINE", DeviceDataSyncMqtt.getInstance().getDevice("dev-1").getValuesHash().get("status"));
    }

    @Test
    public void malformedMessageIsDroppedAndServiceGoesOn() throws Exception {
        connect(null);
        publish("{\"at_ts\":\"1700000000\",\"thing_token\":\"dev-2\",\"values\":{\"switch1\":");
        publish("{\"at_ts\":\"1700000000\",\"thing_token\":\"dev-3\",\"values\":{\"switch1\":\"OFF\"}}");

        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-3") != null);
        assertEquals(null, DeviceDataSyncMqtt.getInstance().getDevice("dev-2"));
        assertTrue(MQTTService.Companion.isMqttServiceRunning());
    }

    /**
     * With a home gateway configured, MQTTService connects to the gateway's broker (port 8883)
     * over TLS trusting only the pinned ca_openhab.
     */
    @Test
    public void gatewayBrokerIsReachedWithThePinnedCa() throws Exception {
        connect("ssl://127.0.0.1:8883");
        assertEquals("ssl://127.0.0.1:8883", MQTTService.Companion.getUrlBrokerConnect());

        publish("{\"at_ts\":\"1700000000\",\"thing_token\":\"dev-4\",\"values\":{\"status\":\"ONLINE\"}}");
        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-4") != null);
    }

    /**
     * The dashboard of a home with a gateway starts MQTTServiceSiteWhere on the gateway's OTA topic
     * as the app does; a malformed progress report is dropped, and the service goes on to hand the
     * gateway's Wi-Fi change report to the dashboard, which tells the user.
     */
    @Test
    public void siteWhereServiceStartedByTheDashboardHandsItTheGatewaysReports() throws Exception {
        AppTokenManager.getInstance().setHomeToken(app, "home-1");
        AppTokenManager.getInstance().setGatewayPw(app, "gw-1");
        AppTokenManager.getInstance().setMqttAccServer(app, "{\"mqttU\":\"app-user\"}");
        dashboard.destroy();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        String topic = "VinIOT/VSMART/gw-1/ota/commandACK";
        Intent[] start = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(MQTTServiceSiteWhere.class.getName())) start[0] = next;
            return start[0] != null;
        });
        awaitSubscription(MQTTServiceCommandSw.getBroadcastActionSw(), topic,
                () -> siteWhere = Robolectric.buildService(MQTTServiceSiteWhere.class, start[0]).create().startCommand(0, 1));

        publish(topic, "{\"type\":\"progress\",\"data\":{\"thing_token\":");
        publish(topic, "{\"type\":\"change_wifi_status\",\"status\":\"success\"}");

        await(() -> app.getString(R.string.change_wifi_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MQTTServiceSiteWhere.Companion.isMqttServiceRunning());
    }

    /**
     * The broker goes down and its port then takes connections without answering them (a broker that hangs):
     * the service dials it once and waits on that attempt, rather than dropping it for a new one every
     * second; once the broker is back, the device's states reach the app again.
     */
    @Test
    public void lostBrokerIsDialledOnceAndReachedAgainWhenBack() throws Exception {
        connect(null);
        List<Socket> dials = new CopyOnWriteArrayList<>();
        try (ServerSocket hung = new ServerSocket()) {
            stopBroker();
            hung.setReuseAddress(true);
            hung.bind(new InetSocketAddress("127.0.0.1", 32123));
            Thread accepting = new Thread(() -> {
                try {
                    while (true) dials.add(hung.accept());
                } catch (Exception closed) {
                }
            });
            accepting.start();
            // The service's timer looks at the lost connection every second.
            await(() -> !dials.isEmpty());
            Thread.sleep(3000);
            assertEquals(1, dials.size());
        } finally {
            for (Socket dial : dials) dial.close();
            startBroker();
        }
        publishEachSecondUntil("{\"at_ts\":\"1700000000\",\"thing_token\":\"dev-5\",\"values\":{\"status\":\"ONLINE\"}}",
                () -> DeviceDataSyncMqtt.getInstance().getDevice("dev-5") != null);
    }

    /**
     * The broker goes down, and while the service waits between its dials the app tells it to disconnect (as a
     * change of home does): once the broker is back, the device's states no longer reach the app.
     */
    @Test
    public void disconnectWhileTheBrokerIsDownEndsTheSubscriptions() throws Exception {
        connect(null);
        try {
            stopBroker();
            // By then the service's timer has dropped the lost client and dials again every 2 s.
            Thread.sleep(2500);
            MQTTServiceCommand.disconnect(app);
            commandsRun(service);
        } finally {
            startBroker();
        }
        long end = System.currentTimeMillis() + 5000;
        publishEachSecondUntil("{\"at_ts\":\"1700000000\",\"thing_token\":\"dev-6\",\"values\":{\"status\":\"ONLINE\"}}",
                () -> System.currentTimeMillis() > end);
        assertEquals(null, DeviceDataSyncMqtt.getInstance().getDevice("dev-6"));
    }

    /**
     * The app subscribes to a home's device topics and, right after, to one more (as a device is added): each topic
     * is reported under the id of the command that asked for it.
     */
    @Test
    public void eachSubscriptionIsReportedUnderItsCommandsId() throws Exception {
        connect(null);
        String[] topics = {"VinIOT/VSMART/gw-1/dev-7/state", "VinIOT/VSMART/gw-1/dev-8/state", "VinIOT/VSMART/gw-1/dev-9/state"};
        MQTTServiceCommand.subscribe(app, true, topics[0], topics[1]);
        MQTTServiceCommand.subscribe(app, true, topics[2]);
        Intent home = shadowOf(app).getNextStartedService();
        Intent added = shadowOf(app).getNextStartedService();
        Map<String, String> reported = awaitSubscription(MQTTServiceCommand.getBroadcastAction(), topics[1], () -> {
            service.withIntent(home).startCommand(0, 3);
            service.withIntent(added).startCommand(0, 4);
        });
        await(() -> reported.size() == 3);
        String homeId = home.getStringExtra("reqId");
        assertEquals(Map.of(topics[0], homeId, topics[1], homeId, topics[2], added.getStringExtra("reqId")), reported);
    }

    public static void publish(String payload) throws Exception {
        publish(STATE_TOPIC, payload);
    }

    public static void publish(String topic, String payload) throws Exception {
        MqttClient device = new MqttClient(BROKER_URL, "device-" + UUID.randomUUID(), new MemoryPersistence());
        device.connect();
        device.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
        device.disconnect();
        device.close();
    }

    /** Publishes payload on the state topic each second, as the broker keeps no message for a client not yet back, until the condition holds. */
    private static void publishEachSecondUntil(String payload, BooleanSupplier condition) throws InterruptedException {
        long[] sent = {0};
        await(() -> {
            if (System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                try {
                    publish(payload);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Hands the MQTT commands the screens sent to the service, starting it as Android would; returns it. */
    public static ServiceController<MQTTService> commandsRun(ServiceController<MQTTService> mqtt) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!MQTTService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (mqtt == null) mqtt = Robolectric.buildService(MQTTService.class, next).create();
            mqtt.withIntent(next).startCommand(0, 1);
        }
        return mqtt;
    }

    /** Runs the main looper, where local broadcasts are delivered, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
