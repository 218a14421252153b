package com.galrelia.smarthome.ui.voice;

import static com.galrelia.smarthome.service.device.DeviceCommandServiceTest.cloudDevice;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.stubs.speech.RecognitionServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Speak a command: the Mic tab of the dashboard of a home holding the plug "Living room plug"
 * opens the voice sheet, its talk button streams to the recogniser stand-in, and the text it hands
 * back is turned into a command through the app's command path to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSTTFragmentTest {
    private static final String USER = "owner@example.com";
    private static final String PASSWORD = "secret-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String bearer;
    private String plug;
    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() throws Exception {
        // The talk button pulses forever; frames run only as the tests move the clock on.
        ShadowChoreographer.setPaused(true);
        cloud = CloudServer.start(0);
        String home = ownerWithHome(cloud, USER, PASSWORD).getToken();
        String access = ApiUtils.getUserServiceOauth2().signInOauth2(new Oauth2LoginRequest(USER, PASSWORD, null,
                "password", "", "", "ANDROID", "en")).execute().body().getAccessToken();
        AppTokenManager.getInstance().setAccessToken(app, access);
        AppTokenManager.getInstance().setHomeToken(app, home);
        AppTokenManager.getInstance().setCustomerToken(app, USER);
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        bearer = AppTokenManager.getInstance().getAccessToken(app);
        plug = device(ThingType.SmartPlug.getType(), "Living room plug");
        // The phone has a speech service, the microphone is granted and the voice guide was seen.
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recognise");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recogniser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recogniser,
                new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferencesUtiles.setSpBoolean(app, "guide_voice", true);
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        if (dashboard != null) dashboard.destroy();
        cloud.stop();
        PreferencesUtiles.getSp(app).edit().clear().commit();
    }

    @Test
    public void spokenCommandNamingThePlugTurnsItOnInTheCloud() throws Exception {
        speak("turn on the living room plug");

        waitFor(() -> cloudValues().has("value"));
        assertEquals("ON", cloudValues().get("value").getAsString());
        assertEquals(plug, cloudValues().get("deviceToken").getAsString());
    }

    @Test
    public void spokenTextNamingNoDeviceGetsTheNotUnderstoodAnswer() throws Exception {
        View sheet = speak("open the garage door");

        waitFor(() -> sheet.findViewById(R.id.ln_fail).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.voice_error_10), ((TextView) sheet.findViewById(R.id.txt_fail)).getText().toString());
        assertEquals(0, cloudValues().size());
    }

    /**
     * A plug named "Ti vi" and the recogniser's "tivi": the app also reads the text with "tivi" as "ti vi", and
     * the name found only there still names the plug.
     */
    @Test
    public void spokenNameFoundOnlyWithTiViSpacedTurnsThePlugOn() throws Exception {
        plug = device(ThingType.SmartPlug.getType(), "Ti vi");
        speak("turn on the tivi", "ti vi");

        waitFor(() -> cloudValues().has("value"));
        assertEquals("ON", cloudValues().get("value").getAsString());
    }

    /** "Turn off sound" on an air purifier mutes it, as "turn on mute" does. */
    @Test
    public void spokenTurnOffSoundMutesTheAirPurifier() throws Exception {
        plug = device(ThingType.AirPurifier_PO600.getType(), "Hall purifier");
        speak("turn off sound of the hall purifier", "hall purifier");

        waitFor(() -> cloudValues().has("value"));
        assertEquals(1, JsonParser.parseString(cloudValues().get("value").getAsString()).getAsJsonObject().get("mute").getAsInt());
    }

    /** A brightness said with words before the level and its percent sign sets the dimmer to that level. */
    @Test
    public void spokenBrightnessWithWordsAroundItSetsTheDimmerToIt() throws Exception {
        plug = device(ThingType.VinSmartDimmer.getType(), "Hall dimmer");
        speak("set the hall dimmer brightness to 30 %", "hall dimmer");

        waitFor(() -> cloudValues().has("value"));
        assertEquals("30", cloudValues().get("value").getAsString());
    }

    /** A device of the type in the home, under the name; its token. */
    private String device(String type, String name) throws Exception {
        return (String) ((Map<?, ?>) ApiUtils.getDeviceService().createDevice(bearer, new DeviceCreateInfo(type, null,
                type, null, "", null, "", AppTokenManager.getInstance().getHomeToken(app), name, null, null, null))
                .execute().body().getData()).get("deviceToken");
    }

    private View speak(String text) throws Exception {
        return speak(text, "living room plug");
    }

    /**
     * Opens the dashboard with the home's device list stored as the app syncs it, taps the Mic tab
     * and the talk button, and has the recogniser hear text.
     */
    private View speak(String text, String deviceName) throws Exception {
        RecognitionServer.setTranscript(text);
        this.dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = this.dashboard.get();
        DeviceEntity device = ApiUtils.getDeviceService().getDetailDevice(bearer, plug).execute().body().getData();
        device.setHomeToken(AppTokenManager.getInstance().getHomeToken(app));
        new ViewModelProvider(dashboard).get(DeviceViewModel.class)
                .syncDeviceEntities(device.getHomeToken(), Collections.singletonList(device));
        waitFor(() -> dashboard.findViewById(R.id.tab_main_micro) != null);
        Touch.tap(dashboard.findViewById(R.id.tab_main_micro));
        waitFor(() -> voiceSheet(dashboard) != null && voiceSheet(dashboard).getView() != null);
        VoiceSTTFragment voice = voiceSheet(dashboard);
        // The sheet reads the home's device list from the local database once it is shown.
        waitFor(() -> {
            try {
                return voice.getMDataProcessService().getDevice(deviceName) != null;
            } catch (NullPointerException notYetRead) {
                return false;
            }
        });
        View sheet = voice.requireView();
        Touch.tap(sheet.findViewById(R.id.btn_talk));
        return sheet;
    }

    private static VoiceSTTFragment voiceSheet(DashboardActivity dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VoiceSTTFragment) return (VoiceSTTFragment) fragment;
        }
        return null;
    }

    private com.google.gson.JsonObject cloudValues() {
        try {
            return cloudDevice(cloud, bearer, plug).getAsJsonObject("values");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
