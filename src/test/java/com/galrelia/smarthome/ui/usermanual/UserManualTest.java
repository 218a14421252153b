package com.galrelia.smarthome.ui.usermanual;

import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.base.BaseAdapter;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.gateway.ChooseConnectionGatewayFragment;
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragmentTest.Host;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installation guides against the cloud stand-in: the login stores the guides the cloud publishes, and the gateway
 * screen's guide button, for a Wi-Fi gateway, shows the Wi-Fi guide's pages from the image host the app
 * names (the images are not loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class UserManualTest {
    private CloudServer cloud;
    private ActivityController<LoginActivity> login;
    private ActivityController<Host> host;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        // The login below succeeds only for this owner and password.
        ownerWithHome(cloud, "owner@example.com", "Secret@123");
        cloud.addUserManual("EN_Gateway_Eth", "eth-1.png");
        // The guides hold different page counts, one and two, so a wrong choice in the dialog
        // shows up as a wrong size or wrong names.
        cloud.addUserManual("EN_Gateway_wifi", "wifi-1.png", "wifi-2.png");
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
        if (login != null) login.destroy();
        cloud.stop();
        // Login writes to the shared preferences, which persist across the whole sandbox, so they
        // are cleared here.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void guideButtonShowsTheChosenGatewayGuidesPages() {
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = this.login.get();
        Touch.type(login.findViewById(R.id.textUsername), "owner@example.com");
        Touch.type(login.findViewById(R.id.textPassword), "Secret@123");
        Touch.tap(login.findViewById(R.id.buttonLogin));
        // Login has finished once it starts its next activity, and by then the guides have been
        // stored for the gateway screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        host = Robolectric.buildActivity(Host.class).setup();
        Host host = this.host.get();
        // Normal mode is the regular gateway check, and the fragment is attached to the Host's
        // content container.
        Fragment gateway = ChooseConnectionGatewayFragment.Companion.newInstance(DeviceUtils.GatewayCheckMode.Normal.getMode());
        host.getSupportFragmentManager().beginTransaction().add(R.id.content, gateway).commit();
        waitFor(() -> gateway.getView() != null);

        Touch.tap(gateway.requireView().findViewById(R.id.img_guide_install));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The click goes through the list's own item handler, with the row view, its position and
        // its id. Position 1 is the Wi-Fi guide, which has two pages.
        kinds.performItemClick(Touch.row(kinds, 1), 1, kinds.getItemIdAtPosition(1));
        waitFor(() -> pages(host) != null && pages(host).size() == 2);

        // Each page's URL is this download prefix followed by the file name the cloud published.
        String images = "https://api.home.example/smh/cms-services/v1/public-resource/download/";
        assertEquals(List.of(images + "wifi-1.png", images + "wifi-2.png"), pages(host));
        // The pages are laid out one under another: the second shows once the guide is scrolled to it.
        Touch.row(list(host), 1);
    }

    private static List<?> pages(Host host) {
        RecyclerView list = list(host);
        // The guide's pages are read from the adapter's item list rather than from the drawn rows,
        // so pages still off screen count too.
        return list == null || list.getAdapter() == null ? null : ((BaseAdapter<?>) list.getAdapter()).getItems();
    }

    private static RecyclerView list(Host host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            // A sheet that is listed but has not yet built its view is skipped, so the helper
            // returns null until it can be read.
            if (fragment instanceof UserManualByImageBottomSheetDialog && fragment.getView() != null)
                return fragment.requireView().findViewById(R.id.rclvUserManual);
        }
        return null;
    }
}
