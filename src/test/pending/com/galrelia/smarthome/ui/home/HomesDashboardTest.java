package com.galrelia.smarthome.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.database.area.AppDatabase;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.mode.FavSceneCreate;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.ContentFragment;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Waits in src/test/pending: fragment_dashboard.xml lacks views that DashboardFragment looks up
 * (found so far: location as a TextView, the root's id content; more may follow). Then move it to src/test/java.
 *
 * Jobs 7 and 9 from the start of a logged-in user, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomesDashboardTest {
    private static final String USER = "user@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String bearer;

    @Before
    public void setUp() throws Exception {
        // The homes' database stays open across tests in one sandbox; each test starts on its own file.
        AppDatabase.destroyInstance();
        cloud = CloudServer.start(0);
        cloud.addUser(USER, "secret");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        bearer = "Bearer " + ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, "secret", null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        String token = bearer.substring("Bearer ".length());
        AppTokenManager.getInstance().setAccessToken(context, token);
        AppTokenManager.getInstance().setIdToken(context, token);
        AppTokenManager.getInstance().setCustomerToken(context, USER);
        AppTokenManager.getInstance().setAccountRole(context, "USER");
        AppTokenManager.getInstance().setAccountLoginComplete(context);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Job 7: with two homes and none chosen the start lists both; the one picked opens on the dashboard. */
    @Test
    public void pickingAHomeOpensTheDashboardForIt() throws Exception {
        createHome("Sea house");
        String town = createHome("Town flat");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof MyHomeFragment
                && ((TextView) activity.findViewById(R.id.home_total)).getText().toString().contains("2"));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((MyHomeFragment) activity.getFragmentCurrentById(R.id.container)).onHomeClicked(1);

        waitFor(() -> activity.getFragmentCurrentById(R.id.container) instanceof ContentFragment);
        assertEquals(town, AppTokenManager.getInstance().getHomeToken(context));
    }

    /** Job 9: the dashboard of the current home counts its favourite device. */
    @Test
    public void dashboardShowsTheHomesFavouriteDevice() throws Exception {
        String home = createHome("Sea house");
        String device = ApiUtils.getDeviceService().createDeviceWifi(bearer, "SmartPlug", new DeviceCreateInfo("Plug",
                null, "SmartPlug", null, "hw-1", null, "", home, "Plug", null, null, null)).execute().body().getData()
                .getDeviceToken();
        ApiUtils.getModeService().createFavScene(bearer, new FavSceneCreate(device, "DEVICE")).execute();
        AppTokenManager.getInstance().setHomeToken(context, home);

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        waitFor(() -> {
            TextView count = activity.findViewById(R.id.txt_num_of_devices);
            return count != null && "1".contentEquals(count.getText());
        });
    }

    private String createHome(String name) throws Exception {
        AreaEntity area = new AreaEntity();
        area.setName(name);
        return ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
