package com.galrelia.smarthome.ui.mode;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.mode.add.AddModeFragment;
import com.galrelia.smarthome.ui.toast.ToastQueue;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Run a scene: a tap on the scene in the dashboard's Smart tab runs it in the cloud, which
 * sends its device the state; the home's gateway answers on commandGroupExecResult over mosquitto,
 * and the screen shows that the scene ran.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeFragmentTest extends CloudHomeTest {
    private ServiceController<MQTTService> mqtt;

    @BeforeClass
    public static void startBroker() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        MQTTServiceBrokerTest.startBroker();
        // The port may answer before broker.sh has written the trust store the clients use.
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        for (int i = 0; i < 100 && !(trust.exists() && trust.lastModified() >= start); i++) Thread.sleep(100);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        MQTTServiceBrokerTest.stopBroker();
    }

    @After
    public void stopService() {
        if (mqtt != null) mqtt.destroy();
    }

    /**
     * The home gateway's MQTT client, publishing what the cloud stand-in hands it (a scene's result, a device's
     * ack): retained, so that a message sent before the app's subscription is through still reaches it.
     */
    public static MqttClient gatewayPublishing(CloudServer cloud) throws MqttException {
        MqttClient gateway = new MqttClient("ssl://mqtt-broker.example:32123", "gw-1", new MemoryPersistence());
        gateway.connect();
        cloud.gateway((topic, message) -> {
            try {
                gateway.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, true);
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        });
        return gateway;
    }

    @Test
    public void tappedSceneTurnsItsDeviceOnAndShowsTheGatewaysResult() throws Exception {
        MqttClient gateway = gatewayPublishing(cloud);
        String lamp = device("huelight", "Hall light");
        call("POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\"" + home
                + "\",\"commands\":[{\"deviceToken\":\"" + lamp + "\",\"commandValues\":{\"value\":\"ON\"}}]}");

        showDashboard();
        SmartFragment smart = smartTab();
        View[] scene = new View[1];
        waitFor(() -> {
            startMqttService();
            for (Fragment page : smart.getChildFragmentManager().getFragments()) {
                RecyclerView list = page instanceof ModeFragment ? page.requireView().findViewById(R.id.list_modes) : null;
                for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    View row = Touch.row(list, i);
                    TextView name = row.findViewById(R.id.mode_name);
                    if (name != null && name.getText().toString().equals("Evening")) scene[0] = row;
                }
            }
            return scene[0] != null;
        });
        tap(scene[0]);

        String ran = "\"Evening\" " + activity.getString(R.string.exec_successfully).toLowerCase();
        waitFor(() -> {
            startMqttService();
            return ToastQueue.getInstance().prevTop() != null && ran.equals(ToastQueue.getInstance().prevTop().getMessage());
        });
        assertEquals("ON", call("GET", "smh/device-services/v1/assignments/" + lamp, null).getAsJsonObject()
                .getAsJsonObject("values").get("value").getAsString());
        gateway.disconnect();
        gateway.close();
    }

    /** The Smart tab's "+" opens the scene editor. */
    @Test
    public void plusOpensTheSceneEditor() {
        showDashboard();
        SmartFragment smart = smartTab();
        View plus = smart.requireView().findViewById(R.id.btn_add);
        waitFor(() -> {
            tap(plus);
            return smart.getChildFragmentManager().findFragmentById(R.id.content) instanceof AddModeFragment;
        });
    }

    /** Runs MQTTService with the commands the screens sent it, as Android would. */
    private void startMqttService() {
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (!MQTTService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (mqtt == null) mqtt = Robolectric.buildService(MQTTService.class, started).create();
            mqtt.withIntent(started).startCommand(0, 1);
        }
    }
}
