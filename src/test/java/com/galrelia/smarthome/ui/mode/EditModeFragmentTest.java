package com.galrelia.smarthome.ui.mode;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.automation.ModeAutomationFragment;
import com.galrelia.smarthome.ui.device.DeviceFragmentTest;
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment;
import com.galrelia.smarthome.ui.dialog.SaveAsNameDialog;
import com.galrelia.smarthome.ui.home.HomesDashboardTest;
import com.galrelia.smarthome.ui.mode.add.GenerateDeviceCommand;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edit a scene: renamed in the scene editor and saved, the scene reaches the cloud under
 * its new name with its two devices' states; saved as another scene's name, it is refused.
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
        showDashboard();
        // The scene's devices are shown once the dashboard knows the device types.
        waitFor(() -> !IconDeviceTypeService.INSTANCE.getIconDeviceTypeList().isEmpty());

        // Opened from the scene's row in the Smart tab, by its edit button.
        RecyclerView scenes = DeviceFragmentTest.child(smartTab(), ModeFragment.class).requireView().findViewById(R.id.list_modes);
        waitFor(() -> "Evening".equals(((TextView) row(scenes).findViewById(R.id.mode_name)).getText().toString()));
        tap(row(scenes).findViewById(R.id.btn_edit));
        Fragment editor = shown(activity, EditModeFragment.class);
        RecyclerView devices = editor.requireView().findViewById(R.id.list_device);
        waitFor(() -> devices.getAdapter().getItemCount() >= 2);
        // The first device's gear opens its state screen, which saves back to the editor.
        tap(row(devices).findViewById(R.id.setting));
        tap(shown(activity, LampCreateFragment.class).requireView().findViewById(R.id.lamp_controller_frag_tv_save));
        Touch.type(editor.requireView(), R.id.edt_mode_name, "Night");
        tap(editor.requireView().findViewById(R.id.btn_save));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EditModeFragment") != null);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditModeFragment");
        tap(confirm.requireView().findViewById(R.id.ok_button));

        waitFor(() -> scene().get("name").getAsString().equals("Night"));
        assertEquals(2, scene().getAsJsonArray("commands").size());
    }

    /** Save as: a name another scene of the home has is refused with the editor's message, and not sent. */
    @Test
    public void saveAsUnderAnotherScenesNameIsRefused() throws Exception {
        String commands = "{\"deviceToken\":\"" + device("huelight", "Hall light") + "\",\"commandValues\":{\"value\":\"ON\"}},"
                + "{\"deviceToken\":\"" + device("huelight", "Porch light") + "\",\"commandValues\":{\"value\":\"ON\"}}";
        for (String name : new String[]{"Evening", "Morning"}) {
            call("POST", "smh/command-services/v1/command-groups", "{\"name\":\"" + name + "\",\"homeToken\":\"" + home
                    + "\",\"commands\":[" + commands + "]}");
        }
        showDashboard();
        waitFor(() -> !IconDeviceTypeService.INSTANCE.getIconDeviceTypeList().isEmpty());
        RecyclerView scenes = DeviceFragmentTest.child(smartTab(), ModeFragment.class).requireView().findViewById(R.id.list_modes);
        waitFor(() -> "Evening".equals(((TextView) row(scenes).findViewById(R.id.mode_name)).getText().toString()));
        tap(row(scenes).findViewById(R.id.btn_edit));
        Fragment editor = shown(activity, EditModeFragment.class);
        RecyclerView devices = editor.requireView().findViewById(R.id.list_device);
        waitFor(() -> devices.getAdapter().getItemCount() >= 2);
        // The editor's own refresh of the home's scenes has come.
        waitFor(() -> ((EditModeFragment) editor).getMModeNameMap$app() != null);

        tap(editor.requireView().findViewById(R.id.btn_save_as));
        Fragment saveAs = shown(activity, SaveAsNameDialog.class);
        Touch.type(saveAs.requireView(), R.id.saveAsName, "Morning");
        tap(saveAs.requireView().findViewById(R.id.yes_save));
        String exists = activity.getString(R.string.mode_room_exits);
        waitFor(() -> HomesDashboardTest.alert(exists) != null);
        tap(HomesDashboardTest.alert(exists).findViewById(R.id.init_dialog_btnLeft));
        assertEquals(1, call("GET", "smh/command-services/v1/command-groups?home=" + home, null).getAsJsonArray().asList().stream()
                .filter(scene -> "Morning".equals(scene.getAsJsonObject().get("name").getAsString())).count());
    }

    /** A scene's automation: the one automation chosen in the editor's picker is counted and listed. */
    @Test
    public void oneChosenAutomationIsCountedAndListed() throws Exception {
        eveningAndHallLightRule();
        Fragment editor = sceneEditor();
        TextView count = editor.requireView().findViewById(R.id.txt_automation);
        Fragment picker = automationPicker(editor);
        RecyclerView list = picker.requireView().findViewById(R.id.list_automation);
        tap(row(list));
        tap(picker.requireView().findViewById(R.id.btn_done));

        String one = "1 " + activity.getString(R.string.automation).toLowerCase();
        waitFor(() -> one.equals(count.getText().toString()));
        assertEquals(View.VISIBLE, editor.requireView().findViewById(R.id.list_auto).getVisibility());
    }

    /** Search left by its cancel: the picker lists again only the automations the cloud isn't deleting. */
    @Test
    public void cancelledSearchListsNoAutomationBeingDeleted() throws Exception {
        eveningAndHallLightRule();
        cloud.setRuleDeleting(call("POST", "smh/command-services/v1/rules",
                "{\"name\":\"Old rule\",\"homeToken\":\"" + home + "\",\"enable\":true}").getAsJsonObject().get("uid").getAsString());
        Fragment picker = automationPicker(sceneEditor());
        RecyclerView list = picker.requireView().findViewById(R.id.list_automation);

        // A touch on the search field focuses it, which Touch's tap (a click) doesn't do.
        picker.requireView().findViewById(R.id.action_search).requestFocus();
        tap(picker.requireView().findViewById(R.id.txt_cancel_search));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1 " + activity.getString(R.string.automation),
                ((TextView) picker.requireView().findViewById(R.id.txt_auto)).getText().toString());
    }

    /** The editor's automation list handed its own list again keeps it; no screen hands it back, so it is called directly. */
    @Test
    public void automationListGivenItsOwnListKeepsIt() {
        AutoAdapter adapter = new AutoAdapter(RuntimeEnvironment.getApplication());
        adapter.addSingleItem(new DeviceEntity());
        adapter.addDatas(adapter.getDatas());
        assertEquals(1, adapter.getItemCount());
    }

    /** An automation taken off the editor's list tells the list; no screen takes one off, so it is called directly. */
    @Test
    public void automationTakenOffTheListIsShownGone() {
        AutoAdapter adapter = new AutoAdapter(RuntimeEnvironment.getApplication());
        DeviceEntity automation = new DeviceEntity();
        adapter.addSingleItem(automation);
        boolean[] told = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] = true;
            }
        });
        adapter.removeItem(automation);
        assertTrue(told[0]);
    }

    /** A two-layer curtain's two stored states go to its two layers; no screen runs this task, so it is run directly. */
    @Test
    public void twoLayerCurtainsStatesGoToItsTwoLayers() {
        DeviceEntity curtain = new DeviceEntity();
        curtain.setDeviceToken("curtain-1");
        curtain.setDeviceTypeToken(ThingType.Curtain2Layer.getType());
        String stored = "[{\"commandValues\":{\"value\":\"OPEN\"}},{\"commandValues\":{\"value\":\"CLOSE\"}}]";
        List<String> layers = new ArrayList<>();
        new GenerateDeviceCommand(new Fragment(), new Gson(), List.of(curtain), Map.of("curtain-1", stored),
                commands -> commands.forEach(command -> layers.add(command.getCommandName())))
                .executeOnExecutor(Runnable::run, List.of(curtain));
        assertEquals(List.of("command1", "command2"), layers);
    }

    /** The home's scene Evening, of its light Hall light, and its rule Hall light at night, at the cloud. */
    private void eveningAndHallLightRule() throws Exception {
        call("POST", "smh/command-services/v1/command-groups", "{\"name\":\"Evening\",\"homeToken\":\"" + home
                + "\",\"commands\":[{\"deviceToken\":\"" + device("huelight", "Hall light") + "\",\"commandValues\":{\"value\":\"ON\"}}]}");
        call("POST", "smh/command-services/v1/rules",
                "{\"name\":\"Hall light at night\",\"homeToken\":\"" + home + "\",\"enable\":true}");
    }

    /** The scene editor of the home's scene Evening, opened by its edit button in the Smart tab, once the home's rules are stored. */
    private Fragment sceneEditor() {
        showDashboard();
        waitFor(() -> !IconDeviceTypeService.INSTANCE.getIconDeviceTypeList().isEmpty());
        SmartFragment smart = smartTab();
        // The Smart tab's Automation page, kept beside the scenes, has stored the home's rule.
        waitFor(() -> {
            ModeAutomationFragment page = DeviceFragmentTest.child(smart, ModeAutomationFragment.class);
            RecyclerView rules = page == null || page.getView() == null ? null : page.requireView().findViewById(R.id.list_modes);
            return rules != null && rules.getAdapter() != null && rules.getAdapter().getItemCount() > 0;
        });
        RecyclerView scenes = DeviceFragmentTest.child(smart, ModeFragment.class).requireView().findViewById(R.id.list_modes);
        waitFor(() -> "Evening".equals(((TextView) row(scenes).findViewById(R.id.mode_name)).getText().toString()));
        tap(row(scenes).findViewById(R.id.btn_edit));
        Fragment editor = shown(activity, EditModeFragment.class);
        TextView count = editor.requireView().findViewById(R.id.txt_automation);
        waitFor(() -> count.getText().length() > 0);
        return editor;
    }

    /** The editor's automation picker, by its add button, once it lists the rule Hall light at night. */
    private Fragment automationPicker(Fragment editor) {
        tap(editor.requireView().findViewById(R.id.btn_add_automation));
        Fragment picker = shown(activity, AutoModeFragment.class);
        RecyclerView list = picker.requireView().findViewById(R.id.list_automation);
        waitFor(() -> "Hall light at night".equals(((TextView) row(list).findViewById(R.id.rule_name)).getText().toString()));
        return picker;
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
