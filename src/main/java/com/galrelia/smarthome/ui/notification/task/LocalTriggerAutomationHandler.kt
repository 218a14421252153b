/*
 * Turns a locally triggered automation event into UI by reading a NotificationModel stored as JSON
 * in preferences under "notification_trigger". When the activity intent carries "open_trigger",
 * the payload is routed straight to a screen. Otherwise it is shown in a reusable trigger dialog,
 * or in a failure alert for execution results. Routing is by the model's type: failed execution
 * results open FragmentDisplayAlert, "AutomationTriggered" opens AutomationWarningFragment,
 * "CAMERA_DETECTOR" opens a camera view, and any other type opens a device detail screen found by
 * deviceToken. Device lookups read the list passed to setListDevice, and the callback supplies the
 * home check and shows or dismisses alerts.
 */
package com.galrelia.smarthome.ui.notification.task

import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.annimon.stream.Stream
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.event.automation.MsgTriggerAutomation
import com.galrelia.smarthome.service.event.device.MsgOpenCameraFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment
import com.galrelia.smarthome.ui.dashboard.FragmentDisplayAlert
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.camera.event.NewCameraFragmentFromNotification
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment
import com.galrelia.smarthome.ui.dialog.NotificationDialogTrigger
import com.galrelia.smarthome.ui.mode.ExecuteSceneDeviceDialog
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import org.greenrobot.eventbus.EventBus

class LocalTriggerAutomationHandler : BaseLocalNotificationHandler() {

    /**
     * Created lazily on each handled event and dropped by clearData; the safe calls in
     * showDialogAutomationByToken do nothing while it is null.
     */
    private var notificationDialogTrigger: NotificationDialogTrigger? = null
    /**
     * Snapshot searched by deviceToken for device and camera screens; until setListDevice is
     * called it is empty and those branches open nothing.
     */
    private var mListDevice: List<DeviceEntity> = emptyList()

    override fun handleTriggerLocalNotification(
        activity: BaseActivity,
        data: Any,
        callback: LocalNotificationCallback
    ) {
        // Events of any other class are ignored, and the dialog is not created for them.
        if (data !is MsgTriggerAutomation) return
        if (notificationDialogTrigger == null) {
            notificationDialogTrigger = NotificationDialogTrigger()
        }
        // The payload comes from preferences, not from the event object; with no stored value the
        // handler below returns at once.
        val notifyTrigger = PreferencesUtiles.getSpString(
            activity,
            "notification_trigger",
            ""
        )

        LogUtils.e("handleTriggerLocalNotification $notifyTrigger")
        handleForegroundOrBackground(activity, notifyTrigger, callback)
    }

    override fun clearData() {
        notificationDialogTrigger?.dismissDialog()
        notificationDialogTrigger = null
    }

    fun setListDevice(mListDevice: List<DeviceEntity>) {
        this.mListDevice = mListDevice
    }

