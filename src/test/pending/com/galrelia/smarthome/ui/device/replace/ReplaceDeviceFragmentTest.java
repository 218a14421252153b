package com.galrelia.smarthome.ui.device.replace;

import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.device;
import static com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest.startGateway;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.gateway.GatewayServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.FragmentUtils;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 15, replace a faulty device: on the faulty door sensor's replace screen the home's other door
 * sensor is picked and saved; the local gateway then has the new sensor standing for the faulty one's
 * assignment, the faulty one is gone from it, and the device screen is told of the change.
 */
/*
 * Pending: in the dashboard the list gets the spare sensor but shows no row (the content frame of the
 * written activity_dashboard layout wraps its content, so the screen is 0 px high under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceDeviceFragmentTest {
    private final CloudServer cloud;
    private GatewayServer gateway;

    public ReplaceDeviceFragmentTest() throws Exception {
        cloud = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        if (gateway != null) gateway.stop();
        cloud.stop();
    }

    @Test
    public void pickedSensorTakesTheFaultyOnesPlaceAtTheGateway() throws Exception {
        String home = ownerWithHome(cloud, "owner@example.com", "secret-1").getToken();
        Context app = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setAccessToken(app, ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(
                "owner@example.com", "secret-1", null, "password", "", "", "ANDROID", "en")).execute().body().getAccessToken());
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setIdToken(app, "e30.eyJmYW1pbHlfbmFtZSI6IkFubiJ9.c2ln");
        AppTokenManager.getInstance().setHomeToken(app, home);
        String bearer = AppTokenManager.getInstance().getAccessToken(app);
        String type = ThingType.VinDoorSensor.getType();
        DeviceEntity faulty = device(bearer, home, type, "Front door", Collections.singletonMap("uid", "zigbee:door:1"));
        DeviceEntity spare = device(bearer, home, type, "New door", Collections.singletonMap("uid", "zigbee:door:2"));
        gateway = startGateway(app);
        gateway.addThing("zigbee:door:1", faulty.getToken());
        gateway.addThing("zigbee:door:2", spare.getToken());

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AtomicBoolean changed = new AtomicBoolean();
        ReplaceDeviceFragment screen = ReplaceDeviceFragment.Companion.newInstance(faulty, () -> changed.set(true));
        FragmentUtils.INSTANCE.addFragment(activity.getSupportFragmentManager(), screen, R.id.content, true);
        // The spare sensor and the row that adds a device.
        waitFor(() -> screen.getView() != null
                && ((RecyclerView) screen.requireView().findViewById(R.id.list_device)).findViewHolderForAdapterPosition(1) != null);
        ((RecyclerView) screen.requireView().findViewById(R.id.list_device)).findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.requireView().findViewById(R.id.btn_save).performClick();

        waitFor(changed::get);
        assertNull(gateway.thing("zigbee:door:1"));
        assertEquals(faulty.getToken(), gateway.thing("zigbee:door:2").get("assignmentToken").getAsString());
    }
}
