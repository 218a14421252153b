/*
 * Drives the curtain device screen end to end under Robolectric, against a cloud server started
 * for each test and an MQTT broker shared by the whole class. Before each test, setup signs an
 * owner in, creates a curtain with its channel links, and registers a persistence device whose
 * event topic is the broker's state topic. It then opens the curtain screen through the click
 * handler the device list uses. The tests publish MQTT reports, post commands over HTTP or tap
 * through the plan screen's pages, and wait until the screen or the cloud shows the change;
 * tearDown undoes the shared state that setup wrote.
 */
package com.galrelia.smarthome.ui.device.curtain;

import static com.galrelia.smarthome.ui.device.door.SensorDetailFragmentTest.reportUntil;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.plan.PlanFragment;
import com.galrelia.smarthome.ui.device.plan.countdown.CountdownFragment;
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.quavidex.mqttservice.MQTTServiceBrokerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The curtain screen, opened in the dashboard from the device list: the position the
 * curtain reports on the home's event topic shows on it; its schedule button opens the plan screen, whose
 * schedule page lists the schedules the cloud holds for it and whose countdown page sends a countdown of
 * five minutes to the cloud as a plan command.
 */
@RunWith(RobolectricTestRunner.class)
public class CurtainScreenTest {
    /**
     * Captured when JUnit builds the instance for a test, before openCurtain switches to UTC, so
     * tearDown can put back the JVM default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CloudServer cloud;
    private ActivityController<DashboardActivity> host;
    private DashboardActivity activity;
    /**
     * The access token read back after sign-in, sent as the Authorization header on the direct
     * HTTP calls to the cloud.
     */
    private String bearer;
    /**
     * The curtain's device token: the thing_token in MQTT reports and the last path segment of the
     * command URLs.
     */
    private String token;

    /**
     * Static, so every test in the class publishes to the same broker.
     */
    @ClassRule
    public static final ExternalResource BROKER = MQTTServiceBrokerTest.broker();

    @Before
    public void openCurtain() throws Exception {
        // With UTC as the default zone, the schedule time posted as 07:30 reads back as 07:30
        // whatever zone the machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Later code reads the address only through baseUrl(), so nothing here depends on which
        // port the server takes.
        cloud = CloudServer.start(0);
        // Must run before the next line, because it stores the access token that the next line
        // reads back.
        String home = signedInOwner(cloud);
        bearer = AppTokenManager.getInstance().getAccessToken(RuntimeEnvironment.getApplication());
        DeviceEntity curtain = CurtainOneLayerFragmentTest.device(bearer, home, ThingType.Curtain1New.getType(),
                "Living curtain", new HashMap<>());
        token = curtain.getDeviceToken();
        // The report in the first test names curtain_1_switch and the schedule command names
        // curtain_1_command; these links tie the screen's channels to those items. Map.of is
        // immutable, so the links are copied into a HashMap.
        curtain.setItemChannelLinkHashMap(new HashMap<>(Map.of("command1", List.of("curtain_1_command"),
                "switch1", List.of("curtain_1_switch"), "command0", List.of("curtain_1_command0"))));
        // The home's persistence device, whose event topic carries its devices' reports.
        DeviceEntity persistence = new DeviceEntity();
        persistence.setConfigurationGatewayHashMap(new HashMap<>(Map.of("event_topic", MQTTServiceBrokerTest.STATE_TOPIC)));
        // PersistenceService is a process-wide singleton, so tearDown has to undo this
        // registration.
        PersistenceService.INSTANCE.setPersistenceDevice(persistence);
        // setup() takes the dashboard through create, start and resume, so the fragment manager
        // can take the curtain screen.
        host = Robolectric.buildActivity(DashboardActivity.class).setup();
        activity = host.get();
        DeviceUtils.INSTANCE.onItemDeviceClick(curtain, Collections.singletonList(curtain), activity,
                activity.getSupportFragmentManager());
        // Tests look up the curtain's views through screen(), so they can start only once the
        // content container holds this fragment.
        waitFor(() -> screen() instanceof CurtainOneLayerFragment);
    }

    @After
    public void tearDown() {
        // Uses commit, which writes at once, so the tokens and user data saved by signedInOwner
        // are gone before the next test signs in again.
        PreferencesUtiles.getSp(activity).edit().clear().commit();
        host.pause().stop().destroy();
        cloud.stop();
        // Releases the persistence device registered in setup.
        PersistenceService.INSTANCE.removePersistenceDevice(null);
        TimeZone.setDefault(zone);
    }

    @Test
    public void positionTheCurtainReportsShowsOnItsScreen() {
        TextView percent = screen().requireView().findViewById(R.id.progress_left);
        // reportUntil keeps publishing a position of 40 on curtain_1_switch until the percent
        // label reads exactly "40%".
        reportUntil(activity, "{\"thing_token\":\"" + token + "\",\"at_ts\":\"1700000000\",\"type\":\"DeviceMeasurement\","
                + "\"values\":{\"curtain_1_switch\":\"40\",\"itemState\":\"40\"}}", () -> "40%".contentEquals(percent.getText()));
        // Once the position is 40, the state label beside it must read the app's "open" string.
        assertEquals(activity.getString(R.string.open),
                ((TextView) screen().requireView().findViewById(R.id.textView26)).getText().toString());
    }

