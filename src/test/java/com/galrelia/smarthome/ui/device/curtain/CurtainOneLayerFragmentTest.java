package com.galrelia.smarthome.ui.device.curtain;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.Host;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.io.File;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The curtain and the command path of the device screens: the curtain screen, opened as the device list
 * opens it, checks the local gateway named by the openhab_ip setting when it starts. While the gateway
 * answers, its open button goes to the gateway as a command on the curtain's item; once the gateway is
 * gone, the screen opened again sends close to the cloud under the curtain's token.
 */
@RunWith(RobolectricTestRunner.class)
public class CurtainOneLayerFragmentTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    private final CloudServer cloud;
    private GatewayServer gateway;
    private ActivityController<Host> host;
    private Host activity;
    private String bearer;
    private String home;

    public CurtainOneLayerFragmentTest() throws Exception {
        cloud = CloudServer.start(0);
    }

    @Before
    public void setUp() throws Exception {
        home = ownerWithHome(cloud, USER, PASSWORD).getToken();
        host = Robolectric.buildActivity(Host.class).setup();
        activity = host.get();
        AppTokenManager.getInstance().setAccessToken(activity, ApiUtils.getUserServiceOauth2().signInOauth2(
                new Oauth2LoginRequest(USER, PASSWORD, null, "password", "", "", "ANDROID", "en")).execute().body().getAccessToken());
        AppTokenManager.getInstance().setHomeToken(activity, home);
        bearer = AppTokenManager.getInstance().getAccessToken(activity);
        gateway = startGateway(activity);
    }

    @After
    public void tearDown() {
        host.destroy();
        gateway.stop();
        cloud.stop();
        // PreferencesUtiles keeps the first SharedPreferences it is given for the whole run.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /**
     * A gateway stand-in with a certificate from the app's OpenHAB CA, named by the openhab_ip setting, for
     * a home whose gateway is known; the phone is on Wi-Fi, as the app asks no gateway over mobile data.
     */
    public static GatewayServer startGateway(Context context) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "../src/test/gateway/certificate.sh", "target/gateway")
                .inheritIO().start().waitFor());
        GatewayServer gateway = GatewayServer.start(0, new File("target/gateway/gateway.p12"), "changeit".toCharArray());
        PreferencesUtiles.setSpString(context, "openhab_ip", gateway.address());
        AppTokenManager.getInstance().setGatewayPw(context, "gw-1");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The reachability found is kept for the whole process; this run starts from none.
        OpenhabConnectService.getInstance().setOpenHabAvailable(false);
        return gateway;
    }

    /** A device of the home created in the cloud and read back the way the app loads a device. */
    public static DeviceEntity device(String bearer, String home, String type, String name, Map<String, String> config)
            throws Exception {
        BaseResponse<Object> created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type, config,
                type, null, "", null, "", home, name, null, null, null)).execute().body();
        String token = (String) ((Map<?, ?>) created.getData()).get("deviceToken");
        DeviceEntity device = ApiUtils.getDeviceService().getDetailDevice(bearer, token).execute().body().getData();
        device.setHomeToken(home);
        return device;
    }

    @Test
    public void commandGoesToTheGatewayWhileItAnswersAndToTheCloudOnceItIsGone() throws Exception {
        DeviceEntity curtain = device(bearer, home, ThingType.Curtain1New.getType(), "Living curtain", new HashMap<>());
        // The channel links, which the cloud stand-in does not keep, as the device list brings them.
        Map<String, List<String>> links = new HashMap<>();
        links.put("command1", Collections.singletonList("curtain_1_command"));
        links.put("switch1", Collections.singletonList("curtain_1_switch"));
        curtain.setItemChannelLinkHashMap(new HashMap<>(links));

        open(curtain);
        waitFor(() -> OpenhabConnectService.getInstance().isConnectOpen());
        Touch.tap(activity.findViewById(R.id.btn_open_curtain));
        waitFor(() -> "100".equals(gateway.item("curtain_1_command")));
        assertFalse(cloudDevice(cloud, bearer, curtain.getDeviceToken()).getAsJsonObject("values").has("value"));

        gateway.stop();
        activity.getSupportFragmentManager().popBackStackImmediate();
        open(curtain);
        waitFor(() -> !OpenhabConnectService.getInstance().isConnectOpen());
        Touch.tap(activity.findViewById(R.id.btn_close_curtain));
        waitFor(() -> {
            try {
                return cloudDevice(cloud, bearer, curtain.getDeviceToken()).getAsJsonObject("values").has("value");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("0", cloudDevice(cloud, bearer, curtain.getDeviceToken()).getAsJsonObject("values").get("value").getAsString());
        assertEquals("curtain_1_command", cloudDevice(cloud, bearer, curtain.getDeviceToken()).getAsJsonObject("values")
                .get("item_name").getAsString());
    }

    private void open(DeviceEntity curtain) {
        DeviceUtils.INSTANCE.onItemDeviceClick(curtain, Collections.singletonList(curtain), activity,
                activity.getSupportFragmentManager());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CurtainOneLayerFragment);
    }
}
