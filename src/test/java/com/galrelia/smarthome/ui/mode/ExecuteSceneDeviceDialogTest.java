package com.galrelia.smarthome.ui.mode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Waits on the build: ExecuteSceneDeviceDialog comes in with the core loop (DeviceEntity,
 * DeviceViewModel, DeviceUtils); then move this file to src/test/java. Its rows hold a
 * SimpleDraweeView, so Fresco has to be initialized by the application first.
 *
 * What a scene run that failed for some devices shows: one row per failed item, the home's device
 * under its name and an item that matches no device of the home as "Unknown device".
 */
@RunWith(RobolectricTestRunner.class)
public class ExecuteSceneDeviceDialogTest {

    @Test
    public void failedRunListsTheFailedDeviceAndAnUnknownOne() {
        Context app = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setHomeToken(app, "home-1");
        DeviceEntity lamp = new DeviceEntity();
        lamp.setDeviceToken("lamp-1");
        lamp.setHomeToken("home-1");
        lamp.setDeviceName("Hall light");
        DeviceViewModel devices = new DeviceViewModel();
        devices.insertDeviceEntity(lamp);
        // getDevice waits for the write queued before it.
        assertEquals("Hall light", devices.getDevice("lamp-1").getDeviceName());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExecuteSceneDeviceDialog dialog = ExecuteSceneDeviceDialog.Companion.newInstance(
                new ArrayList<>(Arrays.asList("lamp-1", "gone-2")), "Evening", true);
        dialog.show(activity.getSupportFragmentManager(), "failed");

        RecyclerView list = null;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            list = dialog.getView() == null ? null : dialog.getView().findViewById(R.id.rcvListDevice);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }

        // Each failed item's row shows in the dialog.
        Touch.row(list, 0);
        Touch.row(list, 1);
        ExecuteSceneDeviceAdapter rows = (ExecuteSceneDeviceAdapter) list.getAdapter();
        assertEquals(2, rows.getItemCount());
        assertEquals("Hall light", rows.getItem(0).getDeviceName());
        assertEquals(app.getString(R.string.unknown_device), rows.getItem(1).getDeviceName());
        assertEquals("Evening",
                ((TextView) dialog.requireView().findViewById(R.id.scene_name)).getText().toString());
    }
}
