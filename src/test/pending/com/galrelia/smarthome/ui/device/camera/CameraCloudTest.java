package com.galrelia.smarthome.ui.device.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.device.CameraHistoryPlaybackViewModel;
import com.galrelia.smarthome.ui.device.camera.storage.detail.CameraStorageDetailViewModel;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Waits on the build: the camera screens' view models need DeviceEntity (the core loop) and
 * ApiUtils in the build; then move this file to src/test/java.
 *
 * Jobs 37 and 38 against the cloud stand-in's camera API: playback lists the recordings the camera
 * uploaded for the chosen day, and switching a storage off on the storage screen reaches the camera
 * as the devices/command (35) the code builds, after which the screen shows it off.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCloudTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    private CloudServer cloud;
    private Activity activity;
    private DeviceEntity camera;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(USER, PASSWORD);
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String access = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, PASSWORD, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        AppTokenManager.getInstance().setAccessToken(activity, access);
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        AreaEntity home = new AreaEntity();
        home.setName("Sea house");
        String homeToken = ApiUtils.getAreaService().createArea(bearer, home).execute().body().getData().getToken();
        Object created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("Camera", null,
                "VsmCamera", null, "cam-1", null, "", homeToken, "Camera", null, null, null)).execute().body().getData();
        camera = new DeviceEntity();
        camera.setDeviceToken((String) ((Map<?, ?>) created).get("deviceToken"));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void playbackListsTheRecordingsOfTheChosenDay() {
        long inDay = Instant.parse("2026-01-10T10:15:00Z").getEpochSecond();
        long dayBefore = Instant.parse("2026-01-09T10:15:00Z").getEpochSecond();
        cloud.addCameraEvent(camera.getDeviceToken(), inDay, "rec_" + inDay + "_1.mp4", "snap-1.jpg", "sdcard");
        cloud.addCameraEvent(camera.getDeviceToken(), dayBefore, "rec_" + dayBefore + "_1.mp4", "snap-0.jpg", "sdcard");
        CameraHistoryPlaybackViewModel viewModel = new CameraHistoryPlaybackViewModel(activity.getApplication());
        viewModel.setDeviceEntity(camera);

        viewModel.requestDeviceEvents(activity, "2026-01-10 00:00:00", "2026-01-10 23:59:59", 0, 1440, true);
        waitFor(() -> viewModel.getDeviceEventList() != null);

        assertEquals(1, viewModel.getDeviceEventList().size());
        assertEquals("rec_" + inDay + "_1.mp4", viewModel.getDeviceEventList().get(0).getFileList().get(0).getName());
    }

    @Test
    public void switchingTheCloudStorageOffReachesTheCamera() {
        CameraStorageDetailViewModel viewModel = new CameraStorageDetailViewModel();
        viewModel.setToken(AppTokenManager.getInstance().getAccessToken(activity), camera.getDeviceToken());

        viewModel.saveCameraStorageLocation(1, 0, null);
        waitFor(() -> viewModel.getCameraStorageConfig().getValue() != null);

        List<JsonObject> commands = cloud.cameraCommands(camera.getDeviceToken());
        JsonObject command = commands.get(commands.size() - 1);
        assertEquals(35, command.get("event").getAsInt());
        assertTrue(command.getAsJsonObject("data").get("sdcard").getAsBoolean());
        assertFalse(command.getAsJsonObject("data").get("cloud").getAsBoolean());
        assertFalse(viewModel.getCameraStorageConfig().getValue().getCloudConfig().isEnable());
    }

    /** Runs the main looper, where the answers arrive, until condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.yield();
        }
    }
}
