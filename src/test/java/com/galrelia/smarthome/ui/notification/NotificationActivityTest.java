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
import com.galrelia.smarthome.utils.AppTokenManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 34: Firebase can't be had, so the push is the app's own onMessageReceived called with the data
 * a cloud push carries. An "automation triggered" push raises a tray notification whose tap opens
 * NotificationActivity, which shows the automation's warning screen with the push's message.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void automationTriggeredPushOpensTheWarningScreen() {
        Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("none").setProjectId("none").build());
        }
        AppTokenManager.getInstance().setAccessToken(context, "session");
        AppTokenManager.getInstance().setHomeToken(context, "home-1");
        Bundle data = new Bundle();
        data.putString("type", "AutomationTriggered");
        data.putString("title", "Door");
        data.putString("message", "The front door opened");
        data.putString("homeToken", "home-1");
        data.putString("from", "cloud");
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, tray.size());
        Intent tap = shadowOf(tray.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        NotificationModel pushed = new Gson().fromJson(tap.getStringExtra("noti_data"), NotificationModel.class);
        assertEquals("The front door opened", pushed.getMessage());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AutomationWarningFragment);
    }
}
