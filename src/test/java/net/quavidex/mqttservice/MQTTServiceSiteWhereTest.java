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
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's MQTTServiceSiteWhere against a real broker over TLS. The tests start Debian's
 * mosquitto themselves (src/test/mqtt/broker.sh: TLS listener on 32123, certificate from the
 * app's test CA in res/raw) and stop it at the end; the broker host name the app uses resolves to
 * 127.0.0.1 through the JVM hosts file given in surefire's argLine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MQTTServiceSiteWhereTest {

    private static final String BROKER_URL = "ssl://mqtt-broker.example:32123";
    private static final String STATE_TOPIC = "VinIOT/VSMART/gw-1/dev-1/state";
    private static Process broker;

    private final List<String> subscribed = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private int dropped;
    private Application app;
    private ServiceController<MQTTServiceSiteWhere> service;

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
        broker = new ProcessBuilder("bash", "../src/test/mqtt/broker.sh", dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/mqtt.log")).start();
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
    }

    /** Starts the service as the app's screens do and waits until it has subscribed. */
    @Before
    public void connectAsTheApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceDataSyncMqtt.getInstance().clearData();
        LocalBroadcastManager.getInstance(app)
                .registerReceiver(receiver, new IntentFilter(MQTTServiceCommandSw.getBroadcastActionSw()));
        MQTTServiceCommandSw.connectAndSubscribe(app, BROKER_URL, UUID.randomUUID().toString(),
                "app-user", "app-password", 0, true, true, STATE_TOPIC);
        Intent command = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MQTTServiceSiteWhere.class, command).create().startCommand(0, 1);
        await(() -> subscribed.contains(STATE_TOPIC) || !errors.isEmpty());
        assertEquals(List.of(), errors);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void stateMessageOnDeviceTopicReachesStateMap() throws Exception {
        publish("{\"clientId\":\"gw-1\",\"thing_token\":\"dev-1\",\"type\":\"DeviceMeasurement\","
                + "\"at_ts\":\"1700000000\",\"trans_code\":\"t-1\",\"values\":{\"status\":\"ONLINE\",\"switch1\":\"ON\"}}");

        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-1") != null);
        MqttMsgInfo state = DeviceDataSyncMqtt.getInstance().getDevice("dev-1");
        assertEquals("DeviceMeasurement", state.getType());
        assertEquals("ON", state.getValuesHash().get("switch1"));
    }

    @Test
    public void malformedMessageIsDroppedAndServiceGoesOn() throws Exception {
        publish("{\"thing_token\":\"dev-2\",\"values\":{\"switch1\":");
        publish("{\"thing_token\":\"dev-3\",\"values\":{\"switch1\":\"OFF\"}}");

        await(() -> DeviceDataSyncMqtt.getInstance().getDevice("dev-3") != null);
        assertEquals(1, dropped);
        assertEquals(null, DeviceDataSyncMqtt.getInstance().getDevice("dev-2"));
        assertTrue(MQTTServiceSiteWhere.Companion.isMqttServiceRunning());
        assertEquals(List.of(), errors);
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
