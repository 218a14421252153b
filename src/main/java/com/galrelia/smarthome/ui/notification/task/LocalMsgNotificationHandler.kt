/*
 * Turns an incoming MsgNotification into on-screen feedback. A NotificationModel stored as JSON is
 * read once, and its type picks a logout dialog, an alert banner passed to the
 * LocalNotificationCallback, or a toast; invitation types get a localized message built first.
 * Tapping the banner opens an invitation screen, the notification list, or a device, camera or
 * automation warning screen in R.id.container. State kept across calls: the device list set from
 * outside, used to match a deviceToken to a device, and the last invitation id, copied into the
 * model on tap. "notification_trigger" is cleared before alert routing and read back when a
 * failed-scene alert is confirmed.
 */
package com.galrelia.smarthome.ui.notification.task

import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.annimon.stream.Stream
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.event.device.MsgOpenCameraFragment
import com.galrelia.smarthome.service.event.notification.MsgNotification
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment
import com.galrelia.smarthome.ui.dashboard.FragmentDisplayAlert
import com.galrelia.smarthome.ui.dashboard.FragmentNotifyAlert
import com.galrelia.smarthome.ui.deploy.operator.OperatorFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.camera.event.NewCameraFragmentFromNotification
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.mode.ExecuteSceneDeviceDialog
import com.galrelia.smarthome.ui.setting.invitation.InvitationAcceptFragment
import com.galrelia.smarthome.ui.setting.notification.NotificationFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import org.greenrobot.eventbus.EventBus

class LocalMsgNotificationHandler: BaseLocalNotificationHandler() {

    /**
     * Devices searched by deviceToken in checkChangeHomeForAlert and transitToCamera; until
     * setListDevice is called it stays empty and those lookups open nothing.
     */
    private var mListDevice: List<DeviceEntity> = emptyList()
    /**
     * Set only for the plain "Invitation" type and copied into every non-offline model when its
     * banner is tapped, so a tap uses the most recent invitation id this handler saw, not
     * necessarily that banner's own.
     */
    private var mInviteId = ""

    /**
     * Leaves mListDevice and mInviteId as they are.
     */
    override fun clearData() {
    }

