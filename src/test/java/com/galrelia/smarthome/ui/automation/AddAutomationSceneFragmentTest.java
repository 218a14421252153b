package com.galrelia.smarthome.ui.automation;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.ui.mode.ModeChooseFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 33, create an automation rule: "when the door opens, turn on the hall light", put together
 * on the rule screen from the door's and the light's own screens, is saved at the cloud with that
 * trigger and action, enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAutomationSceneFragmentTest extends CloudHomeTest {

    @Test
    public void doorOpeningTurnsOnTheHallLight() throws Exception {
        String door = device("vsmart_doorsensor", "Front door");
        call("PUT", "smh/device-services/v1/assignments/" + door, "{\"itemChannelLink\":{\"doorsensor\":[\"door1_doorsensor\"]}}");
        String light = device("vsmart_rgbcontroller", "Hall light");
        call("PUT", "smh/device-services/v1/assignments/" + light, "{\"itemChannelLink\":{\"command\":[\"light1_command\"]}}");
        showDashboard();

        AddAutomationSceneFragment rule = AddAutomationSceneFragment.newInstance(new ArrayList<>(), null);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content, rule).commitNow();
        ((EditText) rule.requireView().findViewById(R.id.edtModeName)).setText("Door light");

        tap(rule.requireView().findViewById(R.id.btn_add_trigger));
        Fragment when = shown(AddAutoWhenFragment.class);
        tap(when.requireView().findViewById(R.id.sensor_status_layout));
        tap(row(shown(DeviceStatusConditionFragment.class), R.id.list_device));
        Fragment state = shown(TriggerSensorFragment.class);
        tap(row(state, R.id.list_status));
        tap(state.requireView().findViewById(R.id.btn_save));
        tap(when.requireView().findViewById(R.id.btn_save));

        tap(rule.requireView().findViewById(R.id.btn_add_action));
        Fragment then = shown(AddAutoActionFragment.class);
        tap(then.requireView().findViewById(R.id.control_device_layout));
        tap(row(shown(ActionDeviceFragment.class), R.id.list_devices));
        Fragment lamp = shown(LampCreateFragment.class);
        tap(lamp.requireView().findViewById(R.id.on_off_lamp));
        tap(lamp.requireView().findViewById(R.id.lamp_controller_frag_tv_save));
        tap(then.requireView().findViewById(R.id.btn_save));

        tap(rule.requireView().findViewById(R.id.btn_save));
        waitFor(() -> rule.getChildFragmentManager().findFragmentByTag(ModeChooseFragment.class.getSimpleName()) != null);
        tap(rule.getChildFragmentManager().findFragmentByTag(ModeChooseFragment.class.getSimpleName()).requireView()
                .findViewById(R.id.skip));

        JsonArray rules = new JsonArray();
        waitFor(() -> {
            try {
                rules.addAll(call("GET", "smh/command-services/v1/rules?home=" + home, null).getAsJsonArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return rules.size() > 0;
        });
        JsonObject saved = rules.get(0).getAsJsonObject();
        assertEquals("Door light", saved.get("name").getAsString());
        assertTrue(saved.get("enable").getAsBoolean());
        JsonObject trigger = saved.getAsJsonArray("triggers").get(0).getAsJsonObject().getAsJsonObject("configuration");
        assertEquals("door1_doorsensor", trigger.get("itemName").getAsString());
        assertEquals("ON", trigger.get("state").getAsString());
        JsonObject action = saved.getAsJsonArray("actions").get(0).getAsJsonObject().getAsJsonObject("configuration");
        assertEquals("light1_command", action.get("itemName").getAsString());
        assertEquals("ON", action.get("command").getAsString());
    }

    /** The screen of that class once it is shown, as the app opens it over the last. */
    private <T extends Fragment> T shown(Class<T> screen) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (screen.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return screen.cast(found[0]);
    }

    /** The first row of a screen's list, once it is there. */
    private static View row(Fragment screen, int list) {
        RecyclerView rows = screen.requireView().findViewById(list);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        return rows.findViewHolderForAdapterPosition(0).itemView;
    }
}
