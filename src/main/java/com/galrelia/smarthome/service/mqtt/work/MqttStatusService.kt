/*
 * Periodically checks whether the gateway is online and whether the Openhab server answers,
 * keeping the result in one shared status flag and broadcasting it. A Timer started by
 * startCheckStatus runs doCheck about every 30 seconds. doCheck first asks the device service for
 * the gateway state, then, when an Openhab IP is stored, calls the Openhab REST root and falls
 * back to a second gateway check on error. With no stored IP it starts UDP IP discovery on the UI
 * thread instead. Results are written through pushStateCheck, which sets status and posts
 * MsgStateGateway on the EventBus; dispose stops the timer and resets status to true.
 */
package com.galrelia.smarthome.service.mqtt.work

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.event.mqtt.MsgStateGateway
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * App Service -> check status gateway
 * - App will check after: 30s
 *   - Check Gateway is exist
 *   - Check Openhab Server is alive
 * - App will check after: Openhab service return error
 *   - Check Gateway is exist
 *
 * Postcondition: When status gateway is updated, status openhab change -> Send Event
 */
object MqttStatusService {
    /**
     * 30 * 1000 = 30000 ms between checks; the first check runs 1000 ms after startCheckStatus.
     */
    private const val PERIOD_CHECK = 30 * 1000L

    // Status server is alive or not
    @Volatile
    @get:JvmName("statusValue")
    var status: Boolean = true
    /**
     * The property getter is renamed to statusValue on the JVM so it does not clash with this
     * explicit getStatus(); both read the same volatile field, which the timer thread and API
     * callbacks write.
     */
    fun getStatus() = status

    /**
     * Null means no schedule is running; startCheckStatus uses this as its guard, so at most one
     * timer is created per start.
     */
    private var mTimer: Timer? = null

