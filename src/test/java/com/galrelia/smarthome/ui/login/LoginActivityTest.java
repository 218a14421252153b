package com.galrelia.smarthome.ui.login;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.auth0.android.jwt.JWT;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.utils.AppTokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, log in: the login screen's own fields and button against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "Secret@123";

    private CloudServer cloud;
    private String homeToken;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        homeToken = ownerWithHome(cloud, USER, PASSWORD).getToken();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void logInOpensTheDashboardOfTheOnlyHome() {
        LoginActivity activity = logIn(USER, PASSWORD);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, new JWT(AppTokenManager.getInstance().getAccessTokenOnly(activity)).getSubject());
        assertEquals(homeToken, AppTokenManager.getInstance().getHomeToken(activity));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        LoginActivity activity = logIn(USER, "Wrong@1234");
        waitFor(() -> errorShown(activity) != null);

        assertEquals(activity.getString(R.string.username_password_invalid), errorShown(activity));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /** Types the user and password into the login screen and taps its button. */
    public static LoginActivity logIn(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.textUsername)).setText(user);
        ((TextView) activity.findViewById(R.id.textPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private static String errorShown(LoginActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AcceptDialog && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.msg)).getText().toString();
            }
        }
        return null;
    }
}