    override fun handleTriggerLocalNotification(
        activity: BaseActivity,
        data: Any,
        callback: LocalNotificationCallback
    ) {
        // Any other payload is ignored with no feedback.
        if (data !is MsgNotification) {
            return
        }
        // The payload's type only gates the work; the content shown comes from the stored model,
        // except for "DeviceOffline".
        if (!TextUtils.isEmpty(data.type)) {
            val notifyStr =
                PreferencesUtiles.getSpString(activity, "notification_model", "")
            // Removed right after reading, so each stored model is handled at most once even if
            // the parse below fails.
            PreferencesUtiles.removePref(activity, "notification_model")
            // Every failure below, including a parse of an empty stored string that yields null
            // for the non-null NotificationModel, ends in the outer catch and shows nothing.
            try {
                val gson = Gson()
                val notifyModel: NotificationModel = gson.fromJson(notifyStr, NotificationModel::class.java)
                // A model without a type throws here, so the notification is dropped.
                var type = notifyModel.type!!
                var title = notifyModel.title
                var message = notifyModel.message
                // Compared with the model's homeToken to tell whether the notification is about
                // the home currently in use.
                val token = AppTokenManager.getInstance().getHomeToken(activity)

                // For the current home the transfer result is set to true before the dialog whose
                // OK asks the callback to log out; for any other home only a warning toast is
                // shown. Both cases return here.
                if (type.contains("RejectHome")) {
                    if (notifyModel.homeToken == token){
                        try {
                            OperatorFragment.setTransferToEndUserResult(true, "")
                        } catch (e: Exception){
                            e.printStackTrace()
                        }
                        showDialogRejectHome(
                            activity,
                            notifyModel.message ?: "",
                            callback
                        )
                    } else {
                        CustomToast.makeText(activity, notifyModel.message, Toast.LENGTH_LONG, CustomToast.TypeToast.WARNING).show()
                    }
                    return
                }
                if (type == "TransferHomeResult"){
                    try {
                        // The checks short-circuit left to right, so a null title only throws when
                        // the message contains neither success phrase; a throw is caught and no
                        // result is set. No banner or toast follows for this type.
                        val isTransfer = notifyModel.message!!.contains("success") || notifyModel.message!!.contains("thành công") || notifyModel.title!!.contains("success") ||  notifyModel.title!!.contains("thành công")
                        OperatorFragment.setTransferToEndUserResult(isTransfer, notifyModel.message!!)
                    } catch (e: Exception){
                        e.printStackTrace()
                    }

                    return
                }
                if (type.contains("Invitation")) {
                    // areaName wins over homeName; an empty string results when both are missing.
                    var homeName = notifyModel.areaName ?: ""
                    if (TextUtils.isEmpty(homeName)) {
                        homeName = notifyModel.homeName ?: ""
                    }
                    val title = activity.getString(R.string.invitation_title)
                    // Builds "first last" and trims it: first "An" with no last name gives "An "
                    // and then "An". If both are empty the owner's username is used.
                    var ownerAdmin = ""
                    if (!TextUtils.isEmpty(notifyModel.ownerFirstName)) {
                        ownerAdmin = notifyModel.ownerFirstName + " "
                    }
                    if (!TextUtils.isEmpty(notifyModel.ownerLastName)) {
                        ownerAdmin += notifyModel.ownerLastName
                    }
                    ownerAdmin = ownerAdmin.trim { it <= ' ' }
                    if (TextUtils.isEmpty(ownerAdmin)) {
                        ownerAdmin = notifyModel.ownerUsername.orEmpty()
                    }
                    // Exact matches only; any other type containing "Invitation" keeps the stored
                    // model's message and still reaches the alert branch below.
                    when (type) {
                        "Invitation" -> {
                            // A null inviteId throws here, so the whole notification is dropped by
                            // the outer catch.
                            mInviteId = data.inviteId!!
                            notifyModel.inviteId = data.inviteId
                            var role = ""
                            // Role stays empty when invitationRole is null; "ADMIN" matches admin
                            // because case is ignored, and any other value reads as member.
                            if (notifyModel.invitationRole != null) {
                                role = if (notifyModel.invitationRole.equals(
                                        "admin",
                                        ignoreCase = true
                                    )
                                ) {
                                    activity.getString(R.string.admin)
                                } else {
                                    activity.getString(R.string.member)
                                }
                            }
                            message =
                                activity.getString(R.string.invite_notify_inviting, role, homeName, ownerAdmin)
                        }
                        "InvitationChangeRole" -> {
                            // The current-home wording is used only when the saved token is
                            // non-empty and equals the model's homeToken.
                            message = if (!TextUtils.isEmpty(token)
                                && token == notifyModel.homeToken
                            ) {
                                activity.getString(R.string.invite_notify_change_role_home_curent)
                            } else {
                                activity.getString(
                                    R.string.invite_notify_change_role_home_other,
                                    homeName
                                )
                            }
                        }
                        "InvitationAccepted" -> {
                            // The invitee's first name is preferred, with their username as
                            // fallback.
                            ownerAdmin = notifyModel.inviteeFirstName.orEmpty()
                            if (TextUtils.isEmpty(ownerAdmin)) {
                                ownerAdmin = notifyModel.inviteeUsername.orEmpty()
                            }
                            message = activity.getString(R.string.invitation_response_accepted, ownerAdmin)
                        }
                        "InvitationRejected" -> {
                            ownerAdmin = notifyModel.inviteeFirstName.orEmpty()
                            if (TextUtils.isEmpty(ownerAdmin)) {
                                ownerAdmin = notifyModel.inviteeUsername.orEmpty()
                            }

                            message = activity.getString(R.string.invitation_response_rejected, ownerAdmin)
                        }
                        "InvitationCanceled" -> {
                            // Uses the owner name and home name built above, not the invitee's.
                            message =
                                activity.getString(R.string.invitation_response_deleted, ownerAdmin, homeName)
                        }
                    }
                } else if ("DeviceOffline" == data.type) {
                    message = data.message
                    title = data.title
                    type = data.type!!
                }

                // The built message replaces the model's; when it is empty the payload's message
                // is used, so the banner and toast always carry some text source.
                if (!TextUtils.isEmpty(message)) {
                    notifyModel.message = message
                } else {
                    notifyModel.message = data.message
                }

                // Role change or cancellation for the home in use forces a logout dialog instead
                // of the banner, and returns before it.
                if ((token == notifyModel.homeToken) && ("InvitationChangeRole" == type || "InvitationCanceled" == type)) {
                    // show dialog logout
                    showDialogChangeRoleOrCancelInvite(
                        activity,
                        message ?: ""
                    )
                    return
                }

                // Invitation types, "Updated" with a role, device alerts and offline notices get a
                // banner; every other type falls through to a success toast.
                if (type.contains("Invitation")
                    || ("Updated" == type && notifyModel.invitationRole != null)
                    || type == "LowPower"
                    || type == "Tamper"
                    || type == "AlarmThreshold"
                    || type == "CAMERA_DETECTOR"
                    || type == "DeviceOffline"
                ) {
                    // dialog notify
                    displayNotifyAlert(activity, notifyModel, callback)
                } else {
                    var content = message
                    if (TextUtils.isEmpty(content)) {
                        content = data.message
                    }
                    val finalLocalizedMessage = content
                    // The toast is posted to the UI thread.
                    activity.runOnUiThread {
                        CustomToast.makeText(activity, finalLocalizedMessage, Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces the whole list; later tap routing sees only the latest list.
     */
    fun setListDevice(listDevice: List<DeviceEntity>) {
        this.mListDevice = listDevice
    }

    private fun showDialogRejectHome(
        activity: BaseActivity,
        message: String,
        callback: LocalNotificationCallback
    ) {
        val confirmDialog = AcceptDialog.newInstance(
            activity.getString(R.string.notification),
            message,
            activity.getString(R.string.ok)
        )
        // Confirming hands logout to the callback rather than doing it here.
        confirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                callback.shouldLogout()
            }
        })
        // Not cancelable, so the back key or an outside touch cannot skip the logout step.
        confirmDialog.isCancelable = false
        confirmDialog.show(activity.supportFragmentManager, "")
    }

    private fun showDialogChangeRoleOrCancelInvite(
        activity: BaseActivity,
        message: String
    ) {
        val confirmDialog = AcceptDialog.newInstance(
            activity.getString(R.string.notification),
            message,
            activity.getString(R.string.ok)
        )
        // Unlike the reject case, logout runs here through AccountViewModel scoped to the
        // activity; initRepo is called with the activity before doLogout.
        confirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                // logout
                val accountViewModel =
                    ViewModelProvider(activity as ViewModelStoreOwner).get(AccountViewModel::class.java)
                accountViewModel.initRepo(activity as FragmentActivity)
                accountViewModel.doLogout()
            }
        })
        confirmDialog.isCancelable = false
        confirmDialog.show(activity.supportFragmentManager, "")
    }

