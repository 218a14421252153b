package com.galrelia.smarthome.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.firebase.AppFirebaseMessagingService;
import com.galrelia.smarthome.service.model.invitation.NotificationModel;
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment;
import com.galrelia.smarthome.ui.setting.invitation.InvitationAcceptFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 34: Firebase can't be had, so the push is the app's own onMessageReceived called with the data
 * a cloud push carries. An "automation triggered" push raises a tray notification whose tap opens
 * NotificationActivity, which shows the automation's warning screen with the push's message; an
 * invitation's opens it on the invitation's accept screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private ActivityController<NotificationActivity> notification;

    @After
    public void tearDown() {
        notification.destroy();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void automationTriggeredPushOpensTheWarningScreen() {
        Intent tap = pushed(data("AutomationTriggered", "Door", "The front door opened", "home-1"));
        NotificationModel pushed = new Gson().fromJson(tap.getStringExtra("noti_data"), NotificationModel.class);
        assertEquals("The front door opened", pushed.getMessage());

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

        notification = Robolectric.buildActivity(NotificationActivity.class, pushed(data)).setup();
        NotificationActivity activity = notification.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InvitationAcceptFragment);
    }

    /** The data a cloud push carries. */
    private static Bundle data(String type, String title, String message, String homeToken) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("title", title);
        data.putString("message", message);
        data.putString("homeToken", homeToken);
        data.putString("from", "cloud");
        return data;
    }

    /** Hands the push to the app's service, as Firebase would, and returns the tap of the one tray notification it raised. */
    private static Intent pushed(Bundle data) {
        Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("none").setProjectId("none").build());
        }
        AppTokenManager.getInstance().setAccessToken(context, "session");
        AppTokenManager.getInstance().setHomeToken(context, "home-1");
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, tray.size());
        Intent tap = shadowOf(tray.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }
}
