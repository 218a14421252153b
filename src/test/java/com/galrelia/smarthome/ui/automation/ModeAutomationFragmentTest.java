/*
 * Robolectric tests that drive the Smart tab's Automation page against the cloud, which the
 * inherited call helper reaches over the command-services REST paths. Most tests seed rules in the
 * cloud before the dashboard shows, then open the Smart tab and its Automation page. Before
 * touching a row, they wait for the first row to carry the seeded name, because the list fills
 * asynchronously. Checks cover the switch's initial state and its effect in the cloud, a refused
 * toggle reverting, the "+" button opening the editor, and a long press opening the row menu.
 */
package com.galrelia.smarthome.ui.automation;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.ui.device.DeviceFragmentTest;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.mode.SmartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * List and switch automations: the Smart tab's Automation page lists the home's rule from the cloud as
 * enabled, and turning its switch off disables the rule in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeAutomationFragmentTest extends CloudHomeTest {

    /**
     * A rule created enabled must show checked, with its name directly above the switch; switching
     * it off must reach the cloud, and the switch must stay off.
     */
    @Test
    public void listedRuleIsSwitchedOffInTheCloud() throws Exception {
        // The rule exists before the dashboard shows, so the page's first load already holds it;
        // enable true is why the switch is expected checked.
        call("POST", "smh/command-services/v1/rules",
                "{\"name\":\"Hall light at night\",\"homeToken\":\"" + home + "\",\"enable\":true}");
        showDashboard();

        SmartFragment smart = smartTab();
        automationPage(smart);
        // The list belongs to the ModeAutomationFragment nested inside SmartFragment, reached
        // through DeviceFragmentTest.child rather than the activity's own fragment manager.
        RecyclerView list = DeviceFragmentTest.child(smart, ModeAutomationFragment.class).requireView().findViewById(R.id.list_modes);
        // Waiting on the bound name, not just on a row existing, means the row already shows the
        // cloud's data when the test reads its switch.
        waitFor(() -> "Hall light at night".equals(((TextView) row(list).findViewById(R.id.tv_mode_name)).getText().toString()));
        View row = row(list);
        SwitchCompat onOff = row.findViewById(R.id.notificationOnOff);
        assertTrue(onOff.isChecked());
        // The rule's name shows right above its switch.
        assertEquals(Touch.usable(onOff).getTop(), Touch.usable(row.findViewById(R.id.tv_mode_name)).getBottom());

        tap(onOff);
        // The toggle reaches the cloud asynchronously, so this polls the home's rule list until
        // its first rule reports enable false.
        waitFor(() -> {
            try {
                return !call("GET", "smh/command-services/v1/rules?home=" + home, null).getAsJsonArray()
                        .get(0).getAsJsonObject().get("enable").getAsBoolean();
            } catch (Exception e) {
                // The checked exception from call is wrapped because the lambda given to waitFor
                // cannot throw it.
                throw new IllegalStateException(e);
            }
        });
        // Checked after the cloud agrees, so a switch that bounced back on the server's reply
        // would fail here.
        assertFalse(onOff.isChecked());
    }

    /** A rule's switch that the cloud refuses (the rule was deleted meanwhile) shows the rule's state again. */
    @Test
    public void switchTheCloudRefusesGoesBack() throws Exception {
        // The new rule's uid comes from the POST response so the rule can be deleted from the
        // cloud while the app still lists it.
        String uid = call("POST", "smh/command-services/v1/rules",
                "{\"name\":\"Hall light at night\",\"homeToken\":\"" + home + "\",\"enable\":true}")
                .getAsJsonObject().get("uid").getAsString();
        showDashboard();
        SmartFragment smart = smartTab();
        automationPage(smart);
        RecyclerView list = DeviceFragmentTest.child(smart, ModeAutomationFragment.class).requireView().findViewById(R.id.list_modes);
        waitFor(() -> "Hall light at night".equals(((TextView) row(list).findViewById(R.id.tv_mode_name)).getText().toString()));
        // After this delete the app holds a rule the cloud no longer has, so the toggle request it
        // sends is refused.
        call("DELETE", "smh/command-services/v1/rules/" + uid, null);

        tap(row(list).findViewById(R.id.notificationOnOff));
        // The tap turns the switch off; the test passes once it is checked again, the rule's last
        // known enabled state.
        waitFor(() -> ((SwitchCompat) row(list).findViewById(R.id.notificationOnOff)).isChecked());
    }

    /** The Smart tab's "+", on its Automation page, opens the automation editor. */
    @Test
    public void plusOnTheAutomationPageOpensTheAutomationEditor() {
        showDashboard();
        SmartFragment smart = smartTab();
        automationPage(smart);
        View plus = smart.requireView().findViewById(R.id.btn_add);
        // The tap sits inside the wait so it is retried until the editor is the fragment in
        // SmartFragment's content container; a tap before the page accepts input is simply
        // repeated.
        waitFor(() -> {
            tap(plus);
            return smart.getChildFragmentManager().findFragmentById(R.id.content) instanceof AddAutomationSceneFragment;
        });
    }

    /** A long press on a rule of the Smart tab's Automation page opens its menu (edit, delete). */
    @Test
    public void longPressOnARuleOpensItsMenu() throws Exception {
        call("POST", "smh/command-services/v1/rules",
                "{\"name\":\"Hall light at night\",\"homeToken\":\"" + home + "\",\"enable\":true}");
        showDashboard();
        SmartFragment smart = smartTab();
        automationPage(smart);
        RecyclerView list = DeviceFragmentTest.child(smart, ModeAutomationFragment.class).requireView().findViewById(R.id.list_modes);

        waitFor(() -> "Hall light at night".equals(((TextView) row(list).findViewById(R.id.tv_mode_name)).getText().toString()));
        Touch.longPress(row(list));
        // The menu appears asynchronously; dismissing it keeps the popup from outliving the test.
        waitFor(() -> DeviceFragmentTest.menu(activity) != null);
        DeviceFragmentTest.menu(activity).dismiss();
    }
}