    private fun displayNotifyAlert(activity: BaseActivity,
                                   notificationModel: NotificationModel?,
                                   callback: LocalNotificationCallback){
        // A null model shows no banner.
        notificationModel?: return
        val fragmentNotifyAlert = FragmentNotifyAlert.newInstance(notificationModel)
        fragmentNotifyAlert.setOnNotifyClickListener(object : FragmentNotifyAlert.IOnNotifyClickListener {
            // The banner is dismissed first, then routing uses the model's own type, not the local
            // type picked in handleTriggerLocalNotification.
            override fun onClicked() {
                callback.dismissLocalNotification()
                val type = notificationModel.type
                if ("DeviceOffline" == type){
                    transitToNotificationContent(activity, callback)
                } else {
                    notificationModel.inviteId = mInviteId
                    if (!TextUtils.isEmpty(type) && type == "Invitation") {
                        val invitationAccept = InvitationAcceptFragment.newInstance(notificationModel)
                        addFragment(activity, invitationAccept)
                    } else if (!TextUtils.isEmpty(type) && (type == "LowPower"
                                || type == "Tamper"
                                || type == "AlarmThreshold"
                                || type == "CAMERA_DETECTOR")
                    ) {
                        // Only these four device alert types reach the device or camera routing;
                        // other types just dismiss.
                        checkChangeHomeForAlert(activity, notificationModel, callback)
                    }
                    if (!TextUtils.isEmpty(type) && type!!.contains("TransferHomeResult")){
                        try {
                            val isTransfer = notificationModel.message!!.contains("success") || notificationModel.message!!.contains("thành công") || notificationModel.title!!.contains("success") ||  notificationModel.title!!.contains("thành công")
                            OperatorFragment.setTransferToEndUserResult(isTransfer, notificationModel.message!!)
                        } catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onRemoved() {
                callback.dismissLocalNotification()
            }
        })
        callback.showLocalNotification(fragmentNotifyAlert)
    }

    /**
     * Also callable from outside; it clears the stored model before showing the list.
     */
    fun transitToNotificationContent(
        activity: BaseActivity,
        callback: LocalNotificationCallback
    ) {
        PreferencesUtiles.removePref(activity, "notification_model")
        callback.dismissLocalNotification()

        var transition = false
        val fragmentManager: FragmentManager = activity.supportFragmentManager

        // Only fragments currently held by the activity's fragment manager are searched, and the
        // first NotificationFragment found is used.
        val activeFragments: List<Fragment> = fragmentManager.fragments
        if (activeFragments.isNotEmpty()) {
            val notificationFragment = activeFragments.firstOrNull { fragment ->
                (fragment is NotificationFragment)
            }
            notificationFragment?.let { fragment ->
                fragment.onResume()
                // With flags 0 the pop removes entries above the one named with the class's simple
                // name and keeps that entry on top.
                fragmentManager.popBackStack(
                    NotificationFragment::class.java.simpleName, 0
                )
                transition = true
            }
        }
        // A new NotificationFragment is added only when none was found, so the list is not stacked
        // twice.
        if (!transition) {
            addFragment(activity, NotificationFragment())
        }
    }

    private fun addFragment(
        activity: BaseActivity,
        fragment: Fragment
    ) {
        // Every screen opened by this helper goes into R.id.container.
        FragmentUtils.addFragment(activity.supportFragmentManager,
            fragment, R.id.container, false, false)
    }

    private fun checkChangeHomeForAlert(
        activity: BaseActivity,
        notificationModel: NotificationModel?,
        callback: LocalNotificationCallback
    ) {
        // Routing stops when callback.isCheckChangeHome returns true for this model; a null model
        // opens nothing.
        if (notificationModel == null || callback.isCheckChangeHome(notificationModel)) {
            return
        }
        // Cleared before any branch, so the read in displayAlertExecSceneFailed only sees a value
        // written after this point.
        PreferencesUtiles.removePref(activity, "notification_trigger")
        // The automation branches are reached when displayAlertExecSceneFailed passes in the
        // stored trigger model; banner taps only bring the four device alert types.
        if ("automationExecResult" == notificationModel.type) {
            val dataMap = notificationModel.dataMap
            if (dataMap != null && !dataMap.isEmpty()) {
                val listDeviceExecFailed = DeviceUtils.getListDeviceExecFailed(dataMap)
                // A failed-scene alert is shown only when at least one device failed; otherwise
                // this type opens nothing.
                if (listDeviceExecFailed != null && !listDeviceExecFailed.isEmpty()) {
                    val message = DeviceUtils.getMessageNotifyAuto(activity, notificationModel)
                    displayAlertExecSceneFailed(
                        activity, message, listDeviceExecFailed as ArrayList<String>,
                        "", notificationModel.title!!, callback
                    )
                }
            }
        } else if ("AutomationTriggered" == notificationModel.type) {
            // An empty DeviceEntity is posted with "Dashboard" before the warning screen replaces
            // the container.
            EventBus.getDefault().post(
                MsgOpenCameraFragment(
                    DeviceEntity(),
                    "Dashboard",
                    isWarnings = false,
                    isPause = false
                )
            )
            transitToDeviceWarming(activity, notificationModel)
        } else if ("CAMERA_DETECTOR" == notificationModel.type) {
            transitToCamera(activity, notificationModel)
        } else {
            // The first device whose non-null deviceToken equals the model's is used; with no
            // match nothing opens.
            val listDevice = Stream.of(mListDevice)
                .filter { device -> device.deviceToken != null && device.deviceToken == notificationModel.deviceToken }
                .toList()
            if (listDevice != null && listDevice.isNotEmpty()) {
                val device = listDevice[0]
                val deviceType = device.deviceTypeToken
                // Sensors open SensorDetailFragment, both plug types open the switch screen,
                // dimmers open DimmerFragment; any other device type opens nothing.
                if (DeviceUtils.isSensorDevice(deviceType)) {
                    addFragment(activity, SensorDetailFragment.newInstance(device, true))
                } else if (ThingType.SmartPlug.type == deviceType || ThingType.VsmartPlug.type == deviceType) {
                    addFragment(
                        activity,
                        SmartPlugSwitchFragment.newInstance(device)
                    )
                } else if (ThingType.VinSmartDimmer.type == deviceType) {
                    addFragment(activity, DimmerFragment.newInstance(device))
                }
            }
        }
    }

    private fun transitToCamera(activity: BaseActivity, notificationModel: NotificationModel) {
        // Posted even when no matching device is found below, in which case the event is the only
        // effect.
        EventBus.getDefault().post(
            MsgOpenCameraFragment(
                DeviceEntity(),
                "Dashboard",
                isWarnings = false,
                isPause = false
            )
        )
        // Same token match as in checkChangeHomeForAlert, also skipping null entries.
        val list = mListDevice.filter {
            it != null && it.deviceToken != null && it.deviceToken == notificationModel.deviceToken
        }
        if (list.isNotEmpty()) {
            FragmentUtils.addFragment(
                activity.supportFragmentManager,
                NewCameraFragment.newInstance(list[0], null),
                R.id.container
            )
        }
    }

    private fun transitToDeviceWarming(
        activity: BaseActivity,
        notificationModel: NotificationModel
    ) {
        // Cleared again so the trigger cannot be routed a second time from the failed-scene alert.
        PreferencesUtiles.removePref(activity, "notification_trigger")
        Logger.d("DEVUSER1 transitToDeviceWarming LocalMsgNotificationHandler")
        // Posted before the warning screen replaces the container content.
        EventBus.getDefault().post(NewCameraFragmentFromNotification("NewCameraFragment", true))
        val automationWarningFragment =
            AutomationWarningFragment.newInstance(notificationModel, true)
        // Replaces rather than adds, unlike the device screens opened through addFragment.
        FragmentUtils.replaceFragment(
            activity.supportFragmentManager,
            automationWarningFragment, R.id.container, false, false
        )
    }

    private fun displayAlertExecSceneFailed(
        activity: BaseActivity, message: String?, listDeviceFailed: ArrayList<String>,
        sceneToken: String, sceneName: String?, callback: LocalNotificationCallback
    ) {
        // A null message or scene name becomes an empty string for the alert.
        val fragmentNotifyAlert = FragmentDisplayAlert.newInstance(
            message ?: "",
            listDeviceFailed, sceneToken, sceneName ?: ""
        )
        fragmentNotifyAlert.setRemoveListener(object :
            FragmentDisplayAlert.IRemoveAlert {
            override fun onRemove() {
                callback.dismissLocalNotification()
            }

            // The stored trigger is read before the banner is dismissed; with the empty sceneToken
            // that checkChangeHomeForAlert passes, a stored trigger takes precedence over the
            // failed-device list.
            override fun onConfirmed(listDeviceFailed: ArrayList<String>) {
                //show list device execute failed
                val notifyTrigger =
                    PreferencesUtiles.getSpString(
                        activity,
                        "notification_trigger", ""
                    )
                callback.dismissLocalNotification()
                if (TextUtils.isEmpty(sceneToken) && !TextUtils.isEmpty(
                        notifyTrigger
                    )
                ) {
                    //chuyen sang man hinh canh bao
                    try {
                        val gson = Gson()
                        val notifyTriggerData =
                            gson.fromJson(notifyTrigger, NotificationModel::class.java)
                                ?: return
                        checkChangeHomeForAlert(activity, notifyTriggerData, callback)
                        // Called again after routing; its return value is not used.
                        callback.isCheckChangeHome(notifyTriggerData)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Reached when a scene token is given or no trigger is stored; lists the
                    // failed devices for that scene.
                    addFragment(
                        activity,
                        ExecuteSceneDeviceDialog.newInstance(
                            listDeviceFailed,
                            sceneToken, true
                        )
                    )
                }
            }

            // Required by the listener interface; confirming with a model does nothing here.
            override fun onConfirmed(notificationModel: NotificationModel) {
            }
        })
        // The callback decides how the alert is shown, as with the banner in displayNotifyAlert.
        callback.showLocalNotification(fragmentNotifyAlert)
    }
}
