/*
 * Runs the schedule screens of a curtain and a switch in the dashboard, using the cloud server and
 * activity host from the superclass. The curtain tests open the plan screen from the device list,
 * save a schedule, then use deviceConfirms to run the MQTT service the app starts, so the
 * schedule_status report sent by the gatewayPublishing client reaches the app and its success
 * alert can be acknowledged. plan reads back what the cloud stored, and alert finds a dialog by
 * its text. The first test changes the default time zone to show the UTC conversion, and zoneBack
 * restores the zone captured when the test instance was made.
 */
package com.galrelia.smarthome.ui.device.plan.schedule;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainScreenTest.signedInOwner;
import static com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.openFromDeviceList;
import static com.galrelia.smarthome.ui.mode.CloudHomeTest.call;
import static com.galrelia.smarthome.ui.mode.ModeFragmentTest.gatewayPublishing;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceListScreenTest;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment;
import com.galrelia.smarthome.ui.device.plan.PlanFragment;
import com.galrelia.smarthome.ui.device.vinswitch.SwitchDetailFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.quavidex.mqttservice.MQTTService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Schedule a device, on the curtain opened in the dashboard from the device list: its plan screen's "Add new"
 * saves a schedule, which reaches the cloud in UTC; the device's schedule_status report, which the home's gateway
 * sends over mosquitto, shows "Send command success"; its OK leads back to the list, which shows the schedule in
 * local time, and a schedule opened from the list goes back to the list. A schedule the curtain keeps, opened from the
 * list, saves a new position, which the device confirms. A switch's schedule button opens its plan screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCloudTest extends DeviceListScreenTest {
    /**
     * Default zone captured when the test instance is created, before any test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    public ScheduleCloudTest() throws Exception {
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void savedScheduleIsConfirmedByTheDeviceAndListedInLocalTime() throws Exception {
        // Bangkok is UTC+7 with no daylight saving, so the 07:30 picked below is 00:30 in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        // A client publishing for the home's gateway; closed at the end of each test that opens
        // one.
        MqttClient gateway = gatewayPublishing(cloud);
        DeviceEntity curtain = device(bearer, home, ThingType.Curtain1New.getType(), "Living curtain", new HashMap<>());
        // Item names for the curtain's channels, set on the entity passed to openFromDeviceList.
        curtain.setItemChannelLinkHashMap(new HashMap<>(Map.of("command1", List.of("curtain_1_command"),
                "switch1", List.of("curtain_1_switch"), "command0", List.of("curtain_1_command0"))));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        Touch.tap(openFromDeviceList(activity, curtain, CurtainOneLayerFragment.class), R.id.img_schedule);
        waitFor(() -> screen(activity) instanceof PlanFragment);
        PlanFragment plan = (PlanFragment) screen(activity);
        // The schedule list is a child fragment of PlanFragment, so it is looked up in the child
        // fragment manager once it is resumed.
        waitFor(() -> plan.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ScheduleFragment && f.isResumed()));
        View schedules = plan.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ScheduleFragment)
                .findFirst().get().requireView();

        Touch.tap(schedules, R.id.btn_addnew);
        waitFor(() -> screen(activity) instanceof ScheduleDetailFragment && screen(activity).isResumed());
        TimePicker picker = (TimePicker) Touch.usable(screen(activity).requireView().findViewById(R.id.timepicker_schedule));
        // Hour and minute are set on the picker directly, not through gestures.
        picker.setHour(7);
        picker.setMinute(30);
        Touch.tap(screen(activity).requireView(), R.id.btn_save);

        // A one-element array lets the waitFor lambda keep the plan it found; plan returns null
        // unless exactly one plan exists, so a duplicate save also keeps it waiting.
        JsonObject[] saved = new JsonObject[1];
        waitFor(() -> (saved[0] = plan(bearer, curtain.getDeviceToken())) != null);
        // The cloud holds the time in UTC: 07:30 in Bangkok minus seven hours gives 00:30.
        assertEquals("00:30", saved[0].getAsJsonObject("config").get("timer").getAsString());
        // Starts the MQTT service the app requested and taps OK on the success alert; the returned
        // controller is destroyed at the end.
        ServiceController<MQTTService> mqtt = deviceConfirms(activity);
        // Back on the same PlanFragment instance opened from the curtain.
        waitFor(() -> screen(activity) == plan);

        RecyclerView list = schedules.findViewById(R.id.recycler_schedule);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = Touch.row(list, 0);
        // The list shows the stored UTC time in local time again, 00:30 plus seven hours.
        assertEquals("07:30", ((TextView) row.findViewById(R.id.txt_time_schedule)).getText().toString());
        Touch.tap(row);
        waitFor(() -> screen(activity) instanceof ScheduleDetailFragment && screen(activity).isResumed());
        Touch.tap(screen(activity).requireView(), R.id.btn_back);
        // Both conditions: the plan screen on top and the schedule list shown again.
        waitFor(() -> screen(activity) == plan && schedules.isShown());
        mqtt.destroy();
        gateway.disconnect();
        gateway.close();
    }

    @Test
    public void curtainSchedulesNewPositionIsSavedAndConfirmedByTheDevice() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        MqttClient gateway = gatewayPublishing(cloud);
        DeviceEntity curtain = device(bearer, home, ThingType.Curtain1New.getType(), "Living curtain", new HashMap<>());
        curtain.setItemChannelLinkHashMap(new HashMap<>(Map.of("command1", List.of("curtain_1_command"),
                "switch1", List.of("curtain_1_switch"), "command0", List.of("curtain_1_command0"))));
        // A schedule the curtain already keeps: open it fully every day.
        call(cloud, bearer, "POST", "smh/command-services/v1/commands/" + curtain.getDeviceToken(),
                "{\"commandValues\":{\"item_name\":\"curtain_1_command0\",\"value\":{\"cmd_type\":\"create\",\"schedule\":"
                        + "{\"channel\":\"switch1\",\"value\":\"100\",\"days\":\"MO,TU,WE,TH,FR,SA,SU\",\"active\":true,"
                        + "\"timer\":\"00:30\",\"id\":0}}}}");
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        Touch.tap(openFromDeviceList(activity, curtain, CurtainOneLayerFragment.class), R.id.img_schedule);
        waitFor(() -> screen(activity) instanceof PlanFragment);
        PlanFragment plan = (PlanFragment) screen(activity);
        waitFor(() -> plan.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ScheduleFragment && f.isResumed()));
        RecyclerView list = plan.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ScheduleFragment)
                .findFirst().get().requireView().findViewById(R.id.recycler_schedule);
        // The list starts with the one schedule posted to the command service above, hence one
        // row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        Touch.tap(Touch.row(list, 0));
        waitFor(() -> screen(activity) instanceof ScheduleDetailFragment && screen(activity).isResumed());
        View detail = screen(activity).requireView();
        // Tapping select_50 changes the position, after which Save must be enabled; the message
        // text is what a failure prints.
        Touch.tap(detail, R.id.select_50);
        assertTrue("Save stays off after the curtain's position is changed", ((Button) detail.findViewById(R.id.btn_save)).isEnabled());
        Touch.tap(detail, R.id.btn_save);

        ServiceController<MQTTService> mqtt = deviceConfirms(activity);
        waitFor(() -> screen(activity) == plan);
        mqtt.destroy();
        gateway.disconnect();
        gateway.close();
    }

    @Test
    public void switchsScheduleButtonOpensItsPlanScreen() throws Exception {
        String home = signedInOwner(cloud);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity light = device(bearer, home, ThingType.VinsmartSwitch2.getType(), "Hall switch", new HashMap<>());
        light.setItemChannelLinkHashMap(new HashMap<>(Map.of("switch1", List.of("switch_1"), "switch2", List.of("switch_2"))));
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = host.get();
        ImageView schedule = openFromDeviceList(activity, light, SwitchDetailFragment.class).findViewById(R.id.img_schedule);
        // The schedule button must carry an image before it is tapped.
        assertNotNull("the schedule button shows no image", schedule.getDrawable());
        Touch.tap(schedule);
        waitFor(() -> screen(activity) instanceof PlanFragment);
    }

    private static Fragment screen(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The alert showing this message, or null. */
    /** Runs the MQTT service that the app starts until the device's "Send command success" shows, and taps its OK. */
    private static ServiceController<MQTTService> deviceConfirms(DashboardActivity activity) {
        String success = activity.getString(R.string.send_command_success);
        // The service is created here but started only with the intents the app itself sent.
        ServiceController<MQTTService> mqtt = Robolectric.buildService(MQTTService.class).create();
        waitFor(() -> {
            // Drains every service start the app has requested so far; getNextStartedService
            // removes each intent as it returns it, so none is delivered twice, and those for
            // other services are skipped.
            for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (MQTTService.class.getName().equals(start.getComponent().getClassName())) mqtt.withIntent(start).startCommand(0, 0);
            }
            // The poll ends once the success alert is showing.
            return alert(success) != null;
        });
        // init_dialog_btnLeft is the alert's OK button.
        Touch.tap(alert(success).findViewById(R.id.init_dialog_btnLeft));
        return mqtt;
    }

    private static Dialog alert(String message) {
        // First dialog that is still showing, has the message view and shows exactly this text;
        // null when none matches.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.init_dialog_tv_msg) != null
                && message.equals(((TextView) dialog.findViewById(R.id.init_dialog_tv_msg)).getText().toString()))
                .findFirst().orElse(null);
    }

    /** The one plan the cloud holds for the device, or null. */
    private JsonObject plan(String bearer, String deviceToken) {
        try {
            // Lists the schedules the cloud holds for the device token.
            JsonArray plans = call(cloud, bearer, "GET", "smh/command-services/v1/commands/schedules/" + deviceToken, null)
                    .getAsJsonArray();
            // Exactly one plan gives that plan, none or several give null; exceptions become
            // AssertionError so plan can run inside waitFor lambdas.
            return plans.size() == 1 ? plans.get(0).getAsJsonObject() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