    private fun handleForegroundOrBackground(
        activity: BaseActivity,
        notifyData: String?,
        callback: LocalNotificationCallback
    ) {
        // Covers both a missing and an empty stored string, so nothing is parsed or shown.
        if (notifyData == null || TextUtils.isEmpty(notifyData)) return
        try {
            // Malformed JSON throws here and is caught at the end of the method, so no screen
            // opens.
            val data = Gson().fromJson(
                notifyData,
                NotificationModel::class.java
            )
            // Removing the extra after reading it means a later event on the same intent takes the
            // dialog path instead of routing again.
            if(activity.intent.getBooleanExtra("open_trigger", false)) {
                activity.intent.removeExtra("open_trigger")
                // If the callback's home check returns true, routing stops and the stored payload
                // is kept; otherwise the payload is removed first so it is not handled twice.
                if (!callback.isCheckChangeHome(data)) {
                    PreferencesUtiles.removePref(
                        activity,
                        "notification_trigger"
                    )
                    // The constant is on the left, so a null type simply fails every comparison
                    // and falls through to the device lookup.
                    if ("automationExecResult" == data.type) {
                        val dataAdds: Map<String, String>? = data.dataMap
                        // The alert appears only when the data map is non-empty and at least one
                        // failed device name comes back; otherwise this type shows nothing.
                        if (!dataAdds.isNullOrEmpty()) {
                            val deviceNames: List<String>? =
                                DeviceUtils.getListDeviceExecFailed(dataAdds)
                            if (!deviceNames.isNullOrEmpty()) {
                                val tmp = DeviceUtils.getMessageNotifyAuto(
                                    activity,
                                    data
                                )
                                // The smartName is passed as empty and the payload was removed
                                // above, so onConfirmed reads no stored payload (unless a newer
                                // one was saved meanwhile) and opens ExecuteSceneDeviceDialog.
                                displayAlertExecSceneFailed(
                                    activity,
                                    tmp,
                                    deviceNames as ArrayList<String>,
                                    "",
                                    data.title,
                                    callback
                                )
                            }
                        }
                    } else if ("AutomationTriggered" == data.type) {

                        // A camera event with a blank device is posted before the warning screen
                        // opens; transitToDeviceWarming then posts its own camera event.
                        EventBus.getDefault().post(
                            MsgOpenCameraFragment
                                (DeviceEntity(), "Dashboard", false, false)
                        )
                        transitToDeviceWarming(activity, data)
                    } else if ("CAMERA_DETECTOR" == data.type) {
                        transitToCamera(activity, data)
                    } else {
                        // Only the first device whose non-null token equals the payload token is
                        // used, so a payload with a null token matches nothing.
                        val listDeviceTemp = Stream.of(mListDevice)
                            .filter { l -> l.deviceToken != null && l.deviceToken == data.deviceToken }
                            .toList()
                        if (listDeviceTemp.isNotEmpty()) {
                            val deviceEntity = listDeviceTemp[0]
                            // Sensor types are checked first; a device type that is not a sensor,
                            // plug or dimmer opens no screen.
                            when {
                                DeviceUtils.isSensorDevice(deviceEntity.deviceTypeToken) -> {
                                    addFragment(
                                        activity,
                                        SensorDetailFragment.newInstance(deviceEntity, true)
                                    )
                                }
                                ThingType.SmartPlug.type == deviceEntity.deviceTypeToken
                                        || ThingType.VsmartPlug.type == deviceEntity.deviceTypeToken -> {
                                    addFragment(
                                        activity,
                                        SmartPlugSwitchFragment.newInstance(deviceEntity)
                                    )
                                }
                                ThingType.VinSmartDimmer.type == deviceEntity.deviceTypeToken -> {
                                    addFragment(
                                        activity,
                                        DimmerFragment.newInstance(deviceEntity)
                                    )

                                }
                            }
                        }
                    }
                }
            } else {
                // On this path the stored payload is not removed from preferences.
                showDialogWarningAutomation(activity, data, callback)
            }
        } catch (exception: Exception) {
            // Parse errors and any exception raised while routing are only logged.
            Logger.e(exception, "handleForegroundOrBackground failed")
        }
    }
    /**
     * Builds the failure alert, turning null message or title into empty strings, and hands it to
     * the callback to show. Closing the alert dismisses the local notification. Confirming it
     * either re-routes the stored payload or opens the device execution dialog, depending on
     * smartName.
     */
    fun displayAlertExecSceneFailed(
        activity: BaseActivity,
        message: String?,
        failedDevices: ArrayList<String>,
        smartName: String,
        title: String?,
        callback: LocalNotificationCallback
    ) {
        val alert = FragmentDisplayAlert.newInstance(
            message ?: "", failedDevices, smartName,
            title ?: ""
        )
        alert.setRemoveListener(object : FragmentDisplayAlert.IRemoveAlert {
            override fun onRemove() {
                callback.dismissLocalNotification()
            }

            override fun onConfirmed(failedDevices: ArrayList<String>) {
                val notifyTrigger =
                    PreferencesUtiles.getSpString(
                        activity,
                        "notification_trigger",
                        ""
                    )

                callback.dismissLocalNotification()
                // Example: with smartName "" and a stored payload, the payload is parsed and
                // routed again. With a non-empty smartName, or no stored payload,
                // ExecuteSceneDeviceDialog opens with the failed devices.
                if (TextUtils.isEmpty(smartName) && !TextUtils.isEmpty(
                        notifyTrigger
                    )
                ) {
                    try {
                        val model = Gson().fromJson(
                            notifyTrigger,
                            NotificationModel::class.java
                        )
                        // A null parse result ends the confirm handling without routing.
                        model ?: return
                        checkChangeHomeForAlert(activity, model, callback)
                        callback.isCheckChangeHome(model)
                    } catch (e: java.lang.Exception) {
                        Logger.e(e, "onConfirmed routing failed")
                    }
                } else {
                    addFragment(
                        activity,
                        ExecuteSceneDeviceDialog.newInstance(failedDevices, smartName, true)
                    )
                }
            }

            // Confirming with a model does nothing in this listener.
            override fun onConfirmed(model: NotificationModel) {}
        })
        // Display is left to the callback; this method only builds the alert and wires its
        // listener.
        callback.showLocalNotification(alert)
    }
    /**
     * Replaces the container contents rather than adding on top, and removes the stored payload
     * again, so it works whichever caller reaches it.
     */
    private fun transitToDeviceWarming(activity: BaseActivity, data: NotificationModel) {
        Logger.d("DEV01 transitToDeviceWarming LocalTriggerAutomationHandler")
        EventBus.getDefault().post(NewCameraFragmentFromNotification("NewCameraFragment", true))
        PreferencesUtiles.removePref(
            activity, "notification_trigger"
        )
        val fragment = AutomationWarningFragment.newInstance(
            data, true
        )
        FragmentUtils.replaceFragment(
            activity.supportFragmentManager,
            fragment,
            R.id.container,
            false,
            false
        )
    }

