/*
 * In setUp, each test signs an owner in at a cloud server started for it and creates a home. The
 * devices are then created through the device API with a type, a configuration and channel links,
 * and each is read back. The test calls DeviceCommandService.sendCommand with a null second
 * argument. It then polls the server's copy of the device until its values hold a "value" field,
 * idling the main looper between reads so the app's queued work runs. The assertions check only
 * what the server recorded. cloudDevice is public and static so other tests can read a device the
 * same way.
 */
package com.galrelia.smarthome.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.mqtt.MapStateService;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Waits on the build: DeviceCommandService and the command services (DeviceEntity, DeviceUtils,
 * ApiUtils) must compile first; then move this file to src/test/java.
 *
 * Operate an IR remote: with no local gateway set, a TV's power key goes to the cloud as a
 * command on the TV's token, through the IR controller's channel, with the code set the TV was
 * learned under.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandServiceTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    private CloudServer cloud;
    private FragmentActivity activity;
    private String bearer;
    private String home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser(USER, PASSWORD);
        // Set before any ApiUtils call, so sign-in and every later request go to this server.
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String access = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, PASSWORD, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        AppTokenManager.getInstance().setAccessToken(activity, access);
        // The bearer is read back from the token manager and used for all direct API calls in
        // create and cloudDevice.
        bearer = AppTokenManager.getInstance().getAccessToken(activity);
        AreaEntity area = new AreaEntity();
        area.setName("Sea house");
        // The home token is taken from createArea's own response data.
        home = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        AppTokenManager.getInstance().setHomeToken(activity, home);
    }

    @After
    public void tearDown() {
        cloud.stop();
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void tvPowerGoesToTheCloudThroughTheIrController() throws Exception {
        Map<String, String> controllerConfig = new HashMap<>();
        controllerConfig.put("uid", "ir-hub-1");
        Map<String, List<String>> controllerLinks = new HashMap<>();
        // The controller's ircommand channel links to this item, and the TV's command is expected
        // to be recorded under this item name.
        controllerLinks.put("ircommand", Collections.singletonList("ir:hub:1:ircommand"));
        DeviceEntity controller = create("irhub", controllerConfig, controllerLinks);

        Map<String, String> tvConfig = new HashMap<>();
        tvConfig.put("uid", "ir-tv-1");
        // The bridge_id equals the controller's uid, which is the value tying the TV to the
        // controller.
        tvConfig.put("bridge_id", "ir-hub-1");
        tvConfig.put("ir_type", "TV");
        // The code set the TV was learned under; it must reappear as codeSetName in the command
        // payload.
        tvConfig.put("ir_codeset", "TV_1023");
        tvConfig.put("brandCode", "SONY");
        DeviceEntity tv = create("irdevice", tvConfig, null);

        // True asks for power on. The list holds both devices, so the controller is among the
        // devices the service is given.
        new DeviceCommandService(activity, null).sendCommand(tv, true, Arrays.asList(tv, controller));

        JsonObject values = new JsonObject();
        // A 10-second deadline: each pass idles the looper, sleeps 50 ms and rereads the device,
        // because the command reaches the server asynchronously. On timeout, the assertion below
        // fails with its message.
        long end = System.currentTimeMillis() + 10000;
        while (!values.has("value") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            values = cloudDevice(tv.getDeviceToken()).getAsJsonObject("values");
        }
        assertTrue("the cloud got no command for the TV", values.has("value"));
        assertEquals("ir:hub:1:ircommand", values.get("item_name").getAsString());
        assertEquals(tv.getDeviceToken(), values.get("deviceToken").getAsString());
        // The command value is a JSON string; the tests check it for substrings instead of parsing
        // it.
        String ir = values.get("value").getAsString();
        assertTrue(ir, ir.contains("\"functionName\":\"POWER\""));
        assertTrue(ir, ir.contains("\"codeSetName\":\"TV_1023\""));
        assertTrue(ir, ir.contains("\"deviceThingUid\":\"ir-tv-1\""));
        // After the command, the server's copy of the TV reports the status ONLINE.
        assertEquals("ONLINE", cloudDevice(tv.getDeviceToken()).get("status").getAsString());
    }

    @Test
    public void purifierLastSeenOffIsSentOffWhenTurnedOff() throws Exception {
        Map<String, List<String>> links = new HashMap<>();
        links.put("config", Collections.singletonList("purifier:1:config"));
        // The purifier has an empty configuration and only a config channel link.
        DeviceEntity purifier = create(ThingType.AirPurifier_BA400.getType(), new HashMap<>(), links);
        // initMapState runs before putData. The stored state, with pwr 0, mode 2 and spd 4, is
        // what the service finds for the device.
        MapStateService.getInstance().initMapState(activity);
        MapStateService.getInstance().putData(purifier.getDeviceToken(), "{\"pwr\":0,\"mode\":2,\"spd\":4}");
        try {
            // False asks for power off.
            new DeviceCommandService(activity, null).sendCommand(purifier, false, Collections.singletonList(purifier));

            JsonObject values = new JsonObject();
            long end = System.currentTimeMillis() + 10000;
            while (!values.has("value") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                values = cloudDevice(purifier.getDeviceToken()).getAsJsonObject("values");
            }
            assertTrue("the cloud got no command for the purifier", values.has("value"));
            // The value is parsed as JSON: pwr must be 0 and spd must still be 4, the speed taken
            // from the stored state.
            JsonObject config = JsonParser.parseString(values.get("value").getAsString()).getAsJsonObject();
            assertEquals(0, config.get("pwr").getAsInt());
            assertEquals(4, config.get("spd").getAsInt());
        } finally {
            // In a finally block, so the map state is cleared even when an assertion fails.
            MapStateService.getInstance().clearMap();
        }
    }

    /**
     * Creates the device in the cloud and reads it back the way the app loads a device; the channel
     * links, which the stand-in does not keep, are set as the device list would bring them.
     */
    private DeviceEntity create(String type, Map<String, String> config, Map<String, List<String>> links) throws Exception {
        // The type is passed in several fields, and the home token places the device in this home.
        BaseResponse<Object> created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type, config,
                type, null, "", links, "", home, type, null, null, null)).execute().body();
        // The response data arrives as a generic map, so the new device's token is read by its
        // key.
        String token = (String) ((Map<?, ?>) created.getData()).get("deviceToken");
        DeviceEntity device = ApiUtils.getDeviceService().getDetailDevice(bearer, token).execute().body().getData();
        // The home token is set on the entity from the test's own home value.
        device.setHomeToken(home);
        // Copies the links into a new HashMap, as the device list would carry them, because the
        // server does not keep them.
        if (links != null) device.setItemChannelLinkHashMap(new HashMap<>(links));
        return device;
    }

    /** The device as the cloud stand-in keeps it, values included. */
    private JsonObject cloudDevice(String token) throws Exception {
        return cloudDevice(cloud, bearer, token);
    }

    /** The device as the given cloud stand-in keeps it, read with the given bearer token. */
    public static JsonObject cloudDevice(CloudServer cloud, String bearer, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(cloud.baseUrl()
                + "smh/device-services/v1/assignments/" + token).openConnection();
        // The Authorization header carries the bearer exactly as given.
        http.setRequestProperty("Authorization", bearer);
        // Try-with-resources closes the reader. The method returns only the response's "data"
        // object.
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }
}
