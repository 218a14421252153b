/*
 * Routes incoming notifications to handler objects and loads the home's device list when a handler
 * needs it. Push notifications arrive as a Bundle: mustChangeHome parses its JSON into
 * notificationModel, and handleNotificationByBundle reads that stored model, so mustChangeHome has
 * to be called first. Local events go through handleLocalNotification, which keeps one local
 * handler and replaces it only when the event kind changes. Camera pushes and new local handlers
 * start getListDeviceOnHome on the IO dispatcher, which gives the fetched devices to the handler
 * and runs it again, or reports failures on Main through errorCallback.
 */
package com.galrelia.smarthome.ui.notification

import android.os.Bundle
import com.google.gson.Gson
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.automation.MsgTriggerAutomation
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.vm.ota.OtaNotification
import com.galrelia.smarthome.ui.notification.task.AutomationNotificationHandler
import com.galrelia.smarthome.ui.notification.task.BaseLocalNotificationHandler
import com.galrelia.smarthome.ui.notification.task.BaseNotificationHandler
import com.galrelia.smarthome.ui.notification.task.CamNotificationHandler
import com.galrelia.smarthome.ui.notification.task.InviteNotificationHandler
import com.galrelia.smarthome.ui.notification.task.LocalMsgNotificationHandler
import com.galrelia.smarthome.ui.notification.task.LocalOtaNotificationHandler
import com.galrelia.smarthome.ui.notification.task.LocalTriggerAutomationHandler
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

class NotificationPresenter: CoroutineScope {
    /**
     * A SupervisorJob means one failed device-list coroutine does not cancel the others launched
     * from this scope.
     */
    val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job
    val TAG = "NotificationPresenter"
    private var notificationHandler: BaseNotificationHandler? = null
    /**
     * Kept between calls, so repeated events of the same kind reuse this handler and any device
     * list it already has.
     */
    private var localNotificationHandler: BaseLocalNotificationHandler? = null
    private lateinit var currentHomeToken: String
    /**
     * The JvmName annotations rename the property's generated accessors, so they do not clash on
     * the JVM with the explicit getNotificationModel and setNotificationModel below.
     */
    @get:JvmName("notificationModelValue")
    @set:JvmName("notificationModelValue")
    var notificationModel: NotificationModel? = null
    fun getNotificationModel() = notificationModel
    fun setNotificationModel(model: NotificationModel?) { notificationModel = model }

    // phai doi home khi thong bao khong thuoc home hien tai va khong phai loai loi moi (Invitation)
    fun mustChangeHome(mActivity: BaseActivity, bundle: Bundle): Boolean {
        currentHomeToken = AppTokenManager.getInstance().getHomeToken(mActivity)
        // If "noti_data" is absent, Gson returns null and the model becomes null.
        notificationModel = Gson().fromJson(bundle.getString("noti_data"), NotificationModel::class.java)

        LogUtils.e("$TAG mustChangeHome \ntype: ${notificationModel?.type}\nmessage: ${notificationModel?.message}")

        // Example: home token "B", model homeToken "A", type "CAMERA_DETECTOR" gives true, while
        // type "Invitation" gives false. A null model makes the home check fail and matches none
        // of the invitation types, so the result is true.
        return !(notificationModel?.let { currentHomeToken == it.homeToken } ?: false)
                && notificationModel?.type != "Invitation" && notificationModel?.type != "InvitationCanceled" && notificationModel?.type != "InvitationChangeRole"
    }

    fun handleNotificationByBundle(mActivity: BaseActivity, bundle: Bundle, errorCallback: (type: String) -> Unit) {
        // Does nothing until mustChangeHome has stored a model.
        notificationModel?.also {
            LogUtils.e("$TAG handleNotificationByBundle \ntype: ${it.type}\nmessage: ${it.message}")

            when(it.type) {
                "CAMERA_DETECTOR" -> {
                    notificationHandler = CamNotificationHandler()
                    // The handler runs once right away below, then again from the fetch once the
                    // cameras have been set. The type fallback is only the value passed to
                    // errorCallback.
                    getListDeviceOnHome(mActivity, type = it.type ?: "CAMERA_DETECTOR", fromSystem = true, errorCallback = errorCallback)
                }
                "AutomationTriggered" -> notificationHandler = AutomationNotificationHandler()
                "Invitation", "InvitationChangeRole", "InvitationCanceled" -> notificationHandler = InviteNotificationHandler()
                else -> { notificationHandler = null; mActivity.onBackPressed() }
            }
            // cac loai trigger tu he thong
            notificationHandler?.handleTriggerNotification(mActivity, it)
        }
    }

