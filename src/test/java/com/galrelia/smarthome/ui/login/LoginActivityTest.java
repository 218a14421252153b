/*
 * Robolectric tests that drive LoginActivity's own views against a CloudServer started fresh for
 * each test, on which setUp registers an owner with one home. Each test keeps its
 * ActivityController in login so that tearDown can destroy it, and tearDown also denies the
 * storage permissions, stops the server and clears the app's preferences. Because the login result
 * arrives asynchronously, each test polls with waitFor until an activity has been started or an
 * AcceptDialog shows its message. It then checks the started intent or the error text, and the
 * tokens AppTokenManager holds.
 */
package com.galrelia.smarthome.ui.login;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.auth0.android.jwt.JWT;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.openid.LoginFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Log in: the login screen's own fields and button against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The account setUp registers; logInOpensTheDashboardOfTheOnlyHome signs in with exactly these
     * values.
     */
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "Secret@123";
    /**
     * Granted only by the demo test, but denied again in tearDown after every test.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private CloudServer cloud;
    /**
     * The token of the owner's home, compared with the home token the app stores after login.
     */
    private String homeToken;
    /**
     * Assigned by every test, because tearDown destroys it unconditionally.
     */
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        homeToken = ownerWithHome(cloud, USER, PASSWORD).getToken();
    }

    @After
    public void tearDown() {
        // Runs before destroy, so no later test starts with the demo test's grant still in place.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        login.destroy();
        cloud.stop();
        // commit() writes synchronously, so the cleared preferences are already in effect when the
        // next test's setUp runs.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void logInOpensTheDashboardOfTheOnlyHome() {
        login = logIn(USER, PASSWORD);
        LoginActivity activity = login.get();
        // peek leaves the intent queued, so getNextStartedActivity below still returns the same
        // intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The access token's subject is the e-mail, which shows the stored token came from signing
        // in as USER.
        assertEquals(USER, new JWT(AppTokenManager.getInstance().getAccessTokenOnly(activity)).getSubject());
        // The home setUp created is stored, with no home picked by the user.
        assertEquals(homeToken, AppTokenManager.getInstance().getHomeToken(activity));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        login = logIn(USER, "Wrong@1234");
        LoginActivity activity = login.get();
        // errorShown returns null until the dialog's view exists, which keeps waitFor polling.
        waitFor(() -> errorShown(activity) != null);

        assertEquals(activity.getString(R.string.username_password_invalid), ((TextView) Touch.usable(errorShown(activity))).getText().toString());
        // null means no intent was queued, so the activity did not leave the login screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /**
     * "Try demo": the demo account's home (a room, a device, a scene, an automation) and the cloud's icons are
     * fetched into the demo's own database, and the demo dashboard opens.
     */
    @Test
    public void tryDemoReachesTheDemoDashboard() throws Exception {
        // The demo account needs its own home at the server before the demo flow can fetch
        // anything.
        String home = ownerWithHome(cloud, LoginFragment.USERNAME_DEMO, LoginFragment.PASSWORD_DEMO).getToken();
        // These REST calls are made directly as the demo user; execute() runs each one
        // synchronously, so the data exists before the tap.
        String bearer = "Bearer " + signIn(LoginFragment.USERNAME_DEMO, LoginFragment.PASSWORD_DEMO).getAccessToken();
        AreaEntity room = new AreaEntity();
        room.setName("Living room");
        room.setParentAreaToken(home);
        ApiUtils.getAreaService().createArea(bearer, room).execute();
        ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo("Plug", null, ThingType.SmartPlug.getType(),
                "", "", null, "", home, "Plug", null, null, null)).execute();
        ApiUtils.getModeService().createMode(bearer, new ModeHomeRequest(home, null, new ArrayList<>(), null, null, null,
                "Evening", null, null, null)).execute();
        RuleModel rule = new RuleModel();
        rule.setName("Night light");
        rule.setHomeToken(home);
        ApiUtils.getAutomationSceneService().createAutomationSiteWhere(bearer, rule).execute();
        // Gives the server an icon to return when the demo prefetch asks for icons.
        cloud.addImage("living_room", "ROOM");

        // The user allows the storage asked for the demo's icons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and tapped.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        Touch.tap(activity.findViewById(R.id.txt_login_demo));

        // The prefetch asks for one data set a second or so until the database has them all.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTokenManager.getInstance().isDemoAccount(activity));
    }

    /** Types the user and password into the login screen and taps its button. */
    public static ActivityController<LoginActivity> logIn(String user, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        Touch.type(activity.findViewById(R.id.textUsername), user);
        Touch.type(activity.findViewById(R.id.textPassword), password);
        // Returns without waiting; callers poll for the outcome themselves.
        Touch.tap(activity.findViewById(R.id.buttonLogin));
        return login;
    }

    /**
     * Returns the message view of the first AcceptDialog that has a view; only the activity's
     * top-level fragments are searched.
     */
    private static TextView errorShown(LoginActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A dialog that has been added but has not yet created its view is skipped, so polling
            // continues.
            if (fragment instanceof AcceptDialog && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.msg);
            }
        }
        return null;
    }
}
