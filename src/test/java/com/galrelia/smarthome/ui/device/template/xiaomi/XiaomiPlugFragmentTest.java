package com.galrelia.smarthome.ui.device.template.xiaomi;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import android.os.Bundle;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseActivity;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 23, turn a plug on: the plug opened from the device list as the rooms screen opens it, its
 * on/off button sends ON on the plug's switch item to the cloud, under the plug's token, when no
 * local gateway is set.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPlugFragmentTest {
    private final CloudServer cloud;
    private ActivityController<Host> host;

    public XiaomiPlugFragmentTest() throws Exception {
        cloud = CloudServer.start(0);
        Wait.serialTasksDropped();
    }

    @After
    public void tearDown() {
        host.destroy();
        cloud.stop();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void onOffButtonSendsOnToTheCloudUnderThePlugsToken() throws Exception {
        cloud.addUser("owner@example.com", "secret-1");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        host = Robolectric.buildActivity(Host.class).setup();
        Host activity = host.get();
        String access = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest("owner@example.com", "secret-1",
                null, "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        AppTokenManager.getInstance().setAccessToken(activity, access);
        String bearer = AppTokenManager.getInstance().getAccessToken(activity);
        AreaEntity area = new AreaEntity();
        area.setName("Sea house");
        String home = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        AppTokenManager.getInstance().setHomeToken(activity, home);

        String type = ThingType.XiaomiPlug.getType();
        Map<String, List<String>> links = new HashMap<>();
        links.put("switch", Collections.singletonList("xiaomi:plug:1:switch"));
        BaseResponse<Object> created = ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type,
                new HashMap<>(), type, null, "", links, "", home, "Desk plug", null, null, null)).execute().body();
        String token = (String) ((Map<?, ?>) created.getData()).get("deviceToken");
        DeviceEntity plug = ApiUtils.getDeviceService().getDetailDevice(bearer, token).execute().body().getData();
        plug.setHomeToken(home);
        plug.setItemChannelLinkHashMap(new HashMap<>(links));

        DeviceUtils.INSTANCE.onItemDeviceClick(plug, Collections.singletonList(plug), activity,
                activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof XiaomiPlugFragment);
        activity.findViewById(R.id.btn_onoff).performClick();

        JsonObject values = new JsonObject();
        long end = System.currentTimeMillis() + 10000;
        while (!values.has("value") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            values = cloudDevice(cloud, bearer, token).getAsJsonObject("values");
        }
        assertEquals("ON", values.get("value").getAsString());
        assertEquals("xiaomi:plug:1:switch", values.get("item_name").getAsString());
    }

    /** The screen's host as the dashboard is to it: a BaseActivity with the content frame. */
    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
        }

        @Override
        public DeviceEntity getDevice() {
            return null;
        }
    }
}
