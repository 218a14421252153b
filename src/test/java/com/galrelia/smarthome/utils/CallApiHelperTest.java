/*
 * Runs ApiCallListener's token handling end to end against the CloudServer that setUp starts,
 * where a real sign-in supplies the tokens. Each test stores a false access token next to a valid
 * or a refused refresh token and then lists the homes. A 401 leads either to a refresh, after
 * which refreshTokenCompleted repeats the request, or to a dialog whose left button opens
 * LoginActivity with the tokens gone. ownerWithHome, signIn and waitFor are public static, so
 * other tests can call them.
 */
package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.auth0.android.jwt.JWT;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.setting.Wait;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rule every cloud call rests on, through ApiCallListener and CallApiHelper against the cloud
 * stand-in: a 401 refreshes the token and the call is made again; a refresh the cloud refuses ends
 * the session (the logout asks Firebase for the push token first; it fails, and the logout goes on
 * without one).
 */
@RunWith(RobolectricTestRunner.class)
public class CallApiHelperTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    private CloudServer cloud;
    private Activity activity;
    private Oauth2LoginData login;
    /**
     * Home names added by listHomes' success callback, one entry per home for each call that
     * succeeded; the tests count the entries to see how many calls got through.
     */
    private final List<String> homes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        ownerWithHome(cloud, USER, PASSWORD);
        // ApiCallListener shows its dialog and starts LoginActivity from this activity, which the
        // assertions inspect through shadowOf.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A real login gives a refresh token the server accepts, which the refresh tests store
        // next to the "expired" access token.
        login = signIn(USER, PASSWORD);
    }

    /** Points the app at the cloud stand-in, where the user owns one home, "Sea house". */
    public static AreaEntity ownerWithHome(CloudServer cloud, String user, String password) throws Exception {
        Wait.callbacksOnMainThread();
        Wait.serialTasksDropped();
        Wait.mainThreadEventsResumed();
        cloud.addUser(user, password);
        // Points ApiUtils at this server through the property it names, before any of its services
        // are used below.
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        AreaEntity home = new AreaEntity();
        home.setName("Sea house");
        // execute runs the call at once on this thread, as Retrofit does, and getData is the home
        // the server created.
        return ApiUtils.getAreaService().createArea("Bearer " + signIn(user, password).getAccessToken(), home)
                .execute().body().getData();
    }

    public static Oauth2LoginData signIn(String user, String password) throws Exception {
        // A password-grant login; its body carries both the access token and the refresh token
        // that the tests use.
        return ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(user, password, null,
                "password", "", "", "ANDROID", "en")).execute().body();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Clears the shared preferences so that tokens stored by one test do not reach the next
        // one.
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallMadeAgain() {
        AppTokenManager.getInstance().setAccessToken(activity, "expired");
        AppTokenManager.getInstance().setRefreshToken(activity, login.getRefreshToken());

        listHomes();
        // The first answer is a 401, so homes fills only after the refresh and the repeated call
        // that refreshTokenCompleted makes.
        waitFor(() -> !homes.isEmpty());

        assertEquals("Sea house", homes.get(0));
        String access = AppTokenManager.getInstance().getAccessTokenOnly(activity);
        // The stored access token is now a real JWT whose subject is the user, and the refresh
        // token has been replaced, so the refresh stored both new tokens.
        assertEquals(USER, new JWT(access).getSubject());
        assertNotEquals(login.getRefreshToken(), AppTokenManager.getInstance().getRefreshToken(activity));
    }

    @Test
    public void twoCallsWithAnExpiredTokenBothGetTheirAnswer() throws InterruptedException {
        AppTokenManager.getInstance().setAccessToken(activity, "expired");
        AppTokenManager.getInstance().setRefreshToken(activity, login.getRefreshToken());

        listHomes();
        listHomes();
        // Both 401 replies reach the main thread before it handles the first.
        Thread.sleep(1000);
        // Two entries, one per call, show that each 401 led to a repeated call; the check that no
        // dialog is showing shows that neither one ended the session.
        waitFor(() -> homes.size() == 2);

        assertEquals("Sea house", homes.get(1));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedRefreshLogsTheUserOut() {
        AppTokenManager.getInstance().setAccessToken(activity, "expired");
        // The server never issued "revoked", so it refuses the refresh.
        AppTokenManager.getInstance().setRefreshToken(activity, "revoked");

        listHomes();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The session ends through the dialog: the next wait expects this tap on its left button
        // to lead to LoginActivity.
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.init_dialog_btnLeft));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The logout leaves an empty access token, and homes stays empty because no repeated call
        // succeeded.
        assertTrue(AppTokenManager.getInstance().getAccessTokenOnly(activity).isEmpty());
        assertTrue(homes.isEmpty());
    }

    /** As the app's screens do: list the homes, and list them again once the token is refreshed. */
    private void listHomes() {
        // The token is read at each call, so a repeat made from refreshTokenCompleted sends the
        // refreshed token, not the expired one.
        String token = AppTokenManager.getInstance().getAccessToken(activity);
        // "GetListHome" is passed back to each callback as apiName; failure and error do nothing,
        // since the tests judge by homes, the dialog and the activity started.
        ApiCallListener.callApi(activity, ApiUtils.getAreaService().getListHome(token), "GetListHome",
                new ApiResponseListener<AreaEntityResponse>() {
                    @Override
                    public void success(String apiName, AreaEntityResponse response) {
                        for (AreaEntity area : response.getData()) {
                            homes.add(area.getName());
                        }
                    }

                    @Override
                    public void failure(String apiName, String message) {
                    }

                    @Override
                    public void error(String apiName, String message) {
                    }

                    @Override
                    public void refreshTokenCompleted(String apiName) {
                        // Repeats the request with the token the refresh stored, as the app's
                        // screens do.
                        listHomes();
                    }
                });
    }

    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the main looper 20 ms ahead, which runs the callbacks and dialogs
            // posted there, then sleeps 20 ms of real time so that the HTTP work on other threads
            // can go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