    /**
     * Adds a camera view for the first device whose token matches, passing null as the second
     * argument.
     */
    private fun transitToCamera(activity: BaseActivity, data: NotificationModel) {
        EventBus.getDefault().post(
            MsgOpenCameraFragment
                (
                DeviceEntity(), "Dashboard",
                false,
                false
            )
        )
        val deviceToken: String? = data.deviceToken
        // Like the sensor and plug lookup, devices with a null token are skipped, so a payload
        // without a token opens nothing.
        val listDeviceTemp =
            mListDevice.filter { l -> l != null && l.deviceToken != null && l.deviceToken == deviceToken }
        if (listDeviceTemp.isNotEmpty()) {
            FragmentUtils.addFragment(
                activity.supportFragmentManager, NewCameraFragment.newInstance
                    (listDeviceTemp[0], null), R.id.container
            )
        }
    }

    /**
     * Handles the path where the activity was not opened from the notification. Execution results
     * go straight to the failure alert, without the home check and without removing the stored
     * payload; every other type is queued in the trigger dialog.
     */
    private fun showDialogWarningAutomation(
        activity: BaseActivity,
        data: NotificationModel?,
        callback: LocalNotificationCallback
    ) {
        data ?: return
        val tmp = DeviceUtils.getMessageNotifyAuto(activity, data)
        if("automationExecResult" == data.type){
            val dataAdds: Map<String, String>? = data.dataMap
            if (!dataAdds.isNullOrEmpty()) {
                val deviceNames: List<String>? = DeviceUtils.getListDeviceExecFailed(dataAdds)
                if (!deviceNames.isNullOrEmpty()) {
                    displayAlertExecSceneFailed(
                        activity,
                        tmp,
                        deviceNames as ArrayList<String>,
                        "",
                        data.title,
                        callback
                    )
                }
            }
            // This return keeps execution results out of the trigger dialog, even when no failed
            // device names were found.
            return
        }
        showDialogAutomationByToken(activity, data, callback)
    }

