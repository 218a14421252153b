/*
 * Activity that opens from notification intents and from event-bus messages, and passes each to
 * NotificationPresenter for handling. onCreate and onNewIntent first require an access token,
 * otherwise they go to login. They then either handle the bundle or, when the notification belongs
 * to another home, ask the user to switch homes. A confirmed switch stores the pending
 * notification and fetches the home list. It saves the matching home, disconnects MQTT, wipes the
 * area and device tables, and returns to the dashboard. Error paths show an alert that ends by
 * going back, except a 401 result, which clears all local data and Firebase registration before
 * opening login.
 */
package com.galrelia.smarthome.ui.notification

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.annimon.stream.Stream
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.event.CloseAllCameraFragmentMessage
import com.galrelia.smarthome.service.event.automation.MsgTriggerAutomation
import com.galrelia.smarthome.service.event.device.MsgOpenCameraFragment
import com.galrelia.smarthome.service.event.notification.MsgNotification
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.model.openid.UserFirebaseRequest
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.service.vm.ota.OtaNotification
import com.galrelia.smarthome.ui.dashboard.ContentFragment
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dashboard.FragmentNotifyAlert
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.ui.notification.task.BaseLocalNotificationHandler
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LocaleLanguage
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.UserPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Handles notification intents and local notification events
 */
class NotificationActivity : BaseActivity(), BaseLocalNotificationHandler.LocalNotificationCallback {

    /**
     * When set, going back to an empty back stack posts [MsgOpenCameraFragment]
     */
    var shouldPostEventBus: Boolean = false
    /**
     * Last change-home dialog created by showPopupChangeHome; kept so onDestroy and resetScreen
     * can dismiss it while it is still added.
     */
    private var changeHome: ChooseDialog? = null
    /**
     * Created on first use and shared by the intent path and the event path; the change-home flow
     * reads the current NotificationModel back from it.
     */
    internal val notificationPresenter: NotificationPresenter by lazy {
        NotificationPresenter()
    }
    /**
     * Used by findHome to sync the fetched homes and by doChangeHome to clear the area table.
     */
    private var mAreaViewModel: AreaViewModel? = null
    /**
     * Used only by doChangeHome to clear the device table after a home switch.
     */
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * Progress dialog shown during a home switch; showProcess replaces it and dismissDialog closes
     * it.
     */
    private var mProcessDialog: ProcessDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored language, or "vi" when none is saved, is applied before super.onCreate and
        // setContentView, so the layout below is inflated with that locale.
        val lang: String? = PreferencesUtiles.getSpString(
            this,
            "language",
            "vi"
        )
        LocaleLanguage.setLocale(lang, resources)
        super.onCreate(savedInstanceState)
        // EventBus rejects a second registration of the same subscriber, so registration is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Reuses the dashboard layout; showAlert and getFragmentCurrentById expect its
        // content_alert and container views.
        setContentView(R.layout.activity_dashboard)
        mAreaViewModel = ViewModelProvider(this@NotificationActivity)[AreaViewModel::class.java]

        mDeviceViewModel = ViewModelProvider(this@NotificationActivity)[DeviceViewModel::class.java]

        // Runs after the view models exist but before the extras are read; without an access token
        // the activity finishes and opens login, and the bundle is never handled.
        if (moveToLoginIfTokenIsNull()) {
            return
        }

