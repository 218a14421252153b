package com.galrelia.smarthome.ui.device.addsmart.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.camera.CameraConfig;
import com.galrelia.smarthome.stubs.camera.CameraAccessPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21, adding a camera by its access point: the view model writes the Wi-Fi the camera is to
 * join to the camera's address (the smarthome.camera.host setting, here this machine, where the
 * access-point stand-in listens) and reports the camera's answer; a camera that answers on neither
 * address is reported as a failure.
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
        viewModel.getSendConfigCameraResult().observeForever(results::add);
    }

    private void configCamera() {
        viewModel.configCamera(new CameraConfig(SelectConnectCameraFragment.Companion.getHOST_CAMERA(),
                SelectConnectCameraFragment.PORT_CAMERA, "home-wifi", "secret-1", EncryptionType.WPA.getType(),
                "", new DeviceEntity()));
    }

    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void writesTheWifiToTheCameraAndReportsItsAnswer() throws Exception {
        try (CameraAccessPoint camera = new CameraAccessPoint(SelectConnectCameraFragment.PORT_CAMERA)) {
            configCamera();
            Map<String, String> config = camera.nextConfig(15000);
            assertEquals("home-wifi", config.get("ssid"));
            assertEquals("secret-1", config.get("password"));
            assertEquals(EncryptionType.WPA.getType(), config.get("security"));
            awaitResult();
            assertEquals(List.of(true), results);
        }
    }

    @Test
    public void aCameraThatAnswersOnNeitherAddressIsAFailure() throws Exception {
        configCamera();
        awaitResult();
        assertEquals(Boolean.FALSE, results.get(0));
    }
}
