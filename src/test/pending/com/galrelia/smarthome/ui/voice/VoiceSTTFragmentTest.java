package com.galrelia.smarthome.ui.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.stubs.speech.RecognitionServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Pending: under Robolectric the main looper never comes back once the sheet is shown (the talk
// button's zoom pulse keeps the vsync clock running, also with idleFor), so the test hangs.
/** The Mic tab's voice sheet on the dashboard: its online recogniser and the command search. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSTTFragmentTest {

    @Test
    public void spokenTextNamingNoDeviceGetsTheNotUnderstoodAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTokenManager.getInstance().setAccessToken(app, "access-1");
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        AppTokenManager.getInstance().setIdToken(app, "e30.eyJmYW1pbHlfbmFtZSI6IkFubiJ9.c2ln");
        PreferencesUtiles.setSpBoolean(app, "guide_voice", true);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Shown as ContentFragment.onGrantedAll does once the microphone is granted.
        VoiceSTTFragment voice = new VoiceSTTFragment();
        voice.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        voice.show(dashboard.getSupportFragmentManager(), "");
        // The talk button pulses forever: the main looper is run for a while at a time, never to idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View sheet = voice.requireView();

        RecognitionServer.setTranscript("open the garage door");
        sheet.findViewById(R.id.btn_talk).performClick();

        View fail = sheet.findViewById(R.id.ln_fail);
        long end = System.currentTimeMillis() + 10000;
        while (fail.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, fail.getVisibility());
        assertEquals(app.getString(R.string.voice_error_10), ((TextView) sheet.findViewById(R.id.txt_fail)).getText().toString());
    }
}
