package com.galrelia.smarthome.ui.mode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start of the scene and automation tests: the owner signed in to the cloud stand-in, with a
 * home that has a gateway, and an activity to show the screens in. Waits on: the screens cast their
 * host to BaseActivity, so the activity must be one (a FragmentActivity fails with ClassCastException).
 */
public abstract class CloudHomeTest {
    protected CloudServer cloud;
    protected FragmentActivity activity;
    protected String bearer;
    protected String home;

    @Before
    public void signIn() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser("owner@example.com", "secret-1");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppTokenManager tokens = AppTokenManager.getInstance();
        tokens.setAccessToken(activity, ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(
                "owner@example.com", "secret-1", null, "password", "", "", "ANDROID", "en")).execute().body().getAccessToken());
        bearer = tokens.getAccessToken(activity);
        home = call("POST", "smh/area-services/v1/areas", "{\"name\":\"Sea house\"}").getAsJsonObject().get("token").getAsString();
        tokens.setHomeToken(activity, home);
        tokens.setGatewayPw(activity, "gw-1");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** A cloud call as the owner; returns the answer's data. */
    protected JsonElement call(String method, String path, String json) throws Exception {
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

    /** A tap, a second after the last one, as the screens ignore taps within a second. */
    protected static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
