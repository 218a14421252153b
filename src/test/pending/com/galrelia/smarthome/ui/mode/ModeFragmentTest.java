package com.galrelia.smarthome.ui.mode;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30, run a scene: a tap on the scene in the scene list runs it in the cloud, which sends each
 * device its state.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeFragmentTest extends CloudHomeTest {

    @Test
    public void tappedSceneTurnsItsDevicesOn() throws Exception {
        String lamp = call("POST", "smh/device-services/v1/devices", "{\"homeToken\":\"" + home
                + "\",\"deviceTypeToken\":\"lamp\",\"thingLabel\":\"Hall light\"}").getAsJsonObject().get("deviceToken").getAsString();
        call("POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\"" + home
                + "\",\"commands\":[{\"deviceToken\":\"" + lamp + "\",\"commandValues\":{\"value\":\"ON\"}}]}");

        ModeFragment fragment = new ModeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.requireView().findViewById(R.id.list_modes);
        View[] scene = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.mode_name);
                if (name != null && name.getText().toString().equals("Evening")) scene[0] = list.getChildAt(i);
            }
            return scene[0] != null;
        });
        tap(scene[0]);

        waitFor(() -> lampValue(lamp).equals("ON"));
        assertEquals("ONLINE", device(lamp).get("status").getAsString());
    }

    private String lampValue(String lamp) {
        com.google.gson.JsonElement value = device(lamp).getAsJsonObject("values").get("value");
        return value == null ? "" : value.getAsString();
    }

    private com.google.gson.JsonObject device(String token) {
        try {
            return call("GET", "smh/device-services/v1/assignments/" + token, null).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
