/*
 * Shared base for the app's screens: it sets orientation and system bar flags from the isTablet
 * resource, checks whether the saved server address can be reached by a TCP ping or a REST call,
 * and loads and looks up localized error messages. onCreate must run first, since it reads
 * tabletSize, which setOrientation, setupOverlayStatusBar and onWindowFocusChanged depend on. Both
 * reachability checks write isOpenHabAvailable. Every subclass shares the companion's msgErrors
 * cache, which getListErrorMessage fills. The user manual flow goes from the guide button to a
 * storage permission check, then a permission request if needed, and then the bottom sheet dialog.
 */
package com.galrelia.smarthome.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.qiniu.android.netdiag.TcpPing
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.ErrorMessageService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.error.ErrorMessage
import com.galrelia.smarthome.service.model.error.ErrorMessageResponse
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.usermanual.UserManualByImageBottomSheetDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LocaleUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.TestLogger
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.isGrantPermissionStorage
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Holds SDK_INT only after the tablet branch of setupOverlayStatusBar runs; on phones it stays
     * 0.
     */
    private var currentApiVersion = 0
    /**
     * Created on first use and then reused by subclasses for JSON work.
     */
    protected val mGson: Gson by lazy {
        Gson()
    }
    /**
     * Result of the last reachability check; false until a check finishes, and set to false at
     * once when the saved address or gateway password is missing.
     */
    protected var isOpenHabAvailable = false
    /**
     * Read from the isTablet boolean resource in onCreate; false before that, so any flag logic
     * called earlier treats the device as a phone.
     */
    private var tabletSize = false

    /**
     * Runs during construction, before onCreate and before any view exists.
     */
    init {
        LocaleUtils.updateConfig(this)
    }

    /**
     * Subclasses supply the screen's device or null; the device property below only forwards to
     * it, renamed for Java callers so its getter does not clash with this method.
     */
    abstract fun getDevice(): DeviceEntity?
    @get:JvmName("deviceValue")
    val device: DeviceEntity?
        get() = getDevice()

    /**
     * Name of the manual file passed to the user manual dialog; subclasses that have a manual
     * override it, and the default is an empty string.
     */
    open fun getNameFileManualOfDeviceInstall(): String {
        return ""
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, and the height then stays 0 pixels.
     */
    @get:JvmName("statusBarHeightValue")
    val statusBarHeight: Int
        get() {
            var result = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }
    /**
     * Java-style accessor returning the same value as the property.
     */
    fun getStatusBarHeight() = statusBarHeight

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.logPerformance("onCreate START 99: " + javaClass.simpleName)
        // Must come before both calls below, which branch on tabletSize.
        tabletSize = resources.getBoolean(R.bool.isTablet)
        setOrientation()
        setupOverlayStatusBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.logPerformance("onDestroy START 99: " + javaClass.simpleName)
    }

    private fun setOrientation() {
        // Phones are locked to portrait; on tablets requestedOrientation is left unchanged.
        if (!tabletSize) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun setupOverlayStatusBar() {
        if (!tabletSize) {
            window.decorView.systemUiVisibility = (
                    // So content goes behind the status bar
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            // Tablets go fully immersive: status and navigation bars are hidden and reappear only
            // briefly after a swipe.
            currentApiVersion = Build.VERSION.SDK_INT
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                window.decorView.systemUiVisibility = flags

                // This code listens for GUI changes. If the
                // status bar has become visible, revert back
                // to immersive mode
                val decorView = window.decorView
                // When the system clears the FULLSCREEN bit, for example after the user swipes the
                // status bar in, the bitwise test gives 0 and the full flag set is applied again.
                decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                        decorView.systemUiVisibility = flags
                    }
                }
            }
        }
    }

    /**
     * Checks whether the saved openhab_ip answers a TCP ping; the address counts as available only
     * when no packet was dropped. With no saved address it reports failure at once without
     * pinging.
     */
    protected fun checkOpenHabAvailable(listener: IOpenhabConnection? = null) {
        val serverIp = PreferencesUtiles.getSpString(
            applicationContext, "openhab_ip", ""
        )
        if (TextUtils.isEmpty(serverIp)) {
            isOpenHabAvailable = false
            listener?.onConnectFailed()
            return
        }
        TcpPing.start(serverIp, TestLogger(), object : TcpPing.Callback {
            override fun complete(result: TcpPing.Result) {
                val dropped = result.dropped
                // Example: a result with 0 dropped sets the flag to true; 1 or more dropped sets
                // it to false.
                isOpenHabAvailable = dropped == 0
                if (dropped == 0) {
                    listener?.onConnectSuccess()
                } else {
                    listener?.onConnectFailed()
                }
            }
        })
    }

    /**
     * Checks the same address over HTTPS by calling the thing service's default endpoint under
     * getServerOpenHabIp. It needs both the saved address and a gateway password, and any error or
     * failure counts as unavailable.
     */
    protected fun checkOpenHabAvailableRest(listener: IOpenhabConnection? = null) {
        val serverIp = PreferencesUtiles.getSpString(
            applicationContext, "openhab_ip", ""
        )
        val tokenCode = AppTokenManager.getInstance().getGatewayPw(this)
        if (TextUtils.isEmpty(serverIp) || tokenCode.isNullOrEmpty()) {
            isOpenHabAvailable = false
            listener?.onConnectFailed()
            return
        }

        val strApiName = "TestConnection"

        ApiCallListener.callApi(
            this,
            ApiUtils.getThingService(getServerOpenHabIp()).default,
            strApiName,
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    // The listener is called before the flag is updated, so a listener reading
                    // isOpenHabAvailable here still sees the previous value.
                    listener?.onConnectSuccess()
                    isOpenHabAvailable = true
                }

                override fun error(strApiName: String, error: String) {
                    listener?.onConnectFailed()
                    isOpenHabAvailable = false
                }

                override fun failure(strApiName: String, message: String) {
                    listener?.onConnectFailed()
                    isOpenHabAvailable = false
                }
            },
            ""
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, reapplies the same immersive flags
        // used in setupOverlayStatusBar; the tablet check comes first, so phones never reach the
        // version test.
        if (tabletSize && currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Sets the height, not a margin, of the given view to the status bar height, so a placeholder
     * view can push content below the status bar; viewId must exist in the current layout.
     */
    protected fun setMarginStatusBar(viewId: Int) {
        val loStatusBar = findViewById<View>(viewId)
        val layoutParams = loStatusBar.layoutParams
        layoutParams.height = statusBarHeight
        loStatusBar.layoutParams = layoutParams
    }

    /**
     * Passing true clears LIGHT_STATUS_BAR so status bar icons draw light; passing false sets it
     * for dark icons. Every other visibility flag is kept.
     */
    fun setSystemBarTheme(pIsDark: Boolean) {
        // Fetch the current flags.
        val lFlags = window.decorView.systemUiVisibility
        // Update the SystemUiVisibility dependening on whether we want a Light or Dark theme.
        window.decorView.systemUiVisibility =
            if (pIsDark) lFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else lFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun setupUncaughtException() {
        Thread.setDefaultUncaughtExceptionHandler { thread, exp ->
            LogUtils.e("ErrorActivity: " + exp.localizedMessage)
            restartApp()
        }
    }

    private fun restartApp() {
        val intent = Intent(this@BaseActivity, DashboardActivity::class.java)
        startActivity(intent)
    }

    /**
     * Show error message
     *
     * @param strError string
     */
    protected fun showError(strError: String) {
        // Empty text or a destroyed activity skips both the alert and the log.
        if (TextUtils.isEmpty(strError) || isDestroyed) {
            return
        }
        AppUtils.showAlertMsg(this, getString(R.string.notification), strError)
        LogUtils.e(strError)
    }

    protected fun getServerOpenHabIp(): String {
        return "https://" + PreferencesUtiles.getSpString(
            applicationContext, "openhab_ip", ""
        ) + "/" + "rest" + "/"
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to open the user manual after storage
         * permission is granted.
         */
        val REQUEST_CODE_PERMISSIONS_STOREAGE = 200

        private const val TAG = "BaseActivity"
        private const val API_NAME_GET_ERROR_MESSAGE = "GetErrorMessage"
        private const val API_NAME_UPDATE_DEVICE = "UpdateDevice"
        private const val API_NAME_DELETE_DEVICE = "DeleteDevice"

        private const val DEVICE_MENU_EDIT_NAME = 0
        private const val DEVICE_MENU_LOCATION = 1
        private const val DEVICE_MENU_DELETE = 2

        var isProjectFiltered: Boolean = false
        /**
         * Process-wide cache of error messages shared by every activity; null until
         * getListErrorMessage receives a non-empty list.
         */
        var msgErrors: MutableList<ErrorMessage>? = null

        /**
         * Returns the first cached entry whose error_code matches, in Vietnamese when the locale
         * language contains vi and in English otherwise; returns null for a null code, an unset
         * cache or no match.
         */
        fun getErrorsMessageLocalized(context: Context, errorCode: String?): String? {
            if (errorCode == null) {
                return null
            }
            val localizedList = msgErrors
            if (localizedList != null) {
                for (item in localizedList) {
                    if (item.error_code == errorCode) {
                        return if (context.resources.configuration.locale.language.contains("vi")) item.message_vi else item.message_en
                    }
                }
            }
            return null
        }
    }

    /**
     * Fetches the error message list with the current access token and stores it both in msgErrors
     * and in ErrorMessageService.
     */
    fun getListErrorMessage() {
        val accessToken = AppTokenManager.getInstance().getAccessToken(this@BaseActivity)

        val strApiName = API_NAME_GET_ERROR_MESSAGE
        ApiCallListener.callApi(
            this,
            ApiUtils.getResourceService()
                .getListErrorMessage(accessToken),
            strApiName,
            object : ApiResponseListener<ErrorMessageResponse> {
                override fun success(strApiName: String, response: ErrorMessageResponse?) {
                    if (response == null) return

                    val dataItems: MutableList<ErrorMessage>? = response.data?.toMutableList()
                    // A null or empty list leaves any earlier cache in place.
                    if (dataItems == null || dataItems.isEmpty()) {
                        return
                    }
                    msgErrors = dataItems
                    ErrorMessageService.setErrorMessageList(dataItems)
                }

                override fun error(strApiName: String, error: String) {
                    Log.d(TAG, strApiName + " failure: " + error)
                }

                override fun failure(strApiName: String, message: String) {
                    Log.d(TAG, strApiName + " failure: " + message)
                }

                // After a token refresh, the call is repeated with the new access token; other API
                // names are ignored.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_ERROR_MESSAGE == strApiName) {
                        getListErrorMessage()
                    }
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request with at least one result is handled; an empty result array,
        // which the system delivers when the request is interrupted, does nothing.
        if (requestCode == REQUEST_CODE_PERMISSIONS_STOREAGE && grantResults.isNotEmpty()) {
            // Every permission must be granted: for example, [GRANTED, DENIED] counts 1 of 2, so
            // the denial toast shows.
            if (grantResults.count { it == PackageManager.PERMISSION_GRANTED } == grantResults.size) {
                // Permission granted by user, show the user manual
                showUserManualBottomSheetDialog()
            } else {
                Toast.makeText(this, getString(R.string.denied_permission), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Opens the manual named by getNameFileManualOfDeviceInstall in a bottom sheet styled with
     * BottomSheetDialogTheme.
     */
    protected fun showUserManualBottomSheetDialog() {
        val nameFile = getNameFileManualOfDeviceInstall()
        val userManualOfDeviceDialog =
            UserManualByImageBottomSheetDialog.newInstance(nameFile)
        userManualOfDeviceDialog
            .setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
        userManualOfDeviceDialog.show(supportFragmentManager, "")
    }

    /**
     * Shows the manual directly when storage permission is already held; otherwise it requests
     * permission, and onRequestPermissionsResult opens the manual once it is granted.
     */
    protected open fun selectGuideInstall() {
        if (isGrantPermissionStorage(this)) {
            showUserManualBottomSheetDialog()
        } else {
            requestPermissionStoreageExternal()
        }
    }

    protected fun requestPermissionStoreageExternal() {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            ), REQUEST_CODE_PERMISSIONS_STOREAGE
        )
    }

    protected fun setVisibleButtonGuideInstall(isShow: Boolean) {
        // If the layout has no such button, nothing happens; the click handler is attached even
        // when the button is hidden.
        val button = findViewById<AppCompatImageButton>(R.id.img_guide_install)
        button?.let {
            button.visibility = if (isShow) View.VISIBLE else View.GONE
            button.setSafeOnClickListener {
                selectGuideInstall()
            }
        }
    }
}
