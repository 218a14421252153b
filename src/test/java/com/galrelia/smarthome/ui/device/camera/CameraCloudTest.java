package com.galrelia.smarthome.ui.device.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.ui.device.camera.storage.videos.VideoListFragment;
import com.galrelia.smarthome.ui.notification.NotificationActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Playback on the camera's screens against the cloud stand-in's camera API: the history lists the recordings the
 * camera uploaded today, and the one chosen on the playback screen is asked of the camera. The class also starts
 * Debian's janus (src/test/janus/gateway.sh, 127.0.0.1:18188; the app reaches it through the smarthome.janus.uri
 * setting) for CameraFromDeviceListTest, and plays a camera's side there.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCloudTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    /**
     * Static, so one gateway process serves every test in the class; it is started in startGateway
     * and stopped in stopGateway.
     */
    private static Process gateway;
    private CloudServer cloud;
    private ActivityController<NotificationActivity> host;
    private FragmentActivity activity;
    private DeviceEntity camera;

    @BeforeClass
    public static void startGateway() throws Exception {
        // The script path is relative to the working directory. Standard error is merged into
        // standard output, and both go to target/janus.log.
        gateway = new ProcessBuilder("bash", "../src/test/janus/gateway.sh", "target/janus")
                .redirectErrorStream(true).redirectOutput(new File("target/janus.log")).start();
        // Tries a TCP connect to port 18188 every 200 ms; the try-with-resources closes the probe
        // socket at once. The method returns on the first success. It rethrows the last connection
        // error once 20 s have passed or the process has exited.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(200)) {
            try (Socket ignored = new Socket("127.0.0.1", 18188)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !gateway.isAlive()) throw e;
            }
        }
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // waitFor after destroy blocks until the process has actually exited.
        gateway.destroy();
        gateway.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(USER, PASSWORD);
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        // Password-grant sign-in. The resulting token is stored in AppTokenManager, and the value
        // passed to the area and device calls is read back from it rather than taken from access
        // directly.
        String access = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, PASSWORD, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        AppTokenManager.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), access);
        String bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        AreaEntity home = new AreaEntity();
        home.setName("Sea house");
        String homeToken = ApiUtils.getAreaService().createArea(bearer, home).execute().body().getData().getToken();
        // The response data is untyped, so it is cast to a Map and only its deviceToken is kept.
        // The local entity gets just a name and that token.
        Object created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("Camera", null,
                "VsmCamera", null, "cam-1", null, "", homeToken, "Camera", null, null, null)).execute().body().getData();
        camera = new DeviceEntity();
        camera.setDeviceName("Camera");
        camera.setDeviceToken((String) ((Map<?, ?>) created).get("deviceToken"));
        host = Robolectric.buildActivity(NotificationActivity.class).setup();
        activity = host.get();
    }

    @After
    public void tearDown() {
        // Prefs are cleared so that the stored token does not carry over into the next test.
        host.destroy();
        cloud.stop();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void historyListsTheRecordingsOfTodayAndPlaysTheChosenOne() {
        long now = Instant.now().getEpochSecond();
        // 2 × 86400 = 172800 s earlier, so this recording falls two days before today's and must
        // not be listed.
        long twoDaysAgo = now - 2 * 86400;
        cloud.addCameraEvent(camera.getDeviceToken(), now, "rec_" + now + "_1.mp4", "snap-1.jpg", "sdcard");
        cloud.addCameraEvent(camera.getDeviceToken(), twoDaysAgo, "rec_" + twoDaysAgo + "_1.mp4", "snap-0.jpg", "sdcard");
        CameraHistoryFragment history = show(CameraHistoryFragment.Companion.newInstance(camera));
        RecyclerView list = history.requireView().findViewById(R.id.historyRecyclerView);

        waitFor(() -> list.getAdapter().getItemCount() > 0);

        // Of the two seeded recordings, only the one stamped now is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("rec_" + now + "_1.mp4", history.getViewModel().getDeviceEventList().get(0).getFileList().get(0).getName());

        // The period's playback screen lists its recordings; the one tapped is asked of the camera (7).
        Touch.tap(Touch.row(list, 0).findViewById(R.id.historyCardView));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FragmentPlaybackCamera") != null);
        RecyclerView videos = activity.getSupportFragmentManager().findFragmentByTag("FragmentPlaybackCamera")
                .requireView().findViewById(R.id.videosRecyclerView);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);
        Touch.tap(Touch.row(videos, 0).findViewById(R.id.playback_item));
        // Waits until the cloud has recorded a command for this device token. The first command
        // must be event 7, and its data.video_file_name array must hold today's file first.
        waitFor(() -> !cloud.cameraCommands(camera.getDeviceToken()).isEmpty());
        JsonObject play = cloud.cameraCommands(camera.getDeviceToken()).get(0);
        assertEquals(7, play.get("event").getAsInt());
        assertEquals("rec_" + now + "_1.mp4", play.getAsJsonObject("data").getAsJsonArray("video_file_name").get(0).getAsString());
    }

    /** The camera's side: its room on the gateway, named by its device token, as it publishes there. */
    static void cameraKeepsItsRoom(String room) throws Exception {
        // Holds complete JSON answers in arrival order; janus reads them one at a time.
        BlockingQueue<JsonObject> answers = new LinkedBlockingQueue<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("janus-protocol")
                .buildAsync(URI.create("ws://127.0.0.1:18188"), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        text.append(data);
                        // A message can arrive in several parts. Parts are appended until last is
                        // true, and then the buffer is parsed and reset.
                        if (last) {
                            answers.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                            text.setLength(0);
                        }
                        // The listener must ask for each further message; without request(1),
                        // onText would not be called again.
                        ws.request(1);
                        return null;
                    }
                }).join();
        // Three steps in order: create a session (data.id), attach the videoroom plugin to that
        // session (data.id gives the handle), then ask the plugin to create the room.
        long session = janus(socket, answers, "{\"janus\":\"create\"}").getAsJsonObject("data").get("id").getAsLong();
        long handle = janus(socket, answers, "{\"janus\":\"attach\",\"plugin\":\"janus.plugin.videoroom\",\"session_id\":"
                + session + "}").getAsJsonObject("data").get("id").getAsLong();
        JsonObject created = janus(socket, answers, "{\"janus\":\"message\",\"session_id\":" + session + ",\"handle_id\":"
                + handle + ",\"body\":{\"request\":\"create\",\"room\":\"" + room + "\"}}");
        assertEquals("created", created.getAsJsonObject("plugindata").getAsJsonObject("data").get("videoroom").getAsString());
    }

    private static JsonObject janus(WebSocket socket, BlockingQueue<JsonObject> answers, String request) throws Exception {
        // Adds a transaction field by replacing the first brace; for example, {"janus":"create"}
        // becomes {"transaction":"t","janus":"create"}. Every request uses the same "t", so
        // answers are matched by order only. If none arrives within 10 s, poll returns null and
        // the next line throws.
        socket.sendText(request.replaceFirst("\\{", "{\"transaction\":\"t\","), true).join();
        JsonObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals("success", answer.get("janus").getAsString());
        return answer;
    }

    private <T extends Fragment> T show(T fragment) {
        // commitNow runs the transaction synchronously, so the fragment's view exists by the time
        // it is returned.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        return fragment;
    }

    /** Runs the main looper, where the answers arrive, until condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Checks the deadline before each pass and fails with "timed out" once 10 s are up. Each
        // pass advances the looper by 20 ms and yields so that network threads can deliver.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.yield();
        }
    }

    /**
     * The video list of the camera's storage outlasts the recreation of its activity (as after a change of the phone's
     * language or theme). No screen opens it, so it is shown directly.
     */
    @Test
    public void videoListOutlastsTheRecreationOfItsActivity() {
        show(VideoListFragment.newInstance());
        // After recreate, the FragmentManager restores the fragment into the same container, and
        // it is looked up there again rather than reusing the old instance.
        host.recreate();
        Fragment list = host.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(list instanceof VideoListFragment);
        waitFor(() -> list.getView() != null);
        assertEquals(list.getString(R.string.camera_video_list),
                ((TextView) list.requireView().findViewById(R.id.title_bar)).getText().toString());
    }
}
