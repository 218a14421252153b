/*
 * Points both camera host settings at this machine, starts a camera configuration through the view
 * model and runs the main looper until its send-result LiveData emits, expecting the first value
 * to be false. The observer is attached in setUp, before configCamera runs, so the first emission
 * is the one recorded.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.camera.CameraConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Adding a camera by its access point (driven from ADD in AddCameraTest): a camera that
 * answers on neither of its addresses (the smarthome.camera.host settings, here this machine) is
 * reported as a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigCameraViewModelTest {
    private final List<Boolean> results = new ArrayList<>();
    private ConfigCameraViewModel viewModel;

    @Before
    public void setUp() {
        System.setProperty(SelectConnectCameraFragment.CAMERA_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(SelectConnectCameraFragment.CAMERA_OLD_HOST_PROPERTY, "127.0.0.1");
        viewModel = new ConfigCameraViewModel();
        // observeForever needs no lifecycle owner, so values are recorded without an activity;
        // results keeps every emission in arrival order.
        viewModel.getSendConfigCameraResult().observeForever(results::add);
    }

    private void configCamera() {
        // The request carries WPA as its encryption type, an empty string as its sixth argument
        // and a bare DeviceEntity.
        viewModel.configCamera(new CameraConfig(SelectConnectCameraFragment.Companion.getHOST_CAMERA(),
                SelectConnectCameraFragment.PORT_CAMERA, "home-wifi", "secret-1", EncryptionType.WPA.getType(),
                "", new DeviceEntity()));
    }

    private void awaitResult() throws InterruptedException {
        // Polls for at most 15 s. Each 50 ms pass idles the main looper so that posted LiveData
        // values are delivered. On timeout it returns quietly, and results.get(0) then throws
        // IndexOutOfBoundsException.
        long end = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void aCameraThatAnswersOnNeitherAddressIsAFailure() throws Exception {
        configCamera();
        awaitResult();
        assertEquals(Boolean.FALSE, results.get(0));
    }
}
