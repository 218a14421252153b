/*
 * Drives NotificationActivity from pushes handed straight to
 * AppFirebaseMessagingService.onMessageReceived, then uses the tray notification's saved content
 * intent as the tap that starts the activity. Each test checks which fragment fills the container
 * or is shown: the automation warning, the invitation accept screen, or the NotificationFragment
 * history loaded from a local CloudServer. homeWhoseGuestAccepted must run before a history test
 * builds its activity, because it fills the server, the owner field and the callbacks executor
 * that tearDown later uses. One test puts a local HttpServer in front of the CloudServer that
 * delays notification-service requests by six seconds. tearDown clears the shared preferences so
 * tokens written by one test do not carry into the next.
 */
package com.galrelia.smarthome.ui.notification;

import static com.galrelia.smarthome.ui.login.SubmitOtpFragmentTest.shown;
import static com.galrelia.smarthome.utils.CallApiHelperTest.ownerWithHome;
import static com.galrelia.smarthome.utils.CallApiHelperTest.signIn;
import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.firebase.AppFirebaseMessagingService;
import com.galrelia.smarthome.service.model.invitation.InviteRequest;
import com.galrelia.smarthome.service.model.invitation.NotificationModel;
import com.galrelia.smarthome.stubs.cloud.CloudServer;
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment;
import com.galrelia.smarthome.ui.setting.Wait;
import com.galrelia.smarthome.ui.setting.invitation.InvitationAcceptFragment;
import com.galrelia.smarthome.ui.setting.notification.NotificationDetailBottomSheet;
import com.galrelia.smarthome.ui.setting.notification.NotificationFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push notifications: Firebase can't be had, so the push is the app's own onMessageReceived called with the data
 * a cloud push carries. An "automation triggered" push raises a tray notification whose tap opens
 * NotificationActivity, which shows the automation's warning screen with the push's message; an
 * invitation's opens it on the invitation's accept screen; a changed role's on the home's notification history
 * (against the cloud stand-in), whose entry's detail stays shown when the phone is turned.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    /**
     * The activity under test; every test must assign it before returning, because tearDown
     * destroys it without a null check.
     */
    private ActivityController<NotificationActivity> notification;
    /**
     * Set only by homeWhoseGuestAccepted, so it stays null in the two push-only tests and tearDown
     * then skips stopping a server and draining callbacks.
     */
    private CloudServer cloud;
    /**
     * Created right after the server starts; tearDown hands it to Wait.callbacksOn only after the
     * server has stopped.
     */
    private Executor callbacks;
    /**
     * The owner's raw access token with no Bearer prefix; the history tests write it back into
     * AppTokenManager after each pushed call, because pushed overwrites the stored token.
     */
    private String owner;

    @After
    public void tearDown() throws Exception {
        // Destroyed first, while the server is still up, so the activity is gone before the server
        // stops.
        notification.destroy();
        if (cloud != null) {
            cloud.stop();
            Wait.callbacksOn(callbacks);
        }
        // commit rather than apply, so the tokens and home written through AppTokenManager are
        // cleared before the next test reads them.
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void automationTriggeredPushOpensTheWarningScreen() {
        // pushed asserts that there is exactly one tray notification and returns its saved intent,
        // whose noti_data extra carries the push as JSON that Gson turns back into a
        // NotificationModel.
        Intent tap = pushed(data("AutomationTriggered", "Door", "The front door opened", "home-1"));
        NotificationModel pushed = new Gson().fromJson(tap.getStringExtra("noti_data"), NotificationModel.class);
        assertEquals("The front door opened", pushed.getMessage());

        // setup runs create through resume; the idle that follows runs main-looper work posted
        // during those steps before the container is checked.
        notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        NotificationActivity activity = notification.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AutomationWarningFragment);
    }

    /** An invitation's push takes the invitation handler: it opens on the accept screen, whatever the current home. */
    @Test
    public void invitationPushOpensTheAcceptScreen() {
        Bundle data = data("Invitation", "Invitation", "owner@example.com invites you to Sea house", "home-2");
        data.putString("inviteId", "invitation-1");

        // The push names home-2 while pushed has just stored home-1 as the current home, so the
        // accept screen is shown for a home that is not the current one.
        notification = Robolectric.buildActivity(NotificationActivity.class, pushed(data)).setup();
        NotificationActivity activity = notification.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InvitationAcceptFragment);
    }

    /**
     * A changed role's push opens the home's notification history; the detail of its entry, the guest's accept,
     * still shows once the phone is turned and the screen made again.
     */
    @Test
    public void historyEntrysDetailStaysShownWhenThePhoneIsTurned() throws Exception {
        // The server, the home and the accepted invitation must exist before the push, because the
        // history screen asks the server for them as soon as it opens.
        String home = homeWhoseGuestAccepted();
        Intent tap = pushed(data("InvitationChangeRole", "Invitation", "Your role in Sea house changed", home));
        // pushed stored a fixed session token and home-1; the owner's token and real home replace
        // them so the history request is authorised for the right home.
        AppTokenManager.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), owner);
        AppTokenManager.getInstance().setHomeToken(RuntimeEnvironment.getApplication(), home);

        notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        // The history loads asynchronously, so the condition polls until the adapter holds the
        // single entry that the guest's accept created.
        waitFor(() -> history() != null && history().getAdapter() != null && history().getAdapter().getItemCount() == 1);
        // The tap on that row opens the entry's detail as a NotificationDetailBottomSheet in the
        // activity's manager.
        Touch.tap(Touch.row(history(), 0));
        waitFor(() -> shown(notification.get().getSupportFragmentManager(), NotificationDetailBottomSheet.class) != null);
        // A copy of the current configuration with only the orientation changed, so nothing else
        // about the screen differs.
        Configuration turned = new Configuration(notification.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles orientation changes itself,
        // which is why every lookup after it goes through notification.get() again instead of
        // reusing the old activity.
        notification.configurationChange(turned);
        waitFor(() -> shown(notification.get().getSupportFragmentManager(), NotificationDetailBottomSheet.class) != null);

        assertEquals("guest@example.com accepted the invitation", ((TextView) shown(notification.get()
                .getSupportFragmentManager(), NotificationDetailBottomSheet.class).requireView().findViewById(R.id.tvMessage))
                .getText().toString());
    }

    /** The cloud with the owner's home, whose invitation the guest has accepted: the home's token (the owner's access token in owner). */
    private String homeWhoseGuestAccepted() throws Exception {
        // A new server per test that needs one, so no invitation or home from another test is
        // present.
        cloud = CloudServer.start(0);
        // The guest account has to exist before the invitation is sent, so the invitation can be
        // accepted by that account.
        cloud.addUser("guest@example.com", "secret-2");
        callbacks = Wait.callbacksOnMainThread();
        // ownerWithHome registers the owner and creates a home; only the home's token is kept and
        // returned.
        String home = ownerWithHome(cloud, "owner@example.com", "secret-1").getToken();
        // A separate sign-in gives the owner's access token, stored in the owner field for the
        // activity to use later.
        owner = signIn("owner@example.com", "secret-1").getAccessToken();
        // execute is synchronous, so the invitation exists at the server before the guest lists
        // their messages.
        ApiUtils.getInvitationService().sendInvitationPeople("Bearer " + owner, new InviteRequest(new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), home, "guest@example.com", "owner@example.com", "ADMIN")).execute();
        String guest = "Bearer " + signIn("guest@example.com", "secret-2").getAccessToken();
        // The guest has been sent exactly one invitation here, so the first message's invitation
        // is the one to accept.
        String id = ApiUtils.getInvitationService().getInvitationMessages(guest, "guest@example.com").execute().body()
                .getData().get(0).getInvitation().getId();
        // This accept produces the history entry that both history tests wait for.
        ApiUtils.getInvitationService().acceptInvitationPeople(guest, id).execute();
        return home;
    }

    private RecyclerView history() {
        // Returns null until NotificationFragment is shown, so the waitFor conditions can call it
        // again and again before the screen exists.
        NotificationFragment history = shown(notification.get().getSupportFragmentManager(), NotificationFragment.class);
        return history == null ? null : history.requireView().findViewById(R.id.list_statistic);
    }

    /** The data a cloud push carries. */
    private static Bundle data(String type, String title, String message, String homeToken) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("title", title);
        data.putString("message", message);
        data.putString("homeToken", homeToken);
        // RemoteMessage takes its sender from the from key.
        data.putString("from", "cloud");
        return data;
    }

    /** Hands the push to the app's service, as Firebase would, and returns the tap of the one tray notification it raised. */
    private static Intent pushed(Bundle data) {
        Context context = RuntimeEnvironment.getApplication();
        // initializeApp refuses a second default app in the same process, so it runs only when no
        // FirebaseApp exists yet.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("none").setProjectId("none").build());
        }
        // The service runs with a session token and home-1 in place; callers that need other
        // values overwrite them after this returns.
        AppTokenManager.getInstance().setAccessToken(context, "session");
        AppTokenManager.getInstance().setHomeToken(context, "home-1");
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

        // The service's reaction is what posts the tray notification that is read back below.
        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is expected, so a test that pushes twice has to cancel the
        // first one before the second push.
        assertEquals(1, tray.size());
        // getSavedIntent yields the Intent wrapped by the notification's PendingIntent, which is
        // the intent a tap would send.
        Intent tap = shadowOf(tray.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    /**
     * A camera's push has the home's devices fetched with a 5 s timeout; the history that a later push opens still
     * waits as long as the app's other cloud calls do: answered after 6 s, its entry is listed.
     */
    @Test
    public void historyAnsweredSlowlyAfterACameraPushIsListed() throws Exception {
        String home = homeWhoseGuestAccepted();
        // Copy-on-write because the server's handler threads append to it while the test thread
        // streams over it.
        List<String> asked = new CopyOnWriteArrayList<>();
        // A cached pool gives each request its own thread, so a request sleeping six seconds does
        // not hold back the others.
        ExecutorService threads = Executors.newCachedThreadPool();
        HttpServer slow = historyAfterSixSeconds(cloud, asked, threads);
        try {
            // The property points the app's cloud base URL at the delaying server, so the app's
            // requests pass through the handler and are recorded in asked.
            System.setProperty(ApiUtils.API_URL_PROPERTY, "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            Intent camera = pushed(data("CAMERA_DETECTOR", "Camera", "Motion at the door", home));
            AppTokenManager.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), owner);
            AppTokenManager.getInstance().setHomeToken(RuntimeEnvironment.getApplication(), home);
            notification = Robolectric.buildActivity(NotificationActivity.class, camera).setup();
            // Waits until the camera screen's device request, a path containing /assignments, has
            // reached the server, before that activity is torn down.
            waitFor(() -> asked.stream().anyMatch(path -> path.contains("/assignments")));
            notification.destroy();
            ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

            // cancelAll above empties the tray, so pushed again sees exactly one notification.
            Intent tap = pushed(data("InvitationChangeRole", "Invitation", "Your role in Sea house changed", home));
            AppTokenManager.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), owner);
            AppTokenManager.getInstance().setHomeToken(RuntimeEnvironment.getApplication(), home);
            notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup();
            // Passes only if the history entry is listed even though the server answered the
            // notification-service request six seconds late.
            waitFor(() -> history() != null && history().getAdapter() != null && history().getAdapter().getItemCount() == 1);
        } finally {
            // stop with no delay; shutdownNow then interrupts any handler still sleeping, which
            // closes its exchange without an answer.
            slow.stop(0);
            threads.shutdownNow();
        }
    }

    /** The cloud seen through a server that hands each request on, the notification history's after 6 s. */
    private static HttpServer historyAfterSixSeconds(CloudServer cloud, List<String> asked, Executor threads) throws Exception {
        // Bound to loopback on port 0, so the system picks a free port, read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        // The single context at / catches every path, so every request is recorded and forwarded.
        server.createContext("/", exchange -> {
            // The URI's string form keeps the query, so query parameters are forwarded unchanged.
            String path = exchange.getRequestURI().toString();
            asked.add(path);
            // Only notification-service requests are delayed, by 6000 ms; every other request is
            // forwarded at once.
            if (path.contains("/notification-services/")) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    exchange.close();
                    return;
                }
            }
            // substring(1) drops the path's leading slash before it is appended to
            // cloud.baseUrl().
            HttpURLConnection onward = (HttpURLConnection) new URL(cloud.baseUrl() + path.substring(1)).openConnection();
            onward.setRequestMethod(exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> {
                // Accept-Encoding is left out so the server does not compress its answer; only
                // Content-Type is copied back, so a compressed body would reach the app without
                // its encoding header.
                if (!name.equalsIgnoreCase("Accept-encoding")) values.forEach(value -> onward.addRequestProperty(name, value));
            });
            byte[] body = exchange.getRequestBody().readAllBytes();
            // doOutput is set only when there is a body, since writing to an HttpURLConnection
            // would turn a GET into a POST.
            if (body.length > 0) {
                onward.setDoOutput(true);
                try (OutputStream out = onward.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = onward.getResponseCode();
            // Below 400 the body comes from getInputStream; from 400 on it comes from
            // getErrorStream, because getInputStream throws for those codes.
            InputStream in = code < 400 ? onward.getInputStream() : onward.getErrorStream();
            // getErrorStream may return null, which is forwarded as an empty body.
            byte[] answer = in == null ? new byte[0] : in.readAllBytes();
            if (onward.getContentType() != null) exchange.getResponseHeaders().set("Content-Type", onward.getContentType());
            // HttpExchange treats -1 as no body and 0 as a chunked body, so an empty answer is
            // sent with -1.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        // Started only after the context is registered, so no request reaches a server without a
        // handler.
        server.start();
        return server;
    }
}
