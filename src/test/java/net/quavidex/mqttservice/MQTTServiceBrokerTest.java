package net.quavidex.mqttservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's MQTT services against a real broker over TLS. The tests start Debian's mosquitto
 * themselves (src/test/mqtt/broker.sh: TLS listeners on 32123 and 8883, certificate from the app's
 * test CA in res/raw) and stop it at the end; the broker host name the app uses resolves to
 * 127.0.0.1 through the JVM hosts file given in surefire's argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceBrokerTest {

    private static final String BROKER_URL = "ssl://mqtt-broker.example:32123";
    private static final String STATE_TOPIC = "VinIOT/VSMART/gw-1/dev-1/state";
    private static Process broker;

    private final List<String> subscribed = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private int dropped;
    private Application app;
    private ServiceController<? extends BackgroundService> service;

    /**
     * Hands each message on as the app's receivers do: a SiteWhere message is parsed and kept per
     * thing token (SyncValueHandler's gateway branch), a malformed one is dropped.
     */
    private final MQTTServiceReceiverSw receiver = new MQTTServiceReceiverSw() {
        @Override
        public void onMessageArrived(Context context, String topic, byte[] payload) {
            try {
                MqttMsgInfo info = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), MqttMsgInfo.class);
                DeviceDataSyncMqtt.getInstance().insertData(info);
            } catch (JsonSyntaxException e) {
                dropped++;
            }
        }

        @Override
        public void onSubscriptionSuccessful(Context context, String requestId, String topic) {
            subscribed.add(topic);
        }

        @Override
        public void onSubscriptionError(Context context, String requestId, String topic, Exception exception) {
            errors.add(exception);
        }

        @Override
        public void onException(Context context, String requestId, Exception exception) {
            errors.add(exception);
        }

        @Override
        public void onConnectionSuccessful(Context context, String requestId) {
        }

        @Override
        public void onConnectionStatus(Context context, boolean connected) {
        }

        @Override
        public void onPublishSuccessful(Context context, String requestId, String topic) {
        }
    };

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

    @Before
    public void registerReceivers() {
        app = RuntimeEnvironment.getApplication();
        DeviceDataSyncMqtt.getInstance().clearData();
        LocalBroadcastManager.getInstance(app)
                .registerReceiver(receiver, new IntentFilter(MQTTServiceCommandSw.getBroadcastActionSw()));
        LocalBroadcastManager.getInstance(app)
                .registerReceiver(receiver, new IntentFilter(MQTTServiceCommand.getBroadcastAction()));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Starts MQTTServiceSiteWhere as the app's screens do and waits until it has subscribed. */
    private void connectSiteWhere() throws Exception {
        MQTTServiceCommandSw.connectAndSubscribe(app, BROKER_URL, UUID.randomUUID().toString(),
                "app-user", "app-password", 0, true, true, STATE_TOPIC);
        service = Robolectric.buildService(MQTTServiceSiteWhere.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        awaitSubscribed();
    }

    private void awaitSubscribed() throws Exception {
        await(() -> subscribed.contains(STATE_TOPIC) || !errors.isEmpty());
        assertEquals(List.of(), errors);
    }

    @Test
    public void stateMessageOnDeviceTopicReachesStateMap() throws Exception {
        connectSiteWhere();
        publish("{\"clientId\":\"gw-1\",\"thing_token\":\"dev-1\",\"type\":\"DeviceMeasurement\","
                + "\"at_ts\":\"1700000000\",\"trans_code\":\"t-1\",\"values\":{\"status\":\"ONLINE\",\"switch1\":\"ON\"}}");

        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-1") != null);
        MqttMsgInfo state = DeviceDataSyncMqtt.getInstance().getDevice("dev-1");
        assertEquals("DeviceMeasurement", state.getType());
        assertEquals("ON", state.getValuesHash().get("switch1"));
    }

    @Test
    public void malformedMessageIsDroppedAndServiceGoesOn() throws Exception {
        connectSiteWhere();
        publish("{\"thing_token\":\"dev-2\",\"values\":{\"switch1\":");
        publish("{\"thing_token\":\"dev-3\",\"values\":{\"switch1\":\"OFF\"}}");

        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-3") != null);
        assertEquals(1, dropped);
        assertEquals(null, DeviceDataSyncMqtt.getInstance().getDevice("dev-2"));
        assertTrue(MQTTServiceSiteWhere.Companion.isMqttServiceRunning());
        assertEquals(List.of(), errors);
    }

    /**
     * MQTTService, configured and started as the app does with a home gateway, connects to the
     * gateway's broker (port 8883) over TLS trusting only the pinned ca_openhab.
     */
    @Test
    public void gatewayBrokerIsReachedWithThePinnedCa() throws Exception {
        MQTTServiceCommand.setMqttConfig(app, BROKER_URL, "app-user", "app-password",
                "ssl://127.0.0.1:8883", "openhab-user", "openhab-password");
        MQTTServiceCommand.connectAndSubscribe(app, true, STATE_TOPIC);
        Intent config = shadowOf(app).getNextStartedService();
        Intent connect = shadowOf(app).getNextStartedService();
        ServiceController<MQTTService> gateway = Robolectric.buildService(MQTTService.class, config).create().startCommand(0, 1);
        service = gateway;
        gateway.withIntent(connect).startCommand(0, 2);
        awaitSubscribed();
        assertEquals("ssl://127.0.0.1:8883", MQTTService.Companion.getUrlBrokerConnect());

        publish("{\"thing_token\":\"dev-4\",\"values\":{\"status\":\"ONLINE\"}}");
        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-4") != null);
    }

    private static void publish(String payload) throws Exception {
        MqttClient device = new MqttClient(BROKER_URL, "device-" + UUID.randomUUID(), new MemoryPersistence());
        device.connect();
        device.publish(STATE_TOPIC, payload.getBytes(StandardCharsets.UTF_8), 0, false);
        device.disconnect();
        device.close();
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
