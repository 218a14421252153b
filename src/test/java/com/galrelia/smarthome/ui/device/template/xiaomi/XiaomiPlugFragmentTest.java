/*
 * Drives device screens through the same click handler the device list uses and checks the result:
 * a plug's on/off, a dimmer's brighter step, two colour lamps' power and brightness, and a lamp
 * palette's colours. openFromDeviceList opens a screen and returns its view; value reads a
 * device's current command value from the cloud; Host is a bare BaseActivity with a content frame.
 * Each test signs in an owner, registers a persistence device whose event topic is the broker
 * test's state topic, creates its devices with item links, builds the dashboard, then taps and
 * waits.
 */
package com.galrelia.smarthome.ui.device.template.xiaomi;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment;
import com.galrelia.smarthome.ui.device.lamp.LampFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Turn a plug on: the plug opened in the dashboard from the device list, its on/off button sends ON on
 * the plug's switch item to the cloud, under the plug's token, when no local gateway is set; the plug's new
 * state, reported on the home's event topic, shows it on.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPlugFragmentTest extends DeviceListScreenTest {
    public XiaomiPlugFragmentTest() throws Exception {
    }

    @Test
    public void onOffButtonSendsOnToTheCloudAndShowsOnOnceThePlugReportsIt() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // A copy-on-write list, since the gateway callback may add to it from another thread while
        // waitFor reads it.
        List<String[]> reports = new CopyOnWriteArrayList<>();
        // Records each topic and message the cloud stub hands to its gateway listener, in arrival
        // order.
        cloud.gateway((topic, message) -> reports.add(new String[] {topic, message}));
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));

        DeviceEntity plug = device(bearer, home, ThingType.XiaomiPlug.getType(), "Desk plug", new HashMap<>());
        plug.setItemChannelLinkHashMap(new HashMap<>(Map.of("switch", List.of("xiaomi:plug:1:switch"))));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        ImageView onOff = openFromDeviceList(activity, plug, XiaomiPlugFragment.class).findViewById(R.id.btn_onoff);
        Touch.tap(onOff);

        // The first report is the plug's new state as the cloud publishes it after taking the
        // command.
        waitFor(() -> !reports.isEmpty());
        JsonObject values = cloudDevice(cloud, bearer, plug.getDeviceToken()).getAsJsonObject("values");
        assertEquals("ON", values.get("value").getAsString());
        assertEquals("xiaomi:plug:1:switch", values.get("item_name").getAsString());
        // It went out on the persistence device's event topic, which was set to the broker test's
        // state topic above.
        assertEquals(MQTTServiceBrokerTest.STATE_TOPIC, reports.get(0)[0]);
        // The tap alone does not select the button; the state has to come back as a report.
        assertFalse(onOff.isSelected());
        // The cloud's own message is fed back through reportUntil, and the button must then turn
        // selected.
        reportUntil(activity, reports.get(0)[1], onOff::isSelected);
    }

    /** A dimmer: its brighter button steps the brightness up by ten and sends it to the cloud. */
    @Test
    public void dimmersBrighterButtonSendsTheNextStepToTheCloud() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        List<String> sent = new CopyOnWriteArrayList<>();
        cloud.gateway((topic, message) -> sent.add(message));
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));
        DeviceEntity dimmer = device(bearer, home, ThingType.VinSmartDimmer.getType(), "Hall dimmer", new HashMap<>());
        // The dimmer's "command" link names the item that its brightness value is sent on.
        dimmer.setItemChannelLinkHashMap(new HashMap<>(Map.of("command", List.of("dimmer:1:brightness"))));
        dimmer.setStatus("active"); // on, as the device list brings it: its brightness buttons show
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        Touch.tap(openFromDeviceList(host.get(), dimmer, DimmerFragment.class), R.id.btn_acs_br);

        waitFor(() -> !sent.isEmpty());
        JsonObject values = cloudDevice(cloud, bearer, dimmer.getDeviceToken()).getAsJsonObject("values");
        // From a starting brightness of 0, one brighter tap gives 0 + 10 = 10, sent as the string
        // "10".
        assertEquals("10", values.get("value").getAsString());
        assertEquals("dimmer:1:brightness", values.get("item_name").getAsString());
    }

    /**
     * The home's two colour lamps, each opened from its row: Power sends ON to the cloud; once the lamp
     * reports its switch on (the cloud stand-in reports only the item commanded), Brighter sends the next step of
     * its colour's brightness.
     */
    @Test
    public void lampsPowerTurnsEachOnAndBrighterStepsItsBrightness() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));
        List<DeviceEntity> lamps = new ArrayList<>();
        // Two lamps whose names also build their item names: for example, "hall" links
        // "hall_command" and reports on "hall_switch".
        for (String name : new String[] {"hall", "desk"}) {
            DeviceEntity lamp = device(bearer, home, ThingType.LightPhilips.getType(), name, new HashMap<>());
            lamp.setItemChannelLinkHashMap(new HashMap<>(Map.of("command", List.of(name + "_command"))));
            lamps.add(lamp);
        }
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        for (DeviceEntity lamp : lamps) {
            View screen = openFromDeviceList(host.get(), lamp, LampFragment.class);
            Touch.tap(screen, R.id.btn_off_on);
            // Power sends ON on the lamp's command item, and value polls the cloud until it holds
            // it.
            waitFor(() -> "ON".equals(value(bearer, lamp)));
            // The cloud stub reports only the commanded item, so the test sends the switch report
            // itself; the brighter button shows only once the lamp is on.
            reportUntil(host.get(), "{\"at_ts\":\"0\",\"thing_token\":\"" + lamp.getDeviceToken() + "\",\"values\":{\""
                    + lamp.getDeviceName() + "_switch\":\"ON\"}}", screen.findViewById(R.id.btn_inc)::isShown);
            Touch.tap(screen, R.id.btn_inc);
            // Brighter replaces ON on the command item with the lamp's colour brightness string.
            waitFor(() -> "0,100,10".equals(value(bearer, lamp)));
            Touch.tap(screen, R.id.back);
            // Waiting for the screen to leave the window keeps the next lamp's wait on
            // R.id.content from matching this lamp's LampFragment.
            waitFor(() -> !screen.isAttachedToWindow());
        }
    }

    /** A colour lamp that is on, opened from its row: its palette shows each swatch in its own colour. */
    @Test
    public void lampsPaletteShowsEachSwatchInItsOwnColour() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        PersistenceService.INSTANCE.setPersistenceDevice(device(bearer, home, ThingType.Persistence.getType(), "Gateway events",
                new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC))));
        DeviceEntity lamp = device(bearer, home, ThingType.LightPhilips.getType(), "hall", new HashMap<>());
        lamp.setItemChannelLinkHashMap(new HashMap<>(Map.of("command", List.of("hall_command"))));
        lamp.setStatus("active"); // on, as the device list brings it: its palette shows
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        RecyclerView palette = openFromDeviceList(host.get(), lamp, LampFragment.class).findViewById(R.id.list_mode);

        // The expected colours come from the same string array resource, in row order.
        String[] colours = host.get().getResources().getStringArray(R.array.lamp_color_list);
        for (int i = 0; i < colours.length; i++) {
            // Touch.row gives the row view at position i, and its colour view carries a
            // GradientDrawable background.
            View swatch = Touch.row(palette, i).findViewById(R.id.color);
            // The colour string is the failure message; parseColor turns it into the ARGB int that
            // the drawable's colour state list must hold.
            assertEquals(colours[i], Color.parseColor(colours[i]),
                    ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        }
    }

    /**
     * Reads the device from the cloud stub and returns its value as a string, or null before any
     * command sets one. Any exception is rethrown as AssertionError, so the method needs no throws
     * clause inside waitFor lambdas.
     */
    private String value(String bearer, DeviceEntity device) {
        try {
            JsonElement value = cloudDevice(cloud, bearer, device.getDeviceToken()).getAsJsonObject("values").get("value");
            return value == null ? null : value.getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's screen, of the given class, opened in the dashboard as a tap in the device list opens it; its view. */
    public static View openFromDeviceList(DashboardActivity activity, DeviceEntity device, Class<? extends Fragment> screen) {
        // The tap handler gets the device and a list holding only it, with the dashboard's
        // fragment manager to open the screen in.
        DeviceUtils.INSTANCE.onItemDeviceClick(device, Collections.singletonList(device), activity,
                activity.getSupportFragmentManager());
        // The wait is needed because the screen reaches R.id.content only after the handler's
        // transaction runs.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content)));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
    }

    /** The screen's host as the dashboard is to it: a BaseActivity with the content frame. */
    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in force for the base class's setup.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            // A bare frame with the id R.id.content is the whole layout, so fragments added to
            // R.id.content go there.
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
        }

        @Override
        public DeviceEntity getDevice() {
            return null;
        }
    }
}