    /**
     * Call start check status gateway every 30s
     */
    fun startCheckStatus(context: Context) {
        // Held weakly so the timer does not keep the context alive; once it is collected, the task
        // cancels itself.
        val weak = WeakReference(context)
        // A second call while a timer exists is ignored, even with a different context, so the
        // first context stays in use.
        if (mTimer != null) return
        mTimer = Timer()
        mTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (weak.get() != null) {
                    doCheck(weak.get()!!)
                } else {
                    // Cancelling and clearing mTimer lets a later startCheckStatus schedule a new
                    // timer.
                    mTimer?.purge()
                    mTimer?.cancel()
                    mTimer = null
                }
            }
        }, 1000L, PERIOD_CHECK)
    }

    /**
     * Checks the gateway status and whether the Openhab server is reachable
     */
    internal fun doCheck(context: Context?) {
        // A null context returns without pushing any state.
        if (context == null) {
            return
        }
        var gwCurrent =
            AppTokenManager.getInstance().getGatewayPw(context.applicationContext)
        if (gwCurrent == null) {
            gwCurrent = ""
        }
        LogUtils.e("Do check GW status 30s with GWID is => $gwCurrent <=")
        // A null password was turned into "" above. With no gateway configured the status is
        // reported alive (true) and no network call is made.
        if (gwCurrent.isEmpty()) {
            LogUtils.d("Do check GW status 30s: GWID is empty")
            pushStateCheck(true)
            return
        }
        // Step 1. Check status gateway
        checkStatusGateway(context)

        // Step 2. check Openhab Server is alive
        val sOpenHabIp = PreferencesUtiles.getSpString(context.applicationContext,
            "openhab_ip",
            "")
        // The gateway check has already been fired at this point; with no stored IP only discovery
        // runs and the Openhab test is skipped this round.
        if (TextUtils.isEmpty(sOpenHabIp)) {
            LogUtils.e("Do check GW status 30s: GWID is not empty but not found IP OPENHAB")
            (context as Activity).runOnUiThread {
                // Here and at callApi below the context must be an Activity; any other Context
                // type throws ClassCastException at the cast.
                startThreadGetIp(context)
            }
            return
        }
        val serverUrl = getServerOpenHabIp(context)
        val api = ApiUtils.getThingService(serverUrl)
        val call = api?.default

        // If the service or its call is null, nothing is tested or pushed this round.
        call?.let {
            ApiCallListener.callApi(context as Activity,
                call,
                "TestConnection",
                object : ApiResponseListener<Void> {
                    override fun success(strApiName: String, response: Void?) {
                        LogUtils.d("Connect to Openhab: true")
                        // Both this and the gateway check can push, so whichever callback arrives
                        // last decides status.
                        pushStateCheck(true)
                    }

                    // An Openhab error does not push false directly; the gateway is checked again
                    // and its result decides the status.
                    override fun error(strApiName: String, error: String) {
                        LogUtils.d("Connect to Openhab: false")
                        context?.let {
                            checkStatusGateway(context)
                        }
                    }

                    override fun failure(strApiName: String, message: String) {
                        LogUtils.d("Connect to Openhab: false")
                        context?.let {
                            checkStatusGateway(context)
                        }
                    }
                }, "")
        }
    }

    /**
     * Process SCAN IP OpenHab
     */
    fun startThreadGetIp(context: Context?) {
        if (context == null) {
            return
        }
        val localIp = AppUtils.getLocalIpAddress()
        // Builds the getip message carrying the device's local IP, serialised to JSON for
        // GetIpSender.
        val getIp = MsgGetIp(1, localIp, "getip")
        val getIpSender = GetIpSender(context,
            "SendIp",
            Gson().toJson(getIp),
            object : NsdDiscoveryListener {
                // On success the Openhab availability is re-checked; on failure it is marked
                // unavailable, with no mDNS fallback here.
                override fun onDiscoveryResolveSuccess() {
                    OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
                }

                override fun onDiscoveryFail() {
                    OpenhabConnectService.getInstance().setOpenHabAvailable(false)
                }
            })
        // GetIpSender runs on its own thread here, so discovery never blocks the UI thread this
        // was posted to.
        val t = Thread(getIpSender)
        t.start()
    }

    /**
    Check and resolve POST states to gateway Id
    @param [context]
     */
    internal fun checkStatusGateway(context: Context?) {
        if (context == null) {
            return
        }
        // A missing access token is sent as an empty string rather than skipping the request.
        val accessToken = AppTokenManager.getInstance().getAccessToken(context) ?: ""
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context) ?: ""
        if (gatewayPw.isEmpty()) {
            LogUtils.d("Auto check Gateway online: Gateway is not exist... Skip !")
            pushStateCheck(true)
            return
        }
        // The request carries the gateway password as the only entry in the device list.
        val deviceModelV2 = CheckDeviceStatusResponse(
            null, null, listOf(gatewayPw), 3, null
        )
        val call = ApiUtils.getDeviceService().checkDeviceStateV2(
            accessToken, deviceModelV2
        )
        ApiCallListener.callApi(context as Activity,
            call,
            "CheckGateway",
            object : ApiResponseListener<BaseResponse<List<CheckDeviceStatusResponse>?>?> {
                override fun success(strApiName: String,
                                     response: BaseResponse<List<CheckDeviceStatusResponse>?>?) {
                    // A state is pushed only for a successful response whose first item's
                    // thing_token matches the gateway; an empty list, a mismatch or a non-success
                    // leaves status unchanged.
                    if (response != null && response.isSuccess) {
                        val dataResponse = response.data
                        if (dataResponse != null && dataResponse.isNotEmpty() && dataResponse[0].thing_token == gatewayPw
                        ) {
                            val statusResp = dataResponse[0].status
                            // Any value other than exactly "OFFLINE" counts as active, including
                            // null: "ONLINE" gives true, "OFFLINE" gives false.
                            val isActiveStatus = statusResp != "OFFLINE"
                            pushStateCheck(isActiveStatus)
                            LogUtils.e("Auto check Gateway $gatewayPw online: status = $isActiveStatus")
                        }
                    }
                }

                // Errors and failures leave status as it was and post nothing.
                override fun error(strApiName: String, error: String) {}
                override fun failure(strApiName: String, message: String) {}
            },
            "error")
    }


    /**
     * The only writer of status besides dispose; every call posts a new event even if the value
     * did not change.
     */
    internal fun pushStateCheck(isAlive: Boolean) {
        status = isAlive
        val event = MsgStateGateway(isAlive)
        EventBus.getDefault().post(event)
    }

    /**
     * Get domain openhab
     * Default: https://openhabianpi.local/rest/
     *
     * @return domain of Open HAB
     */
    private fun getServerOpenHabIp(context: Context): String? {
        var sOpenHabIp =
            PreferencesUtiles.getSpString(context.applicationContext, "openhab_ip",
                "")

        // A null or empty preference falls back to the default host "openhabianpi.local".
        sOpenHabIp = if (sOpenHabIp != null && sOpenHabIp.isNotEmpty()) {
            "https://$sOpenHabIp/rest/"
        } else {
            "https://openhabianpi.local/rest/"
        }

        return sOpenHabIp
    }

    /**
     * status is reset to true without posting an event, and clearing mTimer lets startCheckStatus
     * schedule again.
     */
    fun dispose() {
        mTimer?.cancel()
        mTimer = null
        status = true
    }
}
