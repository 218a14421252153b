package com.galrelia.smarthome.ui.automation;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.mode.ModeChooseFragment;
import com.galrelia.smarthome.ui.mode.SmartFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Create and edit an automation rule: "when the back door opens, turn on the hall light" (only from
 * 6:00 to 12:00 on weekdays), put together through the Smart tab's "+" from the door's and the light's own
 * screens and the time screen, is saved at the cloud with that trigger, time and action, enabled; renamed from
 * its row in the Automation tab, it keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAutomationSceneFragmentTest extends CloudHomeTest {

    @Test
    public void doorOpeningTurnsOnTheHallLightAndTheRuleIsRenamed() throws Exception {
        AddAutomationSceneFragment rule = newRule("Door light");
        whenTheDoorOpens(rule);

        // Only from 6:00 to 12:00 on weekdays: the time screen opens on its period, with Saturday and Sunday tapped off.
        tap(rule.requireView().findViewById(R.id.btn_add_condition));
        Fragment condition = shown(activity, AddAutoConditionFragment.class);
        tap(condition.requireView().findViewById(R.id.setup_time_layout));
        View time = shown(activity, AddConditionTimeFragment.class).requireView();
        tap(time.findViewById(R.id.daySa).findViewById(R.id.text_day_of_week));
        tap(time.findViewById(R.id.daySu).findViewById(R.id.text_day_of_week));
        tap(time.findViewById(R.id.done));
        assertEquals("\u2022 Automation repeat Mon, Tue, Wed, Thu, Fri",
                ((TextView) condition.requireView().findViewById(R.id.setupWeekValue)).getText().toString());
        tap(condition.requireView().findViewById(R.id.btn_save));
        thenTheLightTurnsOnAndItIsSaved(rule);

        JsonObject saved = savedRule("Door light");
        assertTrue(saved.get("enable").getAsBoolean());
        JsonObject trigger = saved.getAsJsonArray("triggers").get(0).getAsJsonObject().getAsJsonObject("configuration");
        assertEquals("door1_doorsensor", trigger.get("itemName").getAsString());
        assertEquals("ON", trigger.get("state").getAsString());
        JsonObject action = saved.getAsJsonArray("actions").get(0).getAsJsonObject().getAsJsonObject("configuration");
        assertEquals("light1_command", action.get("itemName").getAsString());
        assertEquals("ON", action.get("command").getAsString());
        JsonArray conditions = saved.getAsJsonArray("conditions");
        assertEquals("{\"startTime\":\"06:00\",\"endTime\":\"12:00\"}", conditions.get(0).getAsJsonObject().get("configuration").toString());
        assertEquals("{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"]}", conditions.get(1).getAsJsonObject().get("configuration").toString());

        // Edited from its row in the Automation tab: renamed, the door and the light kept.
        AddAutomationSceneFragment edit = editedFromItsRow("Door light");
        assertEquals("From 6:00 to 12:00", ((TextView) edit.requireView().findViewById(R.id.text_time)).getText().toString());
        Touch.type(edit.requireView(), R.id.edtModeName, "Back door light");
        tap(edit.requireView().findViewById(R.id.btn_save));
        tap(shown(activity, AcceptDialog.class).requireView().findViewById(R.id.ok_button));
        JsonObject edited = savedRule("Back door light");
        assertEquals(saved.get("uid"), edited.get("uid"));
        assertEquals(saved.get("triggers"), edited.get("triggers"));
        assertEquals(conditions, edited.get("conditions"));
        assertEquals(action, edited.getAsJsonArray("actions").get(0).getAsJsonObject().getAsJsonObject("configuration"));
    }

    /**
     * Every Saturday and Sunday at 05:45, or when the back door opens, the hall light turns on: the time screen's
     * exact time is the rule's time trigger (a timer.TimeOfDayTrigger beside the door's) and its days the rule's
     * condition, shown on the condition screen, the rule screen and the edit screen.
     */
    @Test
    public void exactTimeOnWeekendsIsATimeTrigger() throws Exception {
        AddAutomationSceneFragment rule = newRule("Weekend light");
        tap(rule.requireView().findViewById(R.id.btn_add_condition));
        Fragment condition = shown(activity, AddAutoConditionFragment.class);
        tap(condition.requireView().findViewById(R.id.setup_time_layout));
        View time = shown(activity, AddConditionTimeFragment.class).requireView();
        tap(time.findViewById(R.id.radio_specific_time));
        // The clock turned from its 6:00 to 05:45 as TalkBack turns it: an hour back, then three five-minute steps.
        View exact = time.findViewById(R.id.exactTimePickerContainer);
        waitFor(() -> exact.findViewById(R.id.mdtp_time_picker) != null);
        View clock = exact.findViewById(R.id.mdtp_time_picker);
        clock.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        tap(exact.findViewById(R.id.mdtp_minutes));
        for (int i = 0; i < 3; i++) clock.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        for (int day : new int[] {R.id.dayMo, R.id.dayTu, R.id.dayWe, R.id.dayTh, R.id.dayFr}) {
            tap(time.findViewById(day).findViewById(R.id.text_day_of_week));
        }
        tap(time.findViewById(R.id.done));
        assertEquals("At 05:45", ((TextView) condition.requireView().findViewById(R.id.setupTimeValue)).getText().toString());
        assertEquals("\u2022 Automation repeat Sat, Sun",
                ((TextView) condition.requireView().findViewById(R.id.setupWeekValue)).getText().toString());
        tap(condition.requireView().findViewById(R.id.btn_save));
        assertEquals("At 5:45", ((TextView) rule.requireView().findViewById(R.id.text_time)).getText().toString());
        whenTheDoorOpens(rule);
        thenTheLightTurnsOnAndItIsSaved(rule);

        JsonObject saved = savedRule("Weekend light");
        JsonObject trigger = saved.getAsJsonArray("triggers").get(1).getAsJsonObject();
        assertEquals("timer.TimeOfDayTrigger", trigger.get("type").getAsString());
        assertEquals("{\"time\":\"05:45\"}", trigger.get("configuration").toString());
        JsonArray conditions = saved.getAsJsonArray("conditions");
        assertEquals(1, conditions.size());
        assertEquals("timer.DayOfWeekCondition", conditions.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("{\"days\":[\"Sat\",\"Sun\"]}", conditions.get(0).getAsJsonObject().get("configuration").toString());

        View edit = editedFromItsRow("Weekend light").requireView();
        assertEquals("At 5:45", ((TextView) edit.findViewById(R.id.text_time)).getText().toString());
        assertEquals("\u2022 Automation repeat Sat, Sun", ((TextView) edit.findViewById(R.id.auto_week_text)).getText().toString());
    }

    /** "Any time" on the time screen leaves no day to pick; the period brings the days back. */
    @Test
    public void anyTimeLeavesNoDayToPick() throws Exception {
        AddAutomationSceneFragment rule = newRule("Any time light");
        // The new rule's own time row, above its conditions, opens the time screen too.
        tap(rule.requireView().findViewById(R.id.layout_time_value));
        tap(shown(activity, AddConditionTimeFragment.class).requireView().findViewById(R.id.back));
        tap(rule.requireView().findViewById(R.id.btn_add_condition));
        tap(shown(activity, AddAutoConditionFragment.class).requireView().findViewById(R.id.setup_time_layout));
        View time = shown(activity, AddConditionTimeFragment.class).requireView();
        View monday = time.findViewById(R.id.dayMo).findViewById(R.id.text_day_of_week);
        Touch.usable(monday);
        tap(time.findViewById(R.id.radio_anytime));
        assertFalse(monday.isShown());
        tap(time.findViewById(R.id.radio_period_time));
        Touch.usable(monday);
    }

    /** After "any time", the exact time brings the days back to pick. */
    @Test
    public void exactTimeAfterAnyTimeLeavesTheDaysToPick() throws Exception {
        AddAutomationSceneFragment rule = newRule("Exact time light");
        tap(rule.requireView().findViewById(R.id.btn_add_condition));
        tap(shown(activity, AddAutoConditionFragment.class).requireView().findViewById(R.id.setup_time_layout));
        View time = shown(activity, AddConditionTimeFragment.class).requireView();
        tap(time.findViewById(R.id.radio_anytime));
        tap(time.findViewById(R.id.radio_specific_time));
        Touch.usable(time.findViewById(R.id.dayMo).findViewById(R.id.text_day_of_week));
    }

    /** The back door and the hall light at the cloud, the dashboard shown, and a rule of that name begun with SMART > Automation > "+". */
    private AddAutomationSceneFragment newRule(String name) throws Exception {
        String door = device("vsmart_doorsensor", "Back door");
        call("PUT", "smh/device-services/v1/assignments/" + door, "{\"itemChannelLink\":{\"doorsensor\":[\"door1_doorsensor\"]}}");
        String light = device("vsmart_rgbcontroller", "Hall light");
        call("PUT", "smh/device-services/v1/assignments/" + light, "{\"itemChannelLink\":{\"command\":[\"light1_command\"]}}");
        showDashboard();
        SmartFragment smart = smartTab();
        automationPage(smart);
        waitFor(() -> smart.requireView().findViewById(R.id.btn_add).getVisibility() == View.VISIBLE);
        tap(smart.requireView().findViewById(R.id.btn_add));
        AddAutomationSceneFragment rule = shown(activity, AddAutomationSceneFragment.class);
        Touch.type(rule.requireView(), R.id.edtModeName, name);
        return rule;
    }

    /** "When the back door opens", from the door's own screens. */
    private void whenTheDoorOpens(AddAutomationSceneFragment rule) {
        tap(rule.requireView().findViewById(R.id.btn_add_trigger));
        Fragment when = shown(activity, AddAutoWhenFragment.class);
        tap(when.requireView().findViewById(R.id.sensor_status_layout));
        tap(row(shown(activity, DeviceStatusConditionFragment.class).requireView().findViewById(R.id.list_device)));
        Fragment state = shown(activity, TriggerSensorFragment.class);
        tap(row(state.requireView().findViewById(R.id.list_status)));
        tap(state.requireView().findViewById(R.id.btn_save));
        tap(when.requireView().findViewById(R.id.btn_save));
    }

    /** "Turn on the hall light", from the light's own screen; then the new rule saved without an image. */
    private void thenTheLightTurnsOnAndItIsSaved(AddAutomationSceneFragment rule) {
        tap(rule.requireView().findViewById(R.id.btn_add_action));
        Fragment then = shown(activity, AddAutoActionFragment.class);
        tap(then.requireView().findViewById(R.id.control_device_layout));
        tap(row(shown(activity, ActionDeviceFragment.class).requireView().findViewById(R.id.list_devices)));
        Fragment lamp = shown(activity, LampCreateFragment.class);
        tap(lamp.requireView().findViewById(R.id.on_off_lamp));
        tap(lamp.requireView().findViewById(R.id.lamp_controller_frag_tv_save));
        tap(then.requireView().findViewById(R.id.btn_save));

        tap(rule.requireView().findViewById(R.id.btn_save));
        waitFor(() -> rule.getChildFragmentManager().findFragmentByTag(ModeChooseFragment.class.getSimpleName()) != null);
        tap(rule.getChildFragmentManager().findFragmentByTag(ModeChooseFragment.class.getSimpleName()).requireView()
                .findViewById(R.id.skip));
        tap(shown(activity, AcceptDialog.class).requireView().findViewById(R.id.ok_button));
    }

    /** The rule of that name opened from its row in the Automation tab, once its screen shows the rule (it binds it after the device list). */
    private AddAutomationSceneFragment editedFromItsRow(String name) {
        RecyclerView list = shown(activity, ModeAutomationFragment.class).requireView().findViewById(R.id.list_modes);
        waitFor(() -> name.equals(((TextView) row(list).findViewById(R.id.tv_mode_name)).getText().toString()));
        tap(row(list).findViewById(R.id.btn_edit_three_dot));
        AddAutomationSceneFragment edit = shown(activity, AddAutomationSceneFragment.class);
        waitFor(() -> name.equals(((EditText) edit.requireView().findViewById(R.id.edtModeName)).getText().toString()));
        return edit;
    }

    /** The home's one rule at the cloud, once it has that name. */
    private JsonObject savedRule(String name) {
        JsonObject[] rule = new JsonObject[1];
        waitFor(() -> {
            try {
                JsonArray rules = call("GET", "smh/command-services/v1/rules?home=" + home, null).getAsJsonArray();
                rule[0] = rules.size() == 1 ? rules.get(0).getAsJsonObject() : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return rule[0] != null && name.equals(rule[0].get("name").getAsString());
        });
        return rule[0];
    }
}