    /**
     * Repeats the routing of handleForegroundOrBackground without needing the intent extra. It is
     * reached from the dialog's positive button and from the alert's confirm, and a null model is
     * ignored.
     */
    private fun checkChangeHomeForAlert(
        activity: BaseActivity,
        data: NotificationModel?,
        callback: LocalNotificationCallback
    ) {
        data ?: return
        if (!callback.isCheckChangeHome(data)) {
            PreferencesUtiles.removePref(
                activity,
                "notification_trigger"
            )
            if ("automationExecResult" == data.type){
                val dataAdds: Map<String, String>? = data.dataMap
                if (!dataAdds.isNullOrEmpty()) {
                    val deviceNames: List<String>? =
                        DeviceUtils.getListDeviceExecFailed(dataAdds)
                    if (!deviceNames.isNullOrEmpty()) {
                        val tmp = DeviceUtils.getMessageNotifyAuto(
                            activity,
                            data
                        )
                        displayAlertExecSceneFailed(
                            activity,
                            tmp,
                            deviceNames as ArrayList<String>,
                            "",
                            data.title,
                            callback
                        )
                    }
                }
            }else if ("AutomationTriggered" == data.type) {
                EventBus.getDefault().post(
                    MsgOpenCameraFragment
                        (
                        DeviceEntity(), "Dashboard",
                        false,
                        false
                    )
                )
                transitToDeviceWarming(activity, data)
            } else if ("CAMERA_DETECTOR" == data.type) {
                transitToCamera(activity, data)
            } else {
                val listDeviceTemp = Stream.of(mListDevice)
                    .filter { l -> l.deviceToken != null && l.deviceToken == data.deviceToken }
                    .toList()
                // If no device matches the token, the method returns without opening a screen.
                if (listDeviceTemp.isNullOrEmpty()) return
                val deviceEntity = listDeviceTemp[0]
                when {
                    DeviceUtils.isSensorDevice(deviceEntity.deviceTypeToken) -> {
                        addFragment(activity, SensorDetailFragment.newInstance(deviceEntity, true))
                    }
                    ThingType.SmartPlug.type == deviceEntity.deviceTypeToken
                            || ThingType.VsmartPlug.type == deviceEntity.deviceTypeToken -> {
                        addFragment(activity, SmartPlugSwitchFragment.newInstance(deviceEntity))
                    }
                    ThingType.VinSmartDimmer.type == deviceEntity.deviceTypeToken -> {
                        addFragment(
                            activity,
                            DimmerFragment.newInstance(deviceEntity)
                        )

                    }
                }
            }
        }
    }

    /**
     * Adds on top of the current container content, unlike transitToDeviceWarming, which replaces
     * it.
     */
    private fun addFragment(activity: BaseActivity, fragment: Fragment) {
        FragmentUtils.addFragment(
            activity.supportFragmentManager,
            fragment, R.id.container, false, false
        )
    }

    private fun showDialogAutomationByToken(
        activity: BaseActivity,
        data: NotificationModel,
        callback: LocalNotificationCallback
    ) {
        // The model is passed before the isAdded check, so a dialog that is already showing still
        // receives the newer notification.
        notificationDialogTrigger?.nextNotification(data)
        notificationDialogTrigger?.let {
            // The dialog is shown and its button handlers are attached only when it is not already
            // added.
            if (!it.isAdded) {
                it.show(activity.supportFragmentManager, "notificationDialogTrigger")
                // Broadcasts a dismiss-all string event, then routes whatever model the dialog
                // returns; a null model makes checkChangeHomeForAlert return.
                it.positiveButtonClick { it: NotificationModel? ->
                    EventBus.getDefault()
                        .post("KEY_EVENT_BUS_DISMISS_ALL_DIALOG")
                    checkChangeHomeForAlert(activity, it, callback)
                }
                // Declining runs no routing, and the stored payload is left in preferences.
                it.negativeButtonClick { it: NotificationModel? ->

                }
            }
        }
    }
}
