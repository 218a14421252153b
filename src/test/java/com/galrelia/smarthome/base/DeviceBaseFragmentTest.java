/*
 * Builds a signed-in owner with a home and its gateway at a cloud server started for the test. It
 * also sets up a gateway server that knows the sensor, and a persistence device whose event topic
 * is the broker's state topic. It then opens the sensor's screen from the dashboard. There are two
 * polling phases, each driven by waitFor. Every poll first hands pending MQTT commands to a
 * running service and then republishes the reports. tearDown resets the shared singletons, the
 * activity, both servers and the stored preferences so nothing carries into later tests.
 */
package com.galrelia.smarthome.base;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;

import android.content.Context;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * The device screens' refresh of the device's state on resume (DeviceBaseFragment.onResume): a door sensor
 * behind the home's gateway (the local gateway stand-in) closes while its screen is stopped and Android has
 * ended the MQTT service; on resume the screen asks the gateway to refresh the sensor, and shows the state
 * that the gateway's report, carried by the broker (mosquitto), brings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBaseFragmentTest {
    /**
     * The uid the gateway keys the sensor by; it is also stored in the sensor's configuration
     * under "uid".
     */
    private static final String UID = "zigbee:door:gw-1:1";

    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private GatewayServer gateway;
    private ActivityController<DashboardActivity> host;
    /**
     * Null while no MQTT service runs: mqttCommandsRun creates it, and the test nulls it after
     * destroying it, so tearDown destroys only a live one.
     */
    private ServiceController<MQTTService> mqtt;

    /**
     * One broker serves the whole class, started before the first test and stopped after the last.
     */
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @After
    public void tearDown() {
        // The persistence device is held by a singleton, so clearing it keeps its event topic out
        // of other tests.
        PersistenceService.INSTANCE.setPersistenceDevice(null);
        if (mqtt != null) mqtt.destroy();
        host.pause().stop().destroy();
        gateway.stop();
        cloud.stop();
        // Empties the shared preferences so saved tokens and settings do not carry into the next
        // test.
        PreferencesUtiles.getSp(app).edit().clear().commit();
    }

    @Test
    public void stateChangedWhileStoppedShowsOnResume() throws Exception {
        cloud = CloudServer.start(0);
        AreaEntity home = ownerWithHome(cloud, "owner@example.com", "secret-1");
        String access = signIn("owner@example.com", "secret-1").getAccessToken();
        // The access token serves as the id token too, and login is marked complete, so the app's
        // stored sign-in state is set directly instead of through its screens.
        AppTokenManager.getInstance().setAccessToken(app, access);
        AppTokenManager.getInstance().setIdToken(app, access);
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setHomeToken(app, home.getToken());
        // Read back from the token manager rather than built by hand, so API calls get the token
        // in the form the manager returns.
        String bearer = AppTokenManager.getInstance().getAccessToken(app);
        // The home's gateway, which the dashboard reads back from the cloud.
        home.setGatewayId("gw-1");
        // Stores the gateway id at the cloud, where the dashboard reads it.
        ApiUtils.getAreaService().updateArea(bearer, home.getToken(), home).execute();
        gateway = CurtainOneLayerFragmentTest.startGateway(app);
        DeviceEntity sensor = CurtainOneLayerFragmentTest.device(bearer, home.getToken(), ThingType.VinDoorSensor.getType(),
                "Front door", new HashMap<>(Map.of("uid", UID)));
        // Maps the sensor's uid to its cloud token, so the gateway's reports name the right
        // device.
        gateway.addThing(UID, sensor.getToken());
        // Collects every report the gateway emits; CopyOnWriteArrayList lets a poll iterate it
        // while reports are still being added.
        List<String> sent = new CopyOnWriteArrayList<>();
        gateway.reports(sent::add);
        // The home's persistence device, whose event topic carries its devices' reports.
        DeviceEntity persistence = new DeviceEntity();
        persistence.setConfigurationGatewayHashMap(new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        PersistenceService.INSTANCE.setPersistenceDevice(persistence);
        // setup() creates, starts and resumes the dashboard before the sensor screen is opened in
        // it.
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DeviceUtils.INSTANCE.onItemDeviceClick(sensor, Collections.singletonList(sensor), host.get(),
                host.get().getSupportFragmentManager());
        waitFor(() -> host.get().findViewById(R.id.device_status_value) != null);
        TextView state = host.get().findViewById(R.id.device_status_value);
        // A measurement with both itemState and d1_contact OFF, which the screen must show as the
        // open string.
        String open = "{\"thing_token\":\"" + sensor.getDeviceToken() + "\",\"at_ts\":\"1700000000\",\"type\":"
                + "\"DeviceMeasurement\",\"values\":{\"itemState\":\"OFF\",\"d1_contact\":\"OFF\"}}";
        // The conditions run left to right: start pending MQTT commands, publish the open report,
        // then check the connection and the text. Both helpers return true, so they act on every
        // poll until the screen shows open.
        waitFor(() -> mqttCommandsRun() && published(List.of(open)) && OpenhabConnectService.getInstance().isConnectOpen()
                && app.getString(R.string.open).contentEquals(state.getText()));

        // Stops the screen first, then ends the service, and nulls the field so the next poll
        // starts a fresh one.
        host.pause().stop();
        mqtt.destroy();
        mqtt = null;
        // These reports are made while the screen is stopped and no MQTT service runs, so only the
        // refresh on resume can bring them to the screen.
        gateway.report(UID, sensor.getDeviceToken(), "itemState", "ON");
        gateway.report(UID, sensor.getDeviceToken(), "d1_contact", "ON");
        host.restart().resume();

        // Each poll publishes everything the gateway reported, including the ON values from after
        // the restart, until the screen shows the closed-door string.
        waitFor(() -> mqttCommandsRun() && published(sent) && app.getString(R.string.door_close).contentEquals(state.getText()));
    }

    /** The reports, sent to the broker as the gateway would, until the screen shows what they bring. */
    private static boolean published(List<String> reports) {
        // Publishing throws checked exceptions, so they are wrapped in an AssertionError for use
        // inside the waitFor lambda.
        try {
            for (String report : reports) MQTTServiceBrokerTest.publish(report);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Always true; the method is called for its side effect inside the && chain.
        return true;
    }

    /** Hands the MQTT commands the screens sent to the service, starting it as Android would. */
    private boolean mqttCommandsRun() {
        // Passing the current controller, which is null after a destroy, and keeping the one
        // returned means later polls reuse a running service.
        mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
        return true;
    }
}
