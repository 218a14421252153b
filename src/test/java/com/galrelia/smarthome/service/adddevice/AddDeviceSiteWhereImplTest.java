/*
 * In setUp, each test starts a cloud server and registers an owner. The API is pointed at that
 * server through a system property, the owner signs in with the password grant, and one home is
 * created. The access and home tokens are then stored where AddDeviceSiteWhereImpl reads them.
 * Each test calls the service, waits on a listener for the outcome, and checks the result by
 * listing the home's devices at the server. tearDown stops the server and empties the shared
 * preferences.
 */
package com.galrelia.smarthome.service.adddevice;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.model.thing.openhab.ConfigIrRequest;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Waits on the build: AddDeviceSiteWhereImpl (DeviceEntity, ApiCallListener) must compile first;
 * then move this file to src/test/java.
 *
 * Adding a device to the cloud (the add-device screens end here): the device typed on screen is created at
 * the cloud stand-in under its name and type, an IR device with its hardware ids normalized; a name the
 * app refuses sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceSiteWhereImplTest {
    private CloudServer cloud;
    private Activity activity;
    private String access;
    private String home;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0);
        cloud.addUser("owner@example.com", "secret-1");
        // Set before the first ApiUtils call below, so every request in the test goes to this
        // server.
        System.setProperty(ApiUtils.API_URL_PROPERTY, cloud.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Oauth2LoginData login = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest("owner@example.com",
                "secret-1", null, "password", "", "", "ANDROID", "en")).execute().body();
        // Direct API calls here take the token with the "Bearer " prefix, while the token manager
        // is given the raw token.
        access = "Bearer " + login.getAccessToken();
        AreaEntity area = new AreaEntity();
        area.setName("Sea house");
        ApiUtils.getAreaService().createArea(access, area).execute();
        // The owner has exactly one home, so the first entry of the list is the one just created.
        home = ApiUtils.getAreaService().getListHome(access).execute().body().getData().get(0).getToken();
        AppTokenManager.getInstance().setAccessToken(activity, login.getAccessToken());
        AppTokenManager.getInstance().setHomeToken(activity, home);
    }

    @After
    public void tearDown() {
        cloud.stop();
        PreferencesUtiles.getSp(activity).edit().clear().commit();
    }

    @Test
    public void addedDeviceIsCreatedAtTheCloudUnderItsName() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        AddDeviceSiteWhereImpl service = new AddDeviceSiteWhereImpl(activity);
        // The service creates the device under the thing type set here, which the test checks
        // afterwards.
        service.setThingType(ThingType.SmartPlug);

        // The third argument is null here, while the refused-name test passes a gateway id string
        // there.
        service.addThingToSiteWhere("aa:bb:cc:dd:ee:ff", "Hall plug", (Object) null, listener(result));
        waitFor(() -> result.get() != null);

        // Only onDeviceAddSwSuccess sets "success"; a failure stores "failed " plus the message,
        // so the assertion shows why it failed.
        assertEquals("success", result.get());
        List<DeviceEntity> devices = devices();
        assertEquals(1, devices.size());
        assertEquals("Hall plug", devices.get(0).getDeviceName());
        assertEquals(ThingType.SmartPlug.getType(), devices.get(0).getDeviceTypeToken());
    }

    @Test
    public void irDeviceIsCreatedWithItsHardwareIdsInLowerCaseWithoutColons() {
        AtomicReference<DeviceEntity> created = new AtomicReference<>();
        // Both hardware ids are upper case with colons, for example "AA:BB:CC:DD:EE:FF", which
        // must arrive as "aabbccddeeff".
        ConfigIrRequest config = new ConfigIrRequest("AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:01", "1", "TV", "1001", "", false, null);

        new AddDeviceSiteWhereImpl(activity).addIrDeviceToSiteWhere(config, "ir-serial", "Living TV", "ir-uid", "parent-token",
                new AddDeviceSiteWhereListener() {
                    @Override
                    public void onDeviceAddSwSuccess() {
                    }

                    @Override
                    public void onDeviceAddSwFailed(String msg) {
                        throw new AssertionError(msg);
                    }

                    @Override
                    public void onDeviceWifiAddSuccess(DeviceEntity device) {
                        created.set(device);
                    }
                });
        waitFor(() -> created.get() != null);

        assertEquals("Living TV", created.get().getDeviceName());
        assertEquals(ThingType.IrDevice.getType(), created.get().getDeviceTypeToken());
        // The two keys differ only in case: "hardwareId" takes the first id and "hardwareid" the
        // second, each lowercased with its colons removed.
        assertEquals("aabbccddeeff", created.get().getConfigurationGatewayHashMap().get("hardwareId"));
        assertEquals("aabbccddee01", created.get().getConfigurationGatewayHashMap().get("hardwareid"));
    }

    @Test
    public void nameWithSpecialCharactersIsRefusedBeforeAnyRequest() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();

        // The angle brackets in the name are what get it refused.
        new AddDeviceSiteWhereImpl(activity).addThingToSiteWhere("aa:bb:cc:dd:ee:ff", "Hall <plug>", "gw-1", listener(result));
        // Idles the main looper instead of waiting, because a refused name sends no request and
        // only queues the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // A refusal shows a dialog, leaves the listener uncalled, and creates nothing at the
        // server.
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(result.get());
        assertTrue(devices().isEmpty());
    }

    private List<DeviceEntity> devices() throws Exception {
        // Reads the home's devices back from the server through the same device API the app uses.
        return ApiUtils.getDeviceService().getDeviceEntities(access, home).execute().body().getData().getAssignmentList();
    }

    /**
     * Folds both outcomes into one string, so a test can wait for any non-null result and then
     * compare it.
     */
    private static AddDeviceSiteWhereListener listener(AtomicReference<String> result) {
        return new AddDeviceSiteWhereListener() {
            @Override
            public void onDeviceAddSwSuccess() {
                result.set("success");
            }

            @Override
            public void onDeviceAddSwFailed(String msg) {
                result.set("failed " + msg);
            }
        };
    }
}
