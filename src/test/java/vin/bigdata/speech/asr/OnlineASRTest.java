/*
 * Runs OnlineASR under Robolectric against the speech RecognitionServer stub, which is set to
 * return a fixed transcript. The listener writes each callback as a string, so the test can assert
 * the exact order: ready, partial, final, stop.
 */
package vin.bigdata.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.galrelia.smarthome.stubs.speech.RecognitionServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnlineASRTest {

	@Test
	public void streamsTheMicrophoneAndHandsTheServersTranscriptsToTheListener() throws InterruptedException {
		RecognitionServer.setTranscript("bật đèn phòng khách");
		List<String> calls = new ArrayList<>();
		ASR asr = new OnlineASR(RuntimeEnvironment.getApplication(), "speech-host.example", null, "", new ASRListener() {
			public void onModelReady() { calls.add("ready"); }
			public void onTranscript(String transText) { calls.add("partial " + transText); }
			public void onFinalTranscript(String finalText) { calls.add("final " + finalText); }
			public void onRecordingError(Throwable throwable, String msg) { calls.add("error " + msg); }
			public void onRecordingStop() { calls.add("stop"); }
		});
		asr.setBufferSize(4096);
		asr.start();
		// Waits at most 100 rounds of 20 ms, about two seconds. Each round idles the main looper
		// so that callbacks posted to it run, and the loop exits early once "stop" arrives.
		for (int i = 0; i < 100 && !calls.contains("stop"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("ready", "partial bật đèn phòng khách", "final bật đèn phòng khách", "stop"), calls);
	}
}
