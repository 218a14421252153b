/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. onMessageReceived
 * turns the data payload into a NotificationModel, drops call messages, and then routes by the
 * model's type. Depending on the type, the model is saved to shared preferences under
 * "notification_model" or "notification_trigger", posted on the default EventBus, and shown
 * through sendNotification as a tray notification that opens NotificationActivity with the model
 * as JSON. onCreate must run first, because it creates the shared Gson used for saving and
 * notifying. Refreshed tokens go to the user preferences and to shared preferences under
 * "firebase".
 */
package com.galrelia.smarthome.service.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.event.automation.MsgTriggerAutomation;
import com.galrelia.smarthome.service.event.notification.MsgNotification;
import com.galrelia.smarthome.service.model.invitation.NotificationModel;
import com.galrelia.smarthome.service.vm.ota.OtaNotification;
import com.galrelia.smarthome.ui.notification.CloudMessageHandler;
import com.galrelia.smarthome.ui.notification.NotificationActivity;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AppFirebaseMessagingService.class.getSimpleName();
    /**
     * Shared serializer used for saving models and building notification extras; it is created in
     * onCreate, so it is null before then.
     */
    private Gson mGson;

    private HashMap<String, Integer> mapIdNotification;

    public static final String KEY_HOME_TOKEN = "homeToken";
    public static final String KEY_CAMERA_ID = "camera_id";
    public static final String KEY_MESSAGE = "message";
    public static final String CAMERA_DETECTOR = "CAMERA_DETECTOR";
    /**
     * Matched with contains in onMessageReceived, so every type holding this text, such as
     * InvitationRejected or InvitationCanceled, takes the invitation path.
     */
    public static final String INVITATION = "Invitation";
    public static final String INVITATION_REJECTED = "InvitationRejected";
    public static final String INVITATION_ACCEPTED = "InvitationAccepted";
    public static final String INVITATION_CANCELED = "InvitationCanceled";
    public static final String INVITATION_CHANGE_ROLE = "InvitationChangeRole";
    public static final String AUTOMATION_TRIGGERED = "AutomationTriggered";
    public static final String AUTOMATION_EXEC_RESULT = "automationExecResult";
    /**
     * Extra key under which sendNotification stores the model JSON for NotificationActivity.
     */
    public static final String NOTIFY_KEY = "noti_data";

    public static final String TRANSFER_HOME_RESULT = "TransferHomeResult";
    public static final String RECEIVE_HOME = "ReceiveHome";
    public static final String REJECT_HOME = "RejectHome";
    public static final String NOTIFY_DEVICE_OFFLINE = "DeviceOffline";


    public static final String TAMPER = "Tamper";
    public static final String LOW_POWER = "LowPower";
    public static final String UPDATED = "Updated";
    public static final String NOTIFY_CAMERA_DETECOR = "CAMERA_DETECTOR";
    public static final String NOTIFY_ALARM_THRESHOLD = "AlarmThreshold";
    public static final String NOTIFY_NEW_OTA = "NewOta";

    @Override
    public void onCreate() {
        super.onCreate();
        mapIdNotification = new HashMap<>();
        mGson = new Gson();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        NotificationModel notificationModel = null;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Gson gson = new Gson();
            // The data payload is a string map. Turning it into a JSON tree lets Gson bind its
            // keys to NotificationModel fields, and the same tree is reused to read the sip-from
            // key.
            JsonElement jsonElement = gson.toJsonTree(remoteMessage.getData());
            notificationModel = gson.fromJson(jsonElement, NotificationModel.class);

            JsonElement callFrom = jsonElement.getAsJsonObject().get("sip-from");
            // Returning here also skips every preference write and event below, so a call message
            // leaves no trace.
            if (callFrom != null && !TextUtils.isEmpty(callFrom.getAsString())) {
                //do not show a notification for an incoming call
                return;
            }

        }


        //If type is Invitation, InvitationChangeRole
        String type = "";
        // With no data payload the model stays null and these stay empty, so the final check shows
        // nothing.
        String title = "";
        String message = "";
        if (notificationModel != null) {
            type = notificationModel.getType();
            title = notificationModel.getTitle();
            message = notificationModel.getMessage();
            if (!TextUtils.isEmpty(type)) {
                // Some types are matched by contains and others by equals. For example,
                // "InvitationAccepted" contains "Invitation" and matches, while "Tamper" must
                // match exactly. A match is saved, posted as a MsgNotification, and, unless it is
                // a home receive or transfer result, shown in the tray.
                if (type.contains(INVITATION) || type.contains(UPDATED) || type.contains(LOW_POWER) || type.equals(TAMPER)
                        || INVITATION_CHANGE_ROLE.equals(type) || NOTIFY_ALARM_THRESHOLD.equals(type)
                        || type.contains(RECEIVE_HOME)
                        || type.contains(TRANSFER_HOME_RESULT)
                        || type.contains(REJECT_HOME)) {
                    // The model is saved before the empty-message check, so the latest one is
                    // stored even when nothing is posted or shown.
                    saveNotificationInfo("notification_model", notificationModel);
                    // An empty message ends handling here, except for InvitationChangeRole, which
                    // is still posted and shown with an empty body.
                    if (TextUtils.isEmpty(notificationModel.getMessage())) {
                        if (!INVITATION_CHANGE_ROLE.equals(type)) {
                            return;
                        }
                    }

                    MsgNotification msgNotification = new MsgNotification(message);
                    msgNotification.setType(notificationModel.getType());
                    msgNotification.setInviteId(notificationModel.getInviteId());
                    EventBus.getDefault().post(msgNotification);

                    // ReceiveHome and TransferHomeResult reach the app only through the event;
                    // RejectHome and the other matched types also get a tray notification.
                    if (!type.contains(RECEIVE_HOME) && !type.contains(TRANSFER_HOME_RESULT)) {
                        sendNotification(title, message, notificationModel);
                    }
                    return;
                } else if (NOTIFY_NEW_OTA.equals(type)) {
                    // New OTA types are only posted as an OtaNotification event; nothing is stored
                    // or shown.
                    OtaNotification otaNotification = new OtaNotification(true, 0);
                    EventBus.getDefault().post(otaNotification);
                    return;
                } else if (NOTIFY_DEVICE_OFFLINE.equals(type)) {
                    // Offline alerts are stored and posted with their title, but they get no tray
                    // notification.
                    saveNotificationInfo("notification_model", notificationModel);

                    MsgNotification msgNotification = new MsgNotification(message);
                    msgNotification.setType(type);
                    msgNotification.setTitle(title);
                    EventBus.getDefault().post(msgNotification);
                    return;
                }else if(CAMERA_DETECTOR.equals(type)){
                    // Camera detections are stored under the trigger key and then fall through.
                    // Because the type matches neither automation value, they are shown only if
                    // the message is non-empty.
                    saveNotificationInfo("notification_trigger",notificationModel);
                }

            }

            // This check runs for any parsed model, including one with an empty type, but only
            // these two exact types match. Both are stored under notification_trigger and
            // signalled with MsgTriggerAutomation(true). Only AutomationTriggered is also shown,
            // even when its message is empty.
            if (AUTOMATION_TRIGGERED.equals(type)
                    || AUTOMATION_EXEC_RESULT.equals(type)) {

                String dataAuto = PreferencesUtiles.getSpString(this, "notification_trigger", "");
                NotificationModel mNotificationModel = null;
                if (!TextUtils.isEmpty(dataAuto)) {
                    mNotificationModel = mGson.fromJson(dataAuto, NotificationModel.class);
                }
                saveNotificationInfo("notification_trigger", notificationModel);
                sendEventBusNotifyAuto();

                if (AUTOMATION_TRIGGERED.equals(type)) {
                    sendNotification(title, message, notificationModel);
                }
                return;
            }

            message = notificationModel.getMessage();
        }

        // Reached by unmatched types and by camera detections. The message can only be non-empty
        // when a model was parsed, so sendNotification never receives null here.
        if (!TextUtils.isEmpty(message)) {
            sendNotification(title, message, notificationModel);
        }

    }

    private void handleNotification(NotificationModel map) {
        new CloudMessageHandler(getApplicationContext()).handleNotification(map);
    }

    /**
     * Overwrites the previous value under the key, so each key holds only the latest model.
     */
    private void saveNotificationInfo(String key, NotificationModel map) {
        String dataMap = mGson.toJson(map);
        PreferencesUtiles.setSpString(getApplicationContext(), key, dataMap);
    }

    private void deleteFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted right after the trigger model is saved, so a subscriber that then reads
     * notification_trigger sees the new value.
     */
    private void sendEventBusNotifyAuto() {
        MsgTriggerAutomation msgTriggerAutomation = new MsgTriggerAutomation(true);
        EventBus.getDefault().post(msgTriggerAutomation);
    }

    /**
     * Called when the registration token is refreshed, including when it is first generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is handed to the user preferences first and is then also kept in shared
        // preferences under "firebase".
        sendRegistrationToServer(token);
        PreferencesUtiles.setSpString(getApplicationContext(), "firebase", token);
    }

    /**
     * Stores the new token through the user preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        UserPreferencesUtils.updateFirebaseToken(getApplicationContext(), token);
    }

    /**
     * Builds and shows one tray notification. Every call site in this class passes a non-null
     * model, and getIdNotificationByType reads that model without a null check.
     */
    private void sendNotification(String title, String messageBody, NotificationModel notificationModel) {
        Intent intent = new Intent(AppFirebaseMessagingService.this, NotificationActivity.class);
        if(notificationModel != null){
            intent.putExtra(NOTIFY_KEY, mGson.toJson(notificationModel));
        }
        // The request code comes from elapsedRealtime and differs on each call, so each
        // notification gets its own PendingIntent, and FLAG_UPDATE_CURRENT does not replace the
        // extras of one already shown. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) SystemClock.elapsedRealtime(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String idNotification = "";
        // The type doubles as the channel id; for example, "Tamper" posts to a channel with that
        // id. Without a type, the default channel id resource is used.
        if(notificationModel == null || notificationModel.getType() == null){
            idNotification  = getString(R.string.default_notification_channel_id);
        }else {
            idNotification = notificationModel.getType();
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppFirebaseMessagingService.this, idNotification)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_app);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.vinsmart_red));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_app);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.vinsmart_red));
        }




        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // From Android O, a notification needs an existing channel, so one with the same id is
        // created before notify. Creating a channel whose id already exists leaves its importance
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(idNotification,
                    "Smarthome notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }

        // The id is random on each call, so a new notification almost never replaces an earlier
        // one of the same type.
        notificationManager.notify(getIdNotificationByType(notificationModel), notificationBuilder.build());

    }

    private int getIdNotificationByType(NotificationModel notificationModel) {
        String type = notificationModel.getType();
        String deviceToken = notificationModel.getDeviceToken();
        String sensors = notificationModel.getSensors();
        String message = notificationModel.getMessage();

        // Builds a key such as "Tamper_abc_door" from the type, device token and sensors.
        // getIdFromMap ignores the key and returns a random int, which may be negative.
        String key = String.format("%s_%s_%s", type, deviceToken, sensors);
        return getIdFromMap(key);
    }

    private int getIdFromMap(String key) {
        return new Random().nextInt();
    }
}