        // With no extras nothing is handled and the screen stays empty.
        intent.extras?.let { bundle ->
            if (mustChangeHome(bundle)) {
                // The model is read from the presenter after mustChangeHome has run on the same
                // bundle; a null model makes checkChangeHomeForAlert return false and show
                // nothing.
                val notify = notificationPresenter.getNotificationModel()
                checkChangeHomeForAlert(notify)
            } else {
                notificationPresenter.handleNotificationByBundle(
                    this@NotificationActivity,
                    bundle
                ) {
                    // Here a failure shows an alert (or the 401 logout flow), whereas the same
                    // failure in onNewIntent only goes back.
                    handleWhenGetDataNotifyError(it)
                }
            }
        }
    }

    /**
     * No device is tied to this screen.
     */
    override fun getDevice(): DeviceEntity? {
        return null
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume and cleared only in onDestroy, so it stays true while the activity
        // is paused or stopped.
        IS_RUNNING = true
    }

    override fun onBackPressed() {
        // In landscape, back does not pop anything; it only flips the screen back to portrait and
        // restores the status bar.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onActionFullScreenForCamera()
            return
        }
        // An empty back stack with no dashboard behind would close the app, so this screen
        // finishes and the dashboard opens in a fresh task instead.
        if (!isDashBoardRunning() && supportFragmentManager.backStackEntryCount <= 0) {
            moveToDashboard()
            return
        }

        super.onBackPressed()

        // Checked after the pop: only when the flag is set and the pop left the back stack empty
        // is MsgOpenCameraFragment posted, with an empty DeviceEntity, an empty string and two
        // false flags.
        if (this.shouldPostEventBus) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                EventBus.getDefault()
                    .post(MsgOpenCameraFragment(DeviceEntity(), "", false, false))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering releases the destroyed activity from the default EventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        IS_RUNNING = false

        // Any exception from dismissing the dialog at this point is swallowed.
        changeHome?.let {
            if (it.isAdded) {
                try {
                    it.dismiss()
                } catch (e: Exception) {

                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtils.e("NotificationActivity onNewIntent ${intent == null}")
        // Order for a reused activity: drop the presenter's current handler, clear all fragments
        // and the change-home dialog, and then repeat the token check and bundle handling from
        // onCreate.
        notificationPresenter.clearNotificationHandler()
        resetScreen()
        if (moveToLoginIfTokenIsNull()) {
            return
        }

        intent?.extras?.let { bundle ->
            val mustChange = mustChangeHome(bundle)
            LogUtils.e("NotificationActivity must change home $mustChange")
            if (mustChange) {
                val notify = notificationPresenter.getNotificationModel()
                checkChangeHomeForAlert(notify)
            } else {
                notificationPresenter.handleNotificationByBundle(
                    this@NotificationActivity,
                    bundle
                ) {
                    // Unlike onCreate, a failure here just goes back without an alert.
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Callbacks for local notifications from [BaseLocalNotificationHandler]
     */
    override fun showLocalNotification(fragment: Fragment) {
        // Shows the fragment in the content_alert container.
        showAlert(fragment)
    }

    override fun dismissLocalNotification() {
        removeNotifyAlert()
    }

    override fun isCheckChangeHome(model: NotificationModel): Boolean {
        // The model is stored first, because the confirm button of the change-home dialog
        // serializes the presenter's model, not this parameter. A true result means the dialog is
        // up.
        notificationPresenter.setNotificationModel(model)
        return checkChangeHomeForAlert(model)
    }

    override fun onHandleLocalNotificationFail() {
        // A failed local notification simply goes back.
        onBackPressed()
    }

    override fun shouldLogout() {
        handleLogoutFromLocalNotification()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msg: CloseAllCameraFragmentMessage) {
        Logger.d("DEVLOG onMessageEvent CloseAllCameraFragmentMessage")
        if (msg.state) {
            try {
                val cameraFragment = supportFragmentManager.findFragmentByTag("NewCameraFragment")
                val cameraHistoryFragment =
                    supportFragmentManager.findFragmentByTag("CameraHistoryFragment")
                val fragmentPlaybackCamera =
                    supportFragmentManager.findFragmentByTag("FragmentPlaybackCamera")
                fragmentPlaybackCamera?.let {
                    FragmentUtils.removeFragment(supportFragmentManager, it)
                }
                cameraHistoryFragment?.let {
                    FragmentUtils.removeFragment(supportFragmentManager, it)
                }
                cameraFragment?.let {
                    FragmentUtils.removeFragment(supportFragmentManager, it)
                }
            } catch (e: Exception) {
                Timber.e("exception")
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: OtaNotification) {
        // OTA notifications go back on failure.
        notificationPresenter.handleLocalNotification(
            this@NotificationActivity,
            data,
            this@NotificationActivity
        ) {
            onBackPressed()
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: MsgTriggerAutomation) {
        // Automation triggers use the same failure handling as onCreate, so a 401 result starts
        // the logout flow.
        notificationPresenter.handleLocalNotification(
            this@NotificationActivity,
            data,
            this@NotificationActivity
        ) {
            handleWhenGetDataNotifyError(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: MsgNotification) {
        // Generic notifications go back on failure.
        notificationPresenter.handleLocalNotification(
            this@NotificationActivity,
            data,
            this@NotificationActivity
        ) {
            onBackPressed()
        }
    }

    private fun handleLogoutFromLocalNotification() {
        // The repository is initialised on the activity-scoped view model before logout is
        // requested.
        val model: AccountViewModel = ViewModelProvider(this)[AccountViewModel::class.java]
        model.initRepo(this)
        model.doLogout()
    }

    /**
     * @return true if token is empty -> move to login
     */
    private fun moveToLoginIfTokenIsNull(): Boolean {
        // TextUtils.isEmpty is true for both null and "", so either counts as having no token.
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getAccessTokenOnly(this))) {
            moveToLogin()
            return true
        }

        return false
    }

    /**
     * @return true if dashboard running
     */
    private fun isDashBoardRunning(): Boolean {
        // Reads a static flag of DashboardActivity rather than querying the task stack.
        return DashboardActivity.DASHBOARD_IS_RUNNING
    }

    fun moveToDashboard() {
        // finish runs before the launch; CLEAR_TASK with NEW_TASK makes the dashboard the only
        // activity in its task.
        finish()
        val intent = Intent(this, DashboardActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    internal fun moveToLogin() {
        finish()
        val intent = Intent(this, LoginActivity::class.java)
        // Flags are assigned, not added, so the intent carries exactly these two.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Delegates to [NotificationPresenter.mustChangeHome]
     */
    private fun mustChangeHome(bundle: Bundle): Boolean {
        return notificationPresenter.mustChangeHome(this@NotificationActivity, bundle)
    }

    /**
     * If [NotificationModel.getHomeToken] differs from the current home -> ask to change home
     */
    private fun checkChangeHomeForAlert(notifyModel: NotificationModel?): Boolean {
        notifyModel?.let {
            val newToken = it.homeToken
            // Null or empty token returns false; a token equal to the stored home token returns
            // false; any other token shows the popup and returns true. Example: stored "A" and
            // notification "B" gives a popup and true.
            if (newToken != null && !TextUtils.isEmpty(newToken)) {
                if (AppTokenManager.getInstance()
                        .getHomeToken(this@NotificationActivity) != newToken
                ) {
                    showPopupChangeHome(newToken)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Show popup change home
     */
    private fun showPopupChangeHome(newToken: String) {
        // A new dialog is built on every call and replaces the stored reference.
        changeHome = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.change_home_confirm)
        )

        changeHome?.let { dialog ->
            if (dialog.isAdded) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {

                }
            }

            dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    // Confirm sequence: portrait orientation, the presenter's model saved as JSON
                    // under NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME, the "notification_trigger"
                    // key removed, the dialog closed, and a progress dialog shown before the home
                    // list is requested.
                    resetScreenToPortrait()//reset screen trước khi chuyển sang screen khác
                    //keep the notification to handle it after the home is changed
                    PreferencesUtiles.setSpString(
                        this@NotificationActivity,
                        "NOTIFICATION_TRIGGER_AFTER_CHANGED_HOME",
                        Gson().toJson(notificationPresenter.getNotificationModel())
                    )
                    PreferencesUtiles.removePref(
                        this@NotificationActivity,
                        "notification_trigger"
                    )
                    dialog.dismiss()
                    showProcess(dialog.getString(R.string.change_home))
                    findHome(newToken)
                }

                override fun onCancel() {
                    // Cancel clears only "notification_trigger", leaves any current home
                    // untouched, and goes back.
                    PreferencesUtiles.removePref(
                        this@NotificationActivity,
                        "notification_trigger"
                    )
                    dialog.dismiss()
                    onBackPressed()
                }
            })

            // Shown under the tag "ChangeHome" in this activity's fragment manager.
            dialog.show(supportFragmentManager, "ChangeHome")
        }
    }

    /**
     * Request list home, then change to the home with [newToken]
     */
    internal fun findHome(newToken: String) {
        // The home list is requested with the current access token; the string is the API name
        // passed to every callback.
        ApiCallListener.callApi(
            this@NotificationActivity,
            ApiUtils.getAreaService().getListHome(
                AppTokenManager.getInstance().getAccessToken(this@NotificationActivity)
            ),
            "API_NAME_GET_LIST_HOME",
            object :
                ApiResponseListener<AreaEntityResponse> {
                override fun success(strApiName: String, response: AreaEntityResponse?) {
                    // Only a non-empty list is synced, but doChangeHome runs in every success
                    // case; a null or empty list ends in the cannot-find-home alert there.
                    response?.let {
                        val areas = it.getData()
                        if (areas != null && areas.size > 0) {
                            mAreaViewModel?.syncAreaHomes(areas)
                        }
                        doChangeHome(newToken, areas)
                    } ?: run {
                        doChangeHome(newToken, null)
                    }
                }

                // API errors and transport failures both end in the cannot-change-home alert.
                override fun error(strApiName: String, error: String) {
                    handleWhenHomeError()
                }

                override fun failure(strApiName: String, message: String) {
                    handleWhenHomeError()
                }

                // Nothing is retried after a token refresh.
                override fun refreshTokenCompleted(strApiName: String) {

                }
            }
        )
    }


    //region PROCESS_DIALOG
    internal fun showProcess(msg: String) {
        // An already visible dialog is dismissed and the calling thread waits 400 ms before the
        // new one is built.
        if (mProcessDialog != null && mProcessDialog!!.isShowing) {
            mProcessDialog?.dismiss()
            try {
                Thread.sleep(400)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        mProcessDialog = ProcessDialog.Builder(this)
            .setMsg(msg)
            .showProgressBar(true)
            .showCancelButton(false)
            .build()

        // Not cancelable and without a cancel button, so only dismissDialog closes it.
        mProcessDialog?.setCancelable(false)
        mProcessDialog?.show()
    }

    private fun dismissDialog() {
        mProcessDialog?.dismiss()
    }
    //endregion

    /**
     * Do change home
     */
    private fun doChangeHome(newToken: String, areas: List<AreaEntity>?) {
        // Null and empty lists both reach the outer fallback. Otherwise the first home whose token
        // equals newToken wins; for example, tokens [A, B, B] with newToken B selects index 1.
        areas?.takeIf { !it.isNullOrEmpty() }?.let {
            Stream.of(it).filter { a -> a.getToken() == newToken }
                .toList()?.takeIf { list -> list.size > 0 }?.let { list ->
                    val find = list[0]
                    val homeToken = find.getToken()
                    val homeName = find.getName()
                    val gatewayPw = find.getGatewayId()

                    // The selected home's token, name, gateway id (stored as the gateway password)
                    // and the whole entry as JSON become the current home.
                    AppTokenManager.getInstance().setHomeToken(this@NotificationActivity, homeToken)
                    AppTokenManager.getInstance().setHomeName(this@NotificationActivity, homeName)
                    AppTokenManager.getInstance().setGatewayPw(this@NotificationActivity, gatewayPw)
                    AppTokenManager.getInstance()
                        .setArea(this@NotificationActivity, mGson!!.toJson(find))

                    //disconnect mqtt on change home
                    MQTTServiceCommand.disconnect(this@NotificationActivity)
                    //delete area and device
                    GlobalScope.launch(Dispatchers.IO) {
                        mAreaViewModel?.deleteAllDB()
                        mDeviceViewModel?.deleteAllDB()
                    }

                    moveToScreen()
                } ?: run {
                    // Error -> can't find new Home
                    dismissDialog()
                    AppUtils.showAlertMsg(
                        this@NotificationActivity,
                        getString(R.string.notification),
                        getString(R.string.cannot_find_home),
                        object : SingletonAlertDialog.AlertConfirmListener {
                            override fun onConfirm() {
                                onBackPressed()
                            }
                        })
                }
        } ?: run {
            // Error -> can't find new Home
            dismissDialog()
            AppUtils.showAlertMsg(
                this@NotificationActivity,
                getString(R.string.notification),
                getString(R.string.cannot_find_home),
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        onBackPressed()
                    }
                })
        }
    }

    /**
     * after change home -> move to Dashboard to new Screen
     */
    private fun moveToScreen() {
        // Nothing is shown or launched once the activity is finishing.
        if (isFinishing) {
            return
        }

        dismissDialog()
        // With the dashboard alive, a reload event is posted 200 ms later from a background
        // coroutine while this screen goes back. Otherwise the dashboard starts in a new cleared
        // task with KEY_SHOULD_AUTO_DIRECT_SCREEN set to true.
        if (isDashBoardRunning()) {
            GlobalScope.launch(Dispatchers.Default) {
                delay(200)
                EventBus.getDefault().post("KEY_EVENT_BUS_RELOAD_SCREEN_AND_MOVE_SCREEN")
            }

            onBackPressed()
        } else {
            val intent = Intent(this, DashboardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("KEY_SHOULD_AUTO_DIRECT_SCREEN", true)
            startActivity(intent)
        }
    }

    private fun handleWhenGetDataNotifyError(type: String) {
        if (isFinishing) {
            return
        }

        // The presenter reports errors as strings; only CALL_API_401 triggers the logout flow.
        if (type == CALL_API_401) {
            // Firebase cleanup starts before the alert. On confirm, all preferences are cleared,
            // MQTT is disconnected, tables are deleted in the background, every activity is
            // cleared, and login opens.
            handleRemoveAllFirebaseServer()
            AppUtils.showAlertMsg(
                this@NotificationActivity,
                getString(R.string.notification),
                getString(R.string.message_401),
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        PreferencesUtiles.removeAllPref(this@NotificationActivity)
                        MQTTServiceCommand.disconnect(this@NotificationActivity)
                        GlobalScope.launch(Dispatchers.IO) {
                            DeleteTableService.deleteAllTable(application)
                        }
                        (application as SmartApplication).clearAllActivity()
                        moveToLogin()
                    }
                })
        } else {
            AppUtils.showAlertMsg(
                this@NotificationActivity,
                getString(R.string.notification),
                getString(R.string.get_data_notify_error),
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        onBackPressed()
                    }
                })
        }

    }

    private fun handleWhenHomeError() {
        // Progress closes only when the alert is confirmed, then the screen goes back.
        AppUtils.showAlertMsg(
            this@NotificationActivity,
            getString(R.string.notification),
            getString(R.string.cannot_change_home),
            object : SingletonAlertDialog.AlertConfirmListener {
                override fun onConfirm() {
                    dismissDialog()
                    onBackPressed()
                }
            })
    }

    private fun hideStatusBar() {
        // FLAG_FULLSCREEN hides the status bar for landscape camera view; clearHideStatusBar
        // reverts it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    private fun clearHideStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Remove alert
     */
    private fun removeNotifyAlert() {
        // The saved "notification_model" preference is removed together with the alert fragment,
        // and the container is hidden.
        PreferencesUtiles.removePref(this@NotificationActivity, "notification_model")

        @Suppress("DEPRECATION")
        val fragmentManager = supportFragmentManager
        // Looked up by the simple class name of FragmentNotifyAlert.
        val notifyFragment =
            fragmentManager.findFragmentByTag(FragmentNotifyAlert::class.java.simpleName)

        notifyFragment?.let {
            FragmentUtils.removeFragment(fragmentManager, it)
        }

        findViewById<FrameLayout?>(R.id.content_alert)?.visibility = View.GONE
    }

    /**
     * Show alert
     */
    private fun showAlert(fragment: Fragment) {
        // If the layout lacks content_alert, nothing is shown. Otherwise the container is made
        // visible and the fragment replaces its content under "tag_alert".
        val fmAlert = findViewById<FrameLayout?>(R.id.content_alert)
        if (fmAlert != null) {
            fmAlert.visibility = View.VISIBLE
            @Suppress("DEPRECATION")
            val fragmentManager = supportFragmentManager
            FragmentUtils.replaceFragment(
                fragmentManager,
                fragment,
                fmAlert.id,
                false,
                false,
                "tag_alert"
            )
        }
    }

    fun resetScreenToPortrait() {
        try {
            // Acts only in landscape: the status bar returns and portrait is requested. In
            // portrait this does nothing.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                clearHideStatusBar()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reset screen
     */
    private fun resetScreen() {
        @Suppress("DEPRECATION")
        val fragmentManager = supportFragmentManager

        // For each attached fragment, a removal is committed and one back-stack pop is attempted;
        // pop failures are ignored.
        for (fragment in fragmentManager.fragments) {
            fragmentManager.beginTransaction().remove(fragment).commit()

            try {
                fragmentManager.popBackStack()
            } catch (e: Exception) {
            }
        }

        changeHome?.let {
            if (it.isAdded) {
                try {
                    it.dismiss()
                } catch (e: Exception) {

                }
            }
        }
    }

    private fun handleRemoveAllFirebaseServer() {
        // The Firebase installation is deleted first. With stored user data, the server is asked
        // to drop this device's token, identified as "ANDROID-" plus the Android id, with an empty
        // username if none is stored.
        FirebaseInstallations.getInstance().delete()
        val data = UserPreferencesUtils.getUserData(this)
        if (data != null) {
            val call = ApiUtils.getUserServiceOauth2().removeFirebaseToken(
                UserFirebaseRequest(
                    data.username ?: "",
                    "ANDROID-" + AppUtils.getAndroidId(this)
                )
            )

            // The call runs synchronously on IO, and the instance id is deleted only after it
            // returns; any exception is swallowed.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        call.execute()
                        FirebaseInstanceId.getInstance().deleteInstanceId()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun onActionFullScreenForCamera() {
        // Toggles orientation: landscape requests portrait and shows the status bar, and portrait
        // requests landscape and hides it.
        val fragment = getFragmentCurrentById(R.id.container)
        var request = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val isLandscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isLandscape) {
            request = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            request = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (!isLandscape) {
            hideStatusBar()
        } else {
            clearHideStatusBar()
        }
        requestedOrientation = request
        if (fragment != null) {
            val isCameraFragment = fragment is ContentFragment
        }
        requestedOrientation = request
    }

    fun getFragmentCurrentById(idContainer: Int): Fragment? {
        // Returns null when the container holds no fragment.
        return supportFragmentManager.findFragmentById(idContainer)
    }

    /**
     * Press back [countBackPress] times
     */
    fun sendBackpress(countBackPress: Int) {
        // Example: 3 calls onBackPressed three times. Each call may toggle orientation or open the
        // dashboard instead of popping, and 0 or a negative count does nothing.
        var i = 0

        while (i < countBackPress) {
            onBackPressed()
            ++i
        }

    }

    companion object {
        /**
         * Static, so one flag covers every instance; it is true from the first onResume until
         * onDestroy.
         */
        var IS_RUNNING = false
        /**
         * Error type compared by value in handleWhenGetDataNotifyError.
         */
        val CALL_API_401 = "CALL_API_401"
    }
}