    @Test
    public void schedulePageListsTheSchedulesTheCloudHolds() throws Exception {
        // The schedule is created directly at the cloud's command endpoint before the plan screen
        // opens, so the schedule page finds it when it loads. The response is discarded; the test
        // checks the result through the list instead.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cloud.baseUrl() + "smh/command-services/v1/commands/"
                + token)).header("Authorization", bearer).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"commandValues\":{\"item_name\":\"curtain_1_command\",\"value\":"
                        + "{\"cmd_type\":\"create\",\"schedule\":{\"timer\":\"07:30\",\"days\":\"1,2,3\",\"value\":\"100\","
                        + "\"channel\":\"switch1\",\"active\":true}}}}")).build(), HttpResponse.BodyHandlers.discarding());

        ScheduleFragment schedules = page(openPlan(), ScheduleFragment.class);
        RecyclerView list = schedules.requireView().findViewById(R.id.recycler_schedule);
        // Exactly one schedule was posted, so one row is expected.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("07:30", ((TextView) Touch.row(list, 0)
                .findViewById(R.id.txt_time_schedule)).getText().toString());
        // The count label joins the device name and the number of schedules: "Living curtain" with
        // one schedule gives "Living curtain (1)".
        assertEquals("Living curtain (1)",
                ((TextView) schedules.requireView().findViewById(R.id.txt_count_schedule)).getText().toString());
    }

    @Test
    public void fiveMinuteCountdownReachesTheCloudAsAPlanCommand() throws Exception {
        PlanFragment plan = openPlan();
        CountdownFragment countdown = page(plan, CountdownFragment.class);
        // The countdown tab is tapped only after the plan screen has hidden its progress
        // indicator.
        waitFor(() -> !plan.isProgressShowing());
        Touch.tap(plan.requireView(), R.id.tab_countdown);
        // The pager slides to the page on drawn frames (its computeScroll), which this window doesn't draw.
        ViewPager pager = plan.requireView().findViewById(R.id.plan_viewpager);
        pager.computeScroll();
        pager.computeScroll();
        // The countdown page's views are tapped only once the pager has made it the resumed page.
        waitFor(() -> countdown.isResumed());
        // Tapping the progress ring opens the time dialog, which ShadowDialog.getLatestDialog()
        // then returns.
        Touch.tap(countdown.requireView(), R.id.progress_bar);
        TimePicker picker = (TimePicker) Touch.usable(ShadowDialog.getLatestDialog().findViewById(R.id.timepicker));
        // Only the minute is set; the timer "00:05" asserted below expects the hour part to be
        // zero.
        picker.setMinute(5);
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.set_time));
        // Picks the 50 position that the plan must carry as value "50".
        Touch.tap(countdown.requireView(), R.id.select_50);
        Touch.tap(countdown.requireView(), R.id.btn_start);

        // plans() asks the cloud again on every check, so this waits until the countdown has
        // actually been stored.
        waitFor(() -> plans().size() == 1);
        JsonObject sent = plans().get(0).getAsJsonObject();
        assertEquals("COUNTDOWN", sent.get("event_type").getAsString());
        JsonObject config = sent.getAsJsonObject("config");
        // The five minutes from the dialog arrive as "00:05", on the switch1 channel linked in
        // setup.
        assertEquals("00:05", config.get("timer").getAsString());
        assertEquals("switch1", config.get("channel").getAsString());
        assertEquals("50", config.get("value").getAsString());
    }

    /** The owner of a home at the cloud stand-in, signed in as the app keeps it; returns the home's token. */
    public static String signedInOwner(CloudServer cloud) throws Exception {
        // Creates the account with its home at the cloud first; the sign-in on the next line uses
        // the same credentials.
        String home = ownerWithHome(cloud, "owner@example.com", "secret-1").getToken();
        Context app = RuntimeEnvironment.getApplication();
        String access = signIn("owner@example.com", "secret-1").getAccessToken();
        // The same access token is stored as both the access token and the id token.
        AppTokenManager.getInstance().setAccessToken(app, access);
        AppTokenManager.getInstance().setIdToken(app, access);
        AppTokenManager.getInstance().setAccountLoginComplete(app);
        // The home token is saved so the dashboard loads this home's devices.
        AppTokenManager.getInstance().setHomeToken(app, home);
        UserData user = new UserData();
        user.setUsername("owner@example.com");
        UserPreferencesUtils.setUserData(app, user);
        return home;
    }

    private Fragment screen() {
        // Looked up again on every call, because navigation swaps the fragment in R.id.content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The curtain's schedule button, as the user taps it. */
    private PlanFragment openPlan() {
        Touch.tap(screen().requireView(), R.id.img_schedule);
        // The tap navigates the content container from the curtain screen to the plan screen.
        waitFor(() -> screen() instanceof PlanFragment);
        return (PlanFragment) screen();
    }

    private static <T extends Fragment> T page(PlanFragment plan, Class<T> type) {
        // Waits until a child page of the given type has its view, then returns the first child
        // fragment of that type.
        waitFor(() -> plan.getChildFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return type.cast(plan.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The plans the cloud holds for the curtain. */
    private JsonArray plans() {
        try {
            // Reads the curtain's stored schedules and countdowns with the same bearer header and
            // returns the "data" array of the answer.
            String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cloud.baseUrl()
                    + "smh/command-services/v1/commands/schedules/" + token)).header("Authorization", bearer).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("data");
        } catch (Exception e) {
            // Any failure in the request or the parse becomes an AssertionError, so plans()
            // declares no checked exception and the waitFor lambda can call it.
            throw new AssertionError(e);
        }
    }
}
