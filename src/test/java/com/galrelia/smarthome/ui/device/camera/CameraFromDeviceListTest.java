package com.galrelia.smarthome.ui.device.camera;

import static com.galrelia.smarthome.ui.device.DeviceFragmentTest.devicesPage;
import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.ui.mode.CloudHomeTest.call;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.camera.AcceptOwnerRequest;
import com.galrelia.smarthome.service.device.camera.CameraConfigConst;
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.invitation.InviteRequest;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceFragment;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.camera.storage.detail.CameraStorageDetailFragment;
import com.galrelia.smarthome.ui.device.camera.view.CameraConfigCameraDeviceFragment;
import com.galrelia.smarthome.ui.device.info.DeviceDetailAdapter;
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment;
import com.galrelia.smarthome.ui.device.camera.schedule.AddScheduleNotificationCameraFragment;
import com.galrelia.smarthome.ui.device.camera.schedule.HistoryScheduleCameraFragment;
import com.galrelia.smarthome.ui.home.HomesDashboardTest;
import com.galrelia.smarthome.ui.mode.ModeFragmentTest;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CallApiHelperTest;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.quavidex.mqttservice.MQTTService;
import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Cameras from the dashboard's device list, against the cloud stand-in and Debian's janus (the
 * smarthome.janus.uri setting points the live view at it, see CameraCloudTest): a tap on a camera opens its live
 * view, which joins the camera's video room and shows the viewer count the camera reports; back returns to the list,
 * where the next camera opens; the owner's settings (where an alert schedule is added) and a member's history open
 * from that view; a member asks the owner's phone for the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFromDeviceListTest {
    private static final String OWNER = "owner@example.com";
    private static final String MEMBER = "member@example.com";
    private static final String PASSWORD = "secret-1";

    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    private CloudServer cloud;
    private String home;
    private ActivityController<DashboardActivity> dashboard;
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<MQTTService> mqtt;

    @BeforeClass
    public static void startGateway() throws Exception {
        CameraCloudTest.startGateway();
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        CameraCloudTest.stopGateway();
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        home = CallApiHelperTest.ownerWithHome(cloud, OWNER, PASSWORD).getToken();
    }

    @After
    public void tearDown() {
        if (mqtt != null) mqtt.destroy();
        if (dashboard != null) dashboard.pause().stop().destroy();
        cloud.stop();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
        TimeZone.setDefault(zone);
    }

    /**
     * Live view of one camera, back to the list, then the other camera's live view, whose stream shows the
     * controls again: the resolution chosen there reaches that camera.
     */
    @Test
    public void liveViewJoinsTheCameraRoomAndBackReturnsToTheListWhereTheNextCameraOpens() throws Exception {
        String front = camera("Front door");
        String garden = camera("Garden");
        cloud.setCameraConfiguration(garden, "{\"bitrateConfig\":{\"resolution\":360}}");
        DeviceFragment devices = signedIn(OWNER, PASSWORD);

        NewCameraFragment live = tap(devices, "Front door");
        waitFor(() -> live.videoRoomTest != null && live.videoRoomTest.myId != null);
        assertEquals(front, live.mDevice.getDeviceToken());
        firstFrame(live);
        TextView viewers = live.requireView().findViewById(R.id.viewCountText);
        reportUntil(live.requireActivity(), "VinIOT/VSMART/" + front, "{\"type\":\"camera_info\",\"data\":{\"num_participants\":3}}",
                () -> viewers.getText().toString().equals("3"));

        // The back button takes one tap each half second.
        SystemClock.sleep(600);
        Touch.tap(live.requireView(), R.id.action_bar_back);
        FragmentManager screens = devices.getParentFragmentManager();
        waitFor(() -> screens.findFragmentByTag("NewCameraFragment") == null);
        assertNull(screens.findFragmentById(R.id.content));

        NewCameraFragment next = tap(devices, "Garden");
        waitFor(() -> next.videoRoomTest != null && next.videoRoomTest.myId != null && next.isPeopleOwner());
        assertEquals(garden, next.mDevice.getDeviceToken());
        assertEquals("Garden", ((TextView) next.requireView().findViewById(R.id.title_bar)).getText().toString());
        firstFrame(next);
        hdChosen(next);
        assertEquals("[{\"event\":26,\"data\":{\"resolution\":720}}]", cloud.cameraCommands(garden).toString());
    }

    /**
     * The owner's settings from the live view; the heartbeat, which tells the cloud this phone keeps the
     * camera's room, closes "Processing" with its answer (as the device's info does); reset, confirmed, is taken by
     * the cloud; the storage row of the list opens the storage screen, where switching the cloud storage off reaches the
     * camera (35); the configuration row's video quality reaches the camera (26).
     */
    @Test
    public void settingsCloseProcessingResetTheCameraAndChangeItsStorage() throws Exception {
        String front = camera("Front door");
        cloud.setFirmware(front, "vsm-cam", "4.1.0");
        DeviceFragment devices = signedIn(OWNER, PASSWORD);
        CameraFunctionFragment settings = settingsOf(devices, "Front door");
        FragmentManager screens = devices.getParentFragmentManager();
        RecyclerView list = settings.requireView().findViewById(R.id.list);
        waitFor(() -> row(list, DeviceUtils.DeviceInfo.CameraStorageSettings.getMode()) >= 0);
        waitFor(() -> cloud.roomKept(front) && settings.getProgressDialog() == null);

        // Reset, confirmed, is taken by the cloud.
        Touch.tap(Touch.row(list, row(list, DeviceUtils.DeviceInfo.CameraResetDefaultConfig.getMode())));
        waitFor(() -> screens.findFragmentByTag("ResetDefaultConfigCamera") != null
                && screens.findFragmentByTag("ResetDefaultConfigCamera").getView() != null);
        Touch.tap(screens.findFragmentByTag("ResetDefaultConfigCamera").requireView(), R.id.ok_button);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_tv_msg) != null && ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.init_dialog_tv_msg)).getText().toString().equals(settings.getString(R.string.config_success)));

        SystemClock.sleep(1100);
        // The configuration row's 720p reaches the camera (26), which the screen tells; back returns to the list.
        Touch.tap(Touch.row(list, row(list, DeviceUtils.DeviceInfo.ConfigCameraDevice.getMode())));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof CameraConfigCameraDeviceFragment);
        View configure = screens.findFragmentById(R.id.content).requireView();
        Touch.tap(configure, R.id.configure_device_layout_rb_quality_720);
        waitFor(() -> HomesDashboardTest.alert(settings.getString(R.string.camera_update_config_sucessful)) != null);
        JsonObject quality = cloud.cameraCommands(front).get(cloud.cameraCommands(front).size() - 1);
        assertEquals("{\"event\":26,\"data\":{\"resolution\":720}}", quality.toString());
        Touch.tap(configure, R.id.action_bar_back);
        waitFor(() -> screens.findFragmentById(R.id.content) == settings);

        SystemClock.sleep(1100);
        // The storage row opens its screen once it shows the camera's firmware (an empty version counts as too old).
        int storageRow = DeviceUtils.DeviceInfo.CameraStorageSettings.getMode();
        waitFor(() -> row(list, storageRow) >= 0
                && "4.1.0".equals(((DeviceDetailAdapter) list.getAdapter()).getMDatas().get(row(list, storageRow)).getInfo()));
        Touch.tap(Touch.row(list, row(list, storageRow)));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof CameraStorageDetailFragment);
        View storage = screens.findFragmentById(R.id.content).requireView();
        TextView status = storage.findViewById(R.id.cam_cloud_status_text);
        waitFor(() -> status.getText().toString().equals(settings.getString(R.string.on)));
        Touch.tap(storage, R.id.enable_cloud_storage);
        waitFor(() -> status.getText().toString().equals(settings.getString(R.string.off)));

        List<JsonObject> commands = cloud.cameraCommands(front);
        assertEquals(35, commands.get(commands.size() - 1).get("event").getAsInt());
        assertFalse(commands.get(commands.size() - 1).getAsJsonObject("data").get("cloud").getAsBoolean());
    }

    /**
     * The configuration row on a slow cloud: the wait for the video quality's answer ends after 30 s, back
     * returns to the settings, and the answer that comes then leaves the app running, where the row's next quality is
     * taken and told.
     */
    @Test
    public void configurationLeftBeforeTheCloudAnswersKeepsTheAppRunning() throws Exception {
        String front = camera("Front door");
        DeviceFragment devices = signedIn(OWNER, PASSWORD);
        CameraFunctionFragment settings = settingsOf(devices, "Front door");
        FragmentManager screens = devices.getParentFragmentManager();
        RecyclerView list = settings.requireView().findViewById(R.id.list);
        int configRow = DeviceUtils.DeviceInfo.ConfigCameraDevice.getMode();
        waitFor(() -> row(list, configRow) >= 0 && cloud.roomKept(front) && settings.getProgressDialog() == null);

        SystemClock.sleep(1100);
        Touch.tap(Touch.row(list, row(list, configRow)));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof CameraConfigCameraDeviceFragment);
        CameraConfigCameraDeviceFragment config = (CameraConfigCameraDeviceFragment) screens.findFragmentById(R.id.content);
        // The cloud answers no call while the test holds it.
        synchronized (cloud) {
            Touch.tap(config.requireView(), R.id.configure_device_layout_rb_quality_720);
            waitFor(() -> config.getProgressDialog() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            waitFor(() -> config.getProgressDialog() == null);
            Touch.tap(config.requireView(), R.id.action_bar_back);
            waitFor(() -> screens.findFragmentById(R.id.content) == settings);
        }

        SystemClock.sleep(1100);
        Touch.tap(Touch.row(list, row(list, configRow)));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof CameraConfigCameraDeviceFragment
                && screens.findFragmentById(R.id.content) != config && screens.findFragmentById(R.id.content).getView() != null);
        Touch.tap(screens.findFragmentById(R.id.content).requireView(), R.id.configure_device_layout_rb_quality_360);
        waitFor(() -> HomesDashboardTest.alert(settings.getString(R.string.camera_update_config_sucessful)) != null);
        // Both qualities reached the camera (26), among its keep-alive pings.
        assertEquals("[{\"event\":26,\"data\":{\"resolution\":720}}, {\"event\":26,\"data\":{\"resolution\":360}}]",
                cloud.cameraCommands(front).stream().filter(c -> c.get("event").getAsInt() == 26).collect(Collectors.toList()).toString());
    }

    /**
     * The recording mode of a camera with motion detection off and no line saved: the screen opens, and
     * agreeing with nothing drawn asks for a line.
     */
    @Test
    public void recordModeWithNoSavedLineAsksForOne() throws Exception {
        String front = camera("Front door");
        cloud.setCameraConfiguration(front, "{\"motionConfig\":{\"enable\":false},\"lineConfig\":{\"enable\":false,\"linePosition\":[]}}");
        DeviceFragment devices = signedIn(OWNER, PASSWORD);
        CameraFunctionFragment settings = settingsOf(devices, "Front door");
        FragmentManager screens = devices.getParentFragmentManager();
        RecyclerView list = settings.requireView().findViewById(R.id.list);
        int recordRow = DeviceUtils.DeviceInfo.ConfigCameraRecordVideo.getMode();
        waitFor(() -> row(list, recordRow) >= 0 && cloud.roomKept(front) && settings.getProgressDialog() == null);

        SystemClock.sleep(1100);
        Touch.tap(Touch.row(list, row(list, recordRow)));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof CameraConfigRecordVideoFragment
                && screens.findFragmentById(R.id.content).getView() != null);
        View record = screens.findFragmentById(R.id.content).requireView();
        SystemClock.sleep(1100);
        int sent = cloud.cameraCommands(front).size();
        Touch.tap(record, R.id.camera_record_layout_tv_agree);
        waitFor(() -> HomesDashboardTest.alert(settings.getString(R.string.camera_please_draw_valid_crossline)) != null);
        // Neither a motion (8) nor a line (9) setting reached the camera; its keep-alive pings go on.
        List<JsonObject> after = cloud.cameraCommands(front);
        assertFalse(after.subList(sent, after.size()).stream().anyMatch(c -> List.of(8, 9).contains(c.get("event").getAsInt())));
    }

    /**
     * The camera's alert schedules: the settings' schedule row lists them; Add with Mon and Fri, 22:15-06:30
     * reaches the cloud in UTC, the camera's report on its topic closes "Processing" with success, and its OK leads
     * back to the list, which shows the schedule in local time.
     */
    @Test
    public void alertScheduleAddedFromTheSettingsIsKeptByTheCloudAndListed() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        String front = camera("Front door");
        MqttClient camera = ModeFragmentTest.gatewayPublishing(cloud);
        DeviceFragment devices = signedIn(OWNER, PASSWORD);
        CameraFunctionFragment settings = settingsOf(devices, "Front door");
        FragmentManager screens = devices.getParentFragmentManager();
        RecyclerView rows = settings.requireView().findViewById(R.id.list);
        int scheduleRow = DeviceUtils.DeviceInfo.SettingScheduleWarningCamera.getMode();
        waitFor(() -> row(rows, scheduleRow) >= 0 && cloud.roomKept(front) && settings.getProgressDialog() == null
                && shows(rows, row(rows, scheduleRow)));
        Touch.tap(Touch.row(rows, row(rows, scheduleRow)));
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof HistoryScheduleCameraFragment
                && screens.findFragmentById(R.id.content).getView() != null);
        View history = screens.findFragmentById(R.id.content).requireView();

        Touch.tap(history, R.id.history_schedule_camera_frag_tv_add);
        waitFor(() -> screens.findFragmentById(R.id.content) instanceof AddScheduleNotificationCameraFragment
                && screens.findFragmentById(R.id.content).getView() != null);
        View add = screens.findFragmentById(R.id.content).requireView();
        Touch.tap(add, R.id.txt_mon);
        Touch.tap(add, R.id.txt_fri);
        TimePicker start = add.findViewById(R.id.add_schedule_notification_frag_picker_time_start);
        start.setHour(22);
        start.setMinute(15);
        TimePicker end = add.findViewById(R.id.add_schedule_notification_frag_picker_time_end);
        end.setHour(6);
        end.setMinute(30);
        Touch.tap(add, R.id.add_schedule_notification_frag_tv_add);
        String success = settings.getString(R.string.camera_add_schedule_success);
        waitFor(() -> {
            mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
            return HomesDashboardTest.alert(success) != null;
        });
        Touch.tap(HomesDashboardTest.alert(success).findViewById(R.id.init_dialog_btnLeft));

        RecyclerView list = history.findViewById(R.id.history_schedule_camera_frag_rv);
        waitFor(() -> screens.findFragmentById(R.id.content).getView() == history && list.getAdapter().getItemCount() == 1);
        View schedule = Touch.row(list, 0);
        assertEquals("22:15", ((TextView) schedule.findViewById(R.id.history_schedule_notifi_camera_itm_tv_time_start)).getText().toString());
        assertEquals("06:30", ((TextView) schedule.findViewById(R.id.history_schedule_notifi_camera_itm_tv_time_end)).getText().toString());
        assertEquals("Repeat: Mon, Fri", ((TextView) schedule.findViewById(R.id.history_schedule_notifi_camera_itm_tv_daysweek)).getText().toString());
        JsonArray held = call(cloud, AppTokenManager.getInstance().getAccessToken(settings.requireContext()), "GET",
                "smh/device-services/v1/camera/" + front + "/schedules", null).getAsJsonArray();
        assertEquals(1, held.size());
        JsonObject config = held.get(0).getAsJsonObject().getAsJsonObject("config");
        assertEquals("15:15 23:30 MO,FR ON", config.get("timer_start").getAsString() + " " + config.get("timer_end").getAsString()
                + " " + config.get("days").getAsString() + " " + config.get("value").getAsString());
        camera.disconnect();
        camera.close();
    }

    /**
     * Playback as a member of the home while another phone holds the camera: its firmware keeps video in the cloud, so
     * after the warning the history opens on today's recordings in the cloud (not the SD card's); yesterday, chosen on
     * its calendar, lists its own.
     */
    @Test
    public void memberOpensTheHistoryOfACameraThatAnotherPhoneHoldsAndChoosesADay() throws Exception {
        String front = camera("Front door");
        cloud.setFirmware(front, "vsm-cam", "4.1.0");
        long today = Instant.now().getEpochSecond(), yesterday = today - 86400;
        cloud.addCameraEvent(front, today, "rec_" + today + "_1.mp4", "snap-1.jpg", "cloud");
        cloud.addCameraEvent(front, yesterday, "rec_" + yesterday + "_1.mp4", "snap-0.jpg", "cloud");
        cloud.addCameraEvent(front, today, "rec_" + today + "_2.mp4", "snap-2.jpg", "sdcard");
        memberWhileTheOwnersPhoneHolds(front);
        DeviceFragment devices = signedIn(MEMBER, PASSWORD);
        NewCameraFragment live = tap(devices, "Front door");

        Touch.tap(live.requireView(), R.id.btnHistory);
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("CAM") != null
                && live.getChildFragmentManager().findFragmentByTag("CAM").getView() != null);
        Touch.tap(live.getChildFragmentManager().findFragmentByTag("CAM").requireView(), R.id.yes_remove);

        FragmentManager screens = devices.getParentFragmentManager();
        waitFor(() -> screens.findFragmentByTag("CameraHistoryFragment") != null);
        assertFalse(live.isPeopleOwner());
        CameraHistoryFragment history = (CameraHistoryFragment) screens.findFragmentByTag("CameraHistoryFragment");
        RecyclerView rows = history.requireView().findViewById(R.id.historyRecyclerView);
        waitFor(() -> firstRowOf(rows, today));
        // Only the cloud's recording: the SD card's stays with the phone that holds the camera.
        assertEquals("1 videos", ((TextView) Touch.row(rows, 0).findViewById(R.id.eventCountTextView)).getText().toString());
        Touch.tap(history.requireView(), R.id.txt_edit);
        waitFor(() -> history.getNewFragment().getDialog() != null);
        AlertDialog calendar = (AlertDialog) history.getNewFragment().getDialog();
        tapDay(calendar.getWindow().getDecorView(), DateFormat.format("dd MMMM yyyy", yesterday * 1000).toString());
        Touch.tap(calendar.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> firstRowOf(rows, yesterday));
    }

    /**
     * Once the owner's stream shows, the resolution button opens its sheet, where HD chosen reaches
     * the camera (26) and, once taken, shows on the button.
     */
    @Test
    public void resolutionChosenInTheLiveViewShowsOnTheButton() throws Exception {
        String front = camera("Front door");
        cloud.setCameraConfiguration(front, "{\"bitrateConfig\":{\"resolution\":360}}");
        NewCameraFragment live = tap(signedIn(OWNER, PASSWORD), "Front door");
        waitFor(() -> live.videoRoomTest != null && live.videoRoomTest.myId != null && live.isPeopleOwner());
        firstFrame(live);
        hdChosen(live);
        assertEquals("[{\"event\":26,\"data\":{\"resolution\":720}}]", cloud.cameraCommands(front).toString());
    }

    /**
     * Playback as the owner: the history's recording on the SD card plays on the playback screen, which follows the
     * camera's reports on its telemetry topic: the file it starts is marked in the list; once playback stops, the
     * replay button shows.
     */
    @Test
    public void playbackFollowsTheCamerasReportsUntilItOffersReplay() throws Exception {
        String front = camera("Front door");
        long today = Instant.now().getEpochSecond();
        String file = "rec_" + today + "_1.mp4";
        cloud.addCameraEvent(front, today, file, "snap-1.jpg", "sdcard");
        NewCameraFragment live = tap(signedIn(OWNER, PASSWORD), "Front door");
        Touch.tap(live.requireView(), R.id.btnHistory);
        FragmentManager screens = live.getParentFragmentManager();
        waitFor(() -> screens.findFragmentByTag("CameraHistoryFragment") != null
                && screens.findFragmentByTag("CameraHistoryFragment").getView() != null);
        RecyclerView rows = screens.findFragmentByTag("CameraHistoryFragment").requireView().findViewById(R.id.historyRecyclerView);
        waitFor(() -> firstRowOf(rows, today));
        Touch.tap(Touch.row(rows, 0).findViewById(R.id.historyCardView));
        waitFor(() -> screens.findFragmentByTag("FragmentPlaybackCamera") != null
                && screens.findFragmentByTag("FragmentPlaybackCamera").getView() != null);
        View playback = screens.findFragmentByTag("FragmentPlaybackCamera").requireView();
        RecyclerView videos = playback.findViewById(R.id.videosRecyclerView);
        waitFor(() -> videos.getAdapter().getItemCount() > 0);
        Touch.tap(Touch.row(videos, 0).findViewById(R.id.playback_item));
        waitFor(() -> !cloud.cameraCommands(front).isEmpty());

        String telemetry = "HOMEHUB/DMP/HOMEHUB/SMH/" + front + "/telemetry";
        reported(telemetry, "{\"values\":{\"isPlayBack\":true,\"file_start\":\"" + file + "\"}}",
                () -> videos.findViewHolderForAdapterPosition(0) != null
                        && videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.statusPlayingImageView).isShown());
        reported(telemetry, "{\"values\":{\"isPlayBack\":false,\"file_stop\":\"" + file + "\"}}",
                () -> playback.findViewById(R.id.replayButton).isShown());
    }

    /** The camera's first frame (WebRTC media can't run on the JVM, so no renderer takes it), which shows the controls. */
    private static void firstFrame(NewCameraFragment live) {
        live.getRemoteProxyVideoSink().setTarget(null);
        live.getRemoteProxyVideoSink().onFrame(null);
    }

    /** Taps the resolution button and HD in its sheet, until the button shows HD. */
    private static void hdChosen(NewCameraFragment live) {
        TextView button = live.requireView().findViewById(R.id.btnResolution);
        Touch.tap(button);
        FragmentManager sheets = live.getChildFragmentManager();
        waitFor(() -> sheets.findFragmentByTag("OptionResolutionCameraBottomSheet") != null
                && sheets.findFragmentByTag("OptionResolutionCameraBottomSheet").getView() != null);
        Touch.tap(sheets.findFragmentByTag("OptionResolutionCameraBottomSheet").requireView(), R.id.option_resolution_camera_layout_tv_hd);
        waitFor(() -> button.getText().toString().equals(live.getString(R.string.camera_resolution_hd)));
    }

    /** Publishes the camera's report on the topic, the screens' MQTT commands run as they come, until shown holds. */
    private void reported(String topic, String report, BooleanSupplier shown) {
        waitFor(() -> {
            mqtt = MQTTServiceBrokerTest.commandsRun(mqtt);
            try {
                MQTTServiceBrokerTest.publish(topic, report);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return shown.getAsBoolean();
        });
    }

    /** Whether the history's first row shows the recordings of the day of that second. */
    private static boolean firstRowOf(RecyclerView rows, long second) {
        String day = DateFormat.format("_dd/MM/yy", second * 1000).toString();
        return rows.getAdapter().getItemCount() > 0 && ((TextView) Touch.row(rows, 0)
                .findViewById(R.id.timeSlotDetailTextView)).getText().toString().endsWith(day);
    }

    /** Taps the day of that name on a calendar, through the day's accessibility node (as a screen reader does). */
    private static void tapDay(View view, String day) {
        AccessibilityNodeProvider days = view.getAccessibilityNodeProvider();
        for (int id = 1; days != null && id <= days.createAccessibilityNodeInfo(View.NO_ID).getChildCount(); id++) {
            if (day.contentEquals(days.createAccessibilityNodeInfo(id).getContentDescription())) {
                days.performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapDay(((ViewGroup) view).getChildAt(i), day);
        }
    }

    /**
     * Sharing: a member asks for the camera that the owner's phone holds; the owner's phone, told on its
     * topic, answers no; the member's live view, told on its topic, closes. No screen asks or answers (their callers
     * went with the original live view), so the member's phone asks and the owner's phone answers here.
     */
    @Test
    public void memberAsksTheOwnersPhoneForTheCameraAndItsLiveViewFollowsTheAnswer() throws Exception {
        String front = camera("Front door");
        String owner = memberWhileTheOwnersPhoneHolds(front);
        // The member's phone has an id (Robolectric's has none; its settings are reset after each test).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "members-phone");
        List<String[]> sent = new ArrayList<>();
        cloud.gateway((topic, message) -> sent.add(new String[] {topic, message}));
        NewCameraFragment live = tap(signedIn(MEMBER, PASSWORD), "Front door");
        Activity screen = live.requireActivity();

        // No screen asks or answers (their callers are not in the first commit): the phones call the cloud's routes.
        ApiUtils.getCameraService().cameraRequestOwner(AppTokenManager.getInstance().getAccessToken(screen),
                new RegisterOwnerRequest(AppUtils.getAndroidId(screen), front)).execute();
        waitFor(() -> sent.size() == 1);
        assertEquals("VinIOT/VSMART/" + front + "/device/owners-phone", sent.get(0)[0]);
        ApiUtils.getCameraService().cameraResponseOwner(owner, new AcceptOwnerRequest("owners-phone", front, false)).execute();
        waitFor(() -> sent.size() == 2);
        reportUntil(screen, sent.get(1)[0], sent.get(1)[1], screen::isFinishing);
        assertEquals(screen.getString(R.string.remove_access_camera_live_stream), ShadowToast.getTextOfLatestToast());
    }

    /** The member, invited to the camera, while the owner's phone holds the camera's room; the owner's bearer. */
    private String memberWhileTheOwnersPhoneHolds(String camera) throws Exception {
        cloud.addUser(MEMBER, PASSWORD);
        String owner = "Bearer " + CallApiHelperTest.signIn(OWNER, PASSWORD).getAccessToken();
        ApiUtils.getInvitationService().sendInvitationPeople(owner, new InviteRequest(new ArrayList<>(),
                new ArrayList<>(List.of(camera)), new ArrayList<>(), home, MEMBER, OWNER, "MEMBER")).execute();
        String member = "Bearer " + CallApiHelperTest.signIn(MEMBER, PASSWORD).getAccessToken();
        ApiUtils.getInvitationService().acceptInvitationPeople(member, ApiUtils.getInvitationService()
                .getInvitationMessages(member, MEMBER).execute().body().getData().get(0).getInvitation().getId()).execute();
        ApiUtils.getCameraService().cameraRegisterOwner(owner, new RegisterOwnerRequest("owners-phone", camera)).execute();
        return owner;
    }

    private static int row(RecyclerView list, int id) {
        DeviceDetailAdapter adapter = (DeviceDetailAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getMDatas().get(i).idValue() == id) return i;
        }
        return -1;
    }

    /** A camera of the home, whose room the camera keeps on the gateway; its device token. */
    private String camera(String name) throws Exception {
        String bearer = "Bearer " + CallApiHelperTest.signIn(OWNER, PASSWORD).getAccessToken();
        String token = (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(name,
                null, ThingType.VsmCamera.getType(), null, "", null, "", home, name, null, null, null))
                .execute().body().getData()).get("deviceToken");
        CameraCloudTest.cameraKeepsItsRoom(token);
        return token;
    }

    /** The dashboard of the user signed in with the home chosen, at its devices page. */
    private DeviceFragment signedIn(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Oauth2LoginData login = CallApiHelperTest.signIn(user, password);
        AppTokenManager.getInstance().setAccessToken(app, login.getAccessToken());
        AppTokenManager.getInstance().setRefreshToken(app, login.getRefreshToken());
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setHomeToken(app, home);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        return devicesPage(dashboard.get());
    }

    /** Taps the device of that name in the list; the live view it opens. */
    /** The settings of the camera named so, opened from its live view. */
    private static CameraFunctionFragment settingsOf(DeviceFragment devices, String name) {
        NewCameraFragment live = tap(devices, name);
        waitFor(() -> live.videoRoomTest != null && live.videoRoomTest.myId != null);
        Touch.tap(live.requireView(), R.id.btnSetting);
        FragmentManager screens = devices.getParentFragmentManager();
        waitFor(() -> screens.findFragmentByTag("CameraFunctionFragment") != null
                && screens.findFragmentByTag("CameraFunctionFragment").getView() != null);
        return (CameraFunctionFragment) screens.findFragmentByTag("CameraFunctionFragment");
    }

    private static NewCameraFragment tap(DeviceFragment devices, String name) {
        RecyclerView list = devices.requireView().findViewById(R.id.list_devices);
        waitFor(() -> position(list, name) >= 0);
        // The list lets a device open once a second.
        SystemClock.sleep(1100);
        // The pagers slide to the devices page as the window draws its frames (Robolectric draws none).
        frameDrawn(list);
        Touch.tap(Touch.row(list, position(list, name)));
        FragmentManager screens = devices.getParentFragmentManager();
        waitFor(() -> screens.findFragmentByTag("NewCameraFragment") != null
                && screens.findFragmentByTag("NewCameraFragment").getView() != null);
        NewCameraFragment live = (NewCameraFragment) screens.findFragmentByTag("NewCameraFragment");
        assertSame(live, screens.findFragmentById(R.id.content));
        return live;
    }

    /** Whether the list's row at the position shows yet (its words come after the settings load). */
    public static boolean shows(RecyclerView list, int position) {
        try {
            Touch.row(list, position);
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /** Draws the window once, as a phone draws a frame: a pager's smooth scroll moves on only then. */
    private static void frameDrawn(View view) {
        View window = view.getRootView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static int position(RecyclerView list, String name) {
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getDeviceName())) return i;
        }
        return -1;
    }

    /**
     * The cross-line screen of a camera, with the microphone allowed: it joins the camera's room on the gateway, whose
     * answer ends its spinner. No row of the camera's settings leads to it, so it opens as its settings screen opens it.
     */
    @Test
    public void crossLineScreenJoinsTheCameraRoom() throws Exception {
        camera("Front door");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NewCameraFragment live = tap(signedIn(OWNER, PASSWORD), "Front door");
        CameraConfigCrossLineFragment crossLine = CameraConfigCrossLineFragment.Companion.newInstance(live.mDevice);
        FragmentUtils.INSTANCE.addFragment(live.getParentFragmentManager(), crossLine, R.id.content, true);
        waitFor(() -> crossLine.getView() != null
                && crossLine.requireView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /**
     * The video encoding screen, whose save the camera does not take (the cloud answers success false): the screen
     * stays. No row of the camera's settings leads to it, so it opens as its settings screen opens it.
     */
    @Test
    public void videoEncodingTheCameraRefusesKeepsItsScreen() throws Exception {
        String front = camera("Front door");
        NewCameraFragment live = tap(signedIn(OWNER, PASSWORD), "Front door");
        cloud.refuseCameraEvent(front, CameraConfigConst.SET_VIDEO_ENCODE);
        CameraConfigVideoEncodeFragment encode = CameraConfigVideoEncodeFragment.Companion.newInstance(live.mDevice);
        FragmentUtils.INSTANCE.addFragment(live.getParentFragmentManager(), encode, R.id.content, true);
        waitFor(() -> encode.getView() != null);
        Touch.tap(encode.requireView(), R.id.btnSave);
        waitFor(() -> encode.getProgressDialog() == null && cloud.cameraCommands(front).stream()
                .anyMatch(c -> c.get("event").getAsInt() == CameraConfigConst.SET_VIDEO_ENCODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(encode, live.getParentFragmentManager().findFragmentById(R.id.content));
    }
}