    fun handleLocalNotification(mActivity: BaseActivity, data: Any?, callback: BaseLocalNotificationHandler.LocalNotificationCallback, errorCallback: (type: String) -> Unit) {
        // A null event is ignored.
        if(data != null) {
            when (data) {
                is OtaNotification -> {
                    if (localNotificationHandler !is LocalOtaNotificationHandler) {
                        // OTA events never fetch devices.
                        localNotificationHandler = LocalOtaNotificationHandler()
                    }
                }
                is MsgTriggerAutomation -> {
                    if (localNotificationHandler !is LocalTriggerAutomationHandler) {
                        localNotificationHandler = LocalTriggerAutomationHandler()

                        // The fetch starts only when the handler is newly created. Later
                        // automation events rely on the list this first fetch stored.
                        getListDeviceOnHome(mActivity, data, type = "", fromSystem = false, errorCallback = errorCallback, callback = callback)
                    }
                }
                else -> {
                    if (localNotificationHandler !is LocalMsgNotificationHandler) {
                        localNotificationHandler = LocalMsgNotificationHandler()

                        getListDeviceOnHome(mActivity, data, type = "", fromSystem = false, errorCallback = errorCallback, callback = callback)
                    }
                }
            }

            // This runs before the fetch finishes. For a new automation or message handler, the
            // fetch ends by calling the handler again with the same data.
            localNotificationHandler?.handleTriggerLocalNotification(mActivity, data, callback)
        }
    }

    fun clearNotificationHandler() {
        notificationHandler?.clearData()
        localNotificationHandler?.clearData()
    }

    private fun getListDeviceOnHome(mActivity : BaseActivity, data: Any? = null, type: String, fromSystem : Boolean,
                                    callback: BaseLocalNotificationHandler.LocalNotificationCallback? = null, errorCallback: (type: String) -> Unit) {
        launch(Dispatchers.IO) {
            val activity = WeakReference(mActivity).get() ?: return@launch
            val authToken = AppTokenManager.getInstance().getAccessToken(activity)
            val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
            val deviceService = ApiUtils.getDeviceServiceTimeout(5000)
            // If deviceService is null, response is null too and the else branch reports type with
            // no 401 check.
            val listAssignments = deviceService?.getListAssignments(authToken, homeToken, 0, 500)
            try {
                // awaitResponse suspends here. Network failures throw and are reported from the
                // catch block.
                val response = listAssignments?.awaitResponse()
                if (response?.isSuccessful == true) {
                    val body = response.body()
                    // A body that is not a list throws ClassCastException, which the catch below
                    // handles.
                    var listDevice = body?.data?.assignmentList as MutableList<DeviceEntity>?
                    notificationModel.also { model ->
                        if (listDevice != null && (!fromSystem || (model != null && notificationHandler != null))) {
                            if (fromSystem && model != null) {
                                (notificationHandler as CamNotificationHandler).setCameraFromNotification(model, listDevice)
                                if(!activity.isFinishing) {
                                    // This call runs on the IO coroutine, not on the main thread.
                                    notificationHandler!!.handleTriggerNotification(activity, model)
                                }
                            } else {
                                // Only the two handler kinds that start a fetch take the list. The
                                // OTA handler gets none.
                                if (localNotificationHandler is LocalTriggerAutomationHandler) (localNotificationHandler as LocalTriggerAutomationHandler).setListDevice(listDevice)
                                else (localNotificationHandler as? LocalMsgNotificationHandler)?.setListDevice(listDevice)
                                localNotificationHandler?.also {
                                    if(callback != null) it.handleTriggerLocalNotification(mActivity, data!!, callback)
                                }
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // A 401 maps to CALL_API_401. Other failures pass type, which is "" on the
                        // local path.
                        errorCallback(if(response?.code() == 401) NotificationActivity.CALL_API_401 else type)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("""$TAG: $e""")
                withContext(Dispatchers.Main) {
                    errorCallback(type)
                }
            }
        }
    }
}
