package com.galrelia.smarthome.ui.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.home.HomeFragment;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pending: not yet run to the end. DashboardActivity now starts (two fragment_dashboard views
 * mended); the last change (the device page found through HomeFragment's pager, the looper's
 * clock moved for layout) was not compiled in time.
 *
 * Job 13, the list of all devices: on the rooms tab's second page the home's devices from the
 * cloud are listed, and a search keeps only those whose name holds the text.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void devicesPageListsTheHomesDevicesAndSearchNarrowsThem() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser("owner@example.com", "secret-1");
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        android.content.Context context = RuntimeEnvironment.getApplication();
        Oauth2LoginData login = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest("owner@example.com",
                "secret-1", null, "password", "", "", "ANDROID", "en")).execute().body();
        AppTokenManager.getInstance().setAccessToken(context, login.getAccessToken());
        AppTokenManager.getInstance().setRefreshToken(context, login.getRefreshToken());
        AppTokenManager.getInstance().setAccountLoginComplete(context);
        String bearer = AppTokenManager.getInstance().getAccessToken(context);
        AreaEntity area = new AreaEntity();
        area.setName("Sea house");
        String home = ApiUtils.getAreaService().createArea(bearer, area).execute().body().getData().getToken();
        AppTokenManager.getInstance().setHomeToken(context, home);
        for (String name : new String[] {"Desk plug", "Hall lamp"}) {
            ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(name, null, "smartplug", null, "",
                    null, "", home, name, null, null, null)).execute();
        }

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        HomeFragment homePage = new HomeFragment();
        activity.addFragment(homePage);
        idle();
        ((ViewPager) homePage.requireView().findViewById(R.id.home_viewpager)).setCurrentItem(1);
        idle();
        DeviceFragment devices = null;
        for (androidx.fragment.app.Fragment page : homePage.getChildFragmentManager().getFragments()) {
            if (page instanceof DeviceFragment) devices = (DeviceFragment) page;
        }
        RecyclerView list = devices.requireView().findViewById(R.id.list_devices);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) devices.requireView().findViewById(R.id.et_search)).setText("Desk");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
