package com.galrelia.smarthome.ui.device.camera.janus.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 36, watching a camera live: VideoRoomTest opens a session on Debian's janus (started here by
 * src/test/janus/gateway.sh on 127.0.0.1:18188), attaches the VideoRoom plugin and joins the
 * camera's room as a publisher; the room's "joined" answer reaches the screen's callback. The offer
 * that follows stops where WebRTC's native library would load.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomJanusTest {
    private static Process gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new ProcessBuilder("bash", "../src/test/janus/gateway.sh", "target/janus")
                .redirectErrorStream(true).redirectOutput(new File("target/janus.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 18188)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !gateway.isAlive()) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.destroy();
        gateway.waitFor();
    }

    @Test
    public void opensSessionAttachesAndJoinsTheCameraRoom() throws Exception {
        BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            @Override
            public void attachPluginSuccess() {
            }

            @Override
            public void onMessage(JSONObject message) {
                messages.add(message);
            }
        };
        VideoRoomTest room = new VideoRoomTest("ws://127.0.0.1:18188", null, "camera1", null, null,
                "user", null, null, callback);
        room.initializeMediaContext(null, RuntimeEnvironment.getApplication(), 1920, 1080, 30);
        room.Start();

        JSONObject joined = messages.poll(15, TimeUnit.SECONDS);
        assertNotNull("no answer from the room", joined);
        assertEquals("joined", joined.getString("videoroom"));
        assertEquals("camera1", joined.getString("room"));
        assertTrue(joined.has("id"));
        room.Destroy();
    }
}
