package com.galrelia.smarthome.ui.mode;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceFragmentTest;
import com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.CallApiHelperTest;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the scene and automation tests: the owner signed in to the cloud stand-in, with a
 * home whose gateway is gw-1; the dashboard, the activity the app shows these screens in, starts on it.
 */
public abstract class CloudHomeTest {
    protected CloudServer cloud;
    protected DashboardActivity activity;
    protected String bearer;
    protected String home;
    private ActivityController<DashboardActivity> dashboard;
    private Executor callbacks;

    @Before
    public void signIn() throws Exception {
        callbacks = Wait.callbacksOnMainThread();
        cloud = CloudServer.start(0);
        home = CallApiHelperTest.ownerWithHome(cloud, "owner@example.com", "secret-1").getToken();
        Context app = RuntimeEnvironment.getApplication();
        AppTokenManager tokens = AppTokenManager.getInstance();
        tokens.setAccessToken(app, ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(
                "owner@example.com", "secret-1", null, "password", "", "", "ANDROID", "en")).execute().body().getAccessToken());
        tokens.setAccountLoginComplete(app);
        tokens.setIdToken(app, "e30.eyJmYW1pbHlfbmFtZSI6IkFubiJ9.c2ln");
        bearer = tokens.getAccessToken(app);
        call("PUT", "smh/area-services/v1/areas/" + home, "{\"gatewayId\":\"gw-1\"}");
        tokens.setHomeToken(app, home);
        tokens.setGatewayPw(app, "gw-1");
    }

    /** Starts the dashboard on the home, once the test has put its devices and scenes at the cloud. */
    protected void showDashboard() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        activity = dashboard.get();
    }

    /** The dashboard's Smart tab, shown by a tap on its bottom bar's item. */
    protected SmartFragment smartTab() {
        ContentFragment[] tabs = new ContentFragment[1];
        CallApiHelperTest.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContentFragment && f.getView() != null) tabs[0] = (ContentFragment) f;
            }
            return tabs[0] != null;
        });
        tap(activity.findViewById(R.id.tab_main_scene_auto));
        CallApiHelperTest.waitFor(() -> DeviceFragmentTest.child(tabs[0], SmartFragment.class) != null
                && DeviceFragmentTest.child(tabs[0], SmartFragment.class).getView() != null);
        return DeviceFragmentTest.child(tabs[0], SmartFragment.class);
    }

    /** The Smart tab's Automation page, by a tap on its tab; the pager slides to it on drawn frames (its computeScroll), which this window doesn't draw. */
    protected static void automationPage(SmartFragment smart) {
        tap(((RadioGroup) smart.requireView().findViewById(R.id.tab_mode)).getChildAt(1));
        ViewPager pager = smart.requireView().findViewById(R.id.home_viewpager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
    }

    @After
    public void stopCloud() throws Exception {
        if (dashboard != null) dashboard.pause().stop().destroy();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
        cloud.stop();
        Wait.callbacksOn(callbacks);
    }

    /** A cloud call as the owner; returns the answer's data. */
    protected JsonElement call(String method, String path, String json) throws Exception {
        return call(cloud, bearer, method, path, json);
    }

    /** A cloud call under that authorization; returns the answer's data. */
    public static JsonElement call(CloudServer cloud, String bearer, String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(cloud.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", bearer);
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().get("data");
        }
    }

    /** A device of the home, made at the stand-in; returns its token. */
    protected String device(String type, String name) throws Exception {
        return call("POST", "smh/device-services/v1/devices", "{\"homeToken\":\"" + home + "\",\"deviceTypeToken\":\""
                + type + "\",\"thingLabel\":\"" + name + "\"}").getAsJsonObject().get("deviceToken").getAsString();
    }

    /** A tap, a second after the last one, as the screens ignore taps within a second. */
    public static void tap(View view) {
        Touch.tap(view);
    }

    /** The screen of that class once it is shown, in the activity or in a screen of it. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> screen) {
        waitFor(() -> SubmitOtpFragmentTest.shown(activity.getSupportFragmentManager(), screen) != null);
        return SubmitOtpFragmentTest.shown(activity.getSupportFragmentManager(), screen);
    }

    /** The first row of a list, once it is there, as the list lays it out on the screen. */
    public static View row(RecyclerView rows) {
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return Touch.row(rows, 0);
    }
}
