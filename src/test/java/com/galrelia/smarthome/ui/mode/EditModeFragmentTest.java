package com.galrelia.smarthome.ui.mode;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 31, edit a scene: renamed in the scene editor and saved, the scene reaches the cloud under
 * its new name with its two devices' states.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModeFragmentTest extends CloudHomeTest {

    @Test
    public void renamedSceneIsSavedWithItsDevices() throws Exception {
        StringBuilder commands = new StringBuilder();
        for (String name : new String[]{"Hall light", "Porch light"}) {
            commands.append(commands.length() == 0 ? "" : ",").append("{\"deviceToken\":\"").append(device("huelight", name))
                    .append("\",\"commandValues\":{\"value\":\"ON\"}}");
        }
        call("POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\"" + home
                + "\",\"commands\":[" + commands + "]}");
        ModeHomeInfo scene = ApiUtils.getModeService().getListMode(bearer, home).execute().body().getData().get(0);
        showDashboard();
        // The scene's devices are shown once the dashboard knows the device types.
        waitFor(() -> !IconDeviceTypeService.INSTANCE.getIconDeviceTypeList().isEmpty());

        Fragment editor = EditModeFragment.Companion.newInstance(scene, home);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = editor.requireView().findViewById(R.id.list_device);
        waitFor(() -> devices.getAdapter().getItemCount() >= 2);
        ((EditText) editor.requireView().findViewById(R.id.edt_mode_name)).setText("Night");
        tap(editor.requireView().findViewById(R.id.btn_save));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EditModeFragment") != null);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditModeFragment");
        tap(confirm.requireView().findViewById(R.id.ok_button));

        waitFor(() -> scene().get("name").getAsString().equals("Night"));
        assertEquals(2, scene().getAsJsonArray("commands").size());
    }

    private JsonObject scene() {
        try {
            return call("GET", "smh/command-services/v1/command-groups?home=" + home, null).getAsJsonArray()
                    .get(0).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
