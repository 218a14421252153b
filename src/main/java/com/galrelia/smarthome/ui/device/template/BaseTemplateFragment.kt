/*
 * Provides the shared screen for one device: it reads the device, an optional automation action
 * and an auto-action flag from the fragment arguments, then shows the device title, image and
 * on/off state. Live state comes over MQTT topics set up from initDevice and initTopics, and
 * switches to startMQTTSw when openHAB is unavailable or the connection fails. Subclass commands
 * go through doSendCmd, which picks the demo sender, the openHAB REST call or the background
 * callCmdInSW path. A Timer started by showLoadingButton first re-reads the device state, then
 * keeps dismissing the progress dialog until it is cancelled.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageButton

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragment
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.quavidex.mqttservice.MQTTServiceCommand

/**
 * Subclasses supply sendCommand for the on/off button and callCmdInSW, which runs on an AsyncTask
 * worker thread rather than the main thread.
 */
abstract class BaseTemplateFragment : DeviceBaseFragment(), View.OnClickListener {

    protected var mDevice: DeviceEntity? = null
    protected var mAction: Action? = null
    protected var isAutoAction: Boolean = false
    /**
     * Counts MQTT connection failures so onConnectFail stops retrying startMQTTSw after
     * COUNT_MQTT_SW_FAILED attempts.
     */
    private var countFailMqttSW = 0
    /**
     * Holds only the most recent CallCmdAsync, so onDestroy cancels just the last command task
     * started.
     */
    private var mCallCmdAsync: CallCmdAsync? = null
    private var schedule: Timer? = null
    /**
     * Used as both the initial delay and the repeat period of the loading timer, in milliseconds.
     */
    private val LOADING_PERIOD = 5000L

    /**
     * Reloaded from the type services on every displayDeviceImage call and passed to DeviceUtils
     * for picking the image.
     */
    private var mInfraredDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceType: List<IconDeviceType> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParamForMQTT()
    }

    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each key is read only when present, so without it isAutoAction stays false and mAction
        // stays null.
        if (arguments != null) {
            if (requireArguments().containsKey("auto_action"))
                isAutoAction = requireArguments().getBoolean("auto_action")
            if (requireArguments().containsKey("action")) {
                mAction = requireArguments().getSerializable("action") as Action
            }
        }

        val rootView = inflater.inflate(R.layout.fragment_template, container, false)
        // consume all touches on the root view
        rootView.setOnTouchListener { _, _ -> true }
        return rootView
    }

    override fun getDarkMode(): Boolean = false

    @CallSuper
    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        setupActionDevice()

        initDevice()

        // The command sent is the opposite of the button's selected state, which updateStatus sets
        // from status "active": an active device sends sendCommand(false).
        requireView().findViewById<ImageView>(R.id.btn_onoff)?.setOnClickListener {
            showProcessDialog()
            sendCommand(!requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected)
        }

        // On each failure the service is disconnected and stopped; with a limit of 3, failures 1
        // to 3 (counter 0, 1, 2) restart startMQTTSw and later failures only increment the
        // counter.
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                this@BaseTemplateFragment.stopDeviceMqttService()
                if (countFailMqttSW < COUNT_MQTT_SW_FAILED) {
                    startMQTTSw(PersistenceService.persistenceTopic)
                }
                countFailMqttSW++
            }
        })

        setupLayout()
    }

    protected abstract fun sendCommand(isOn: Boolean)

    private fun setupLayout() {
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels any loading timer so its ticks stop once the fragment is detached.
        destroyTimeoutLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(true) lets the running task be interrupted; the reference is then dropped.
        if (mCallCmdAsync != null) {
            mCallCmdAsync!!.cancel(true)
        }
        mCallCmdAsync = null
    }

    @CallSuper
    open fun initDevice() {
        // A missing device_data argument leaves mDevice null, so the title is empty and
        // updateStatus gets false, false and "", showing the connected, off state.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity?
        requireView().findViewById<TextView>(R.id.title_bar)?.let { setTitle(it, mDevice?.deviceName ?: "") }
        displayDeviceImage()

        val isDisconnected = mDevice?.isDisconnected ?: false
        val isUpdating = mDevice?.isFirmUpdating ?: false
        val status = mDevice?.status ?: ""
        updateStatus(isDisconnected, isUpdating, status)

        // devices without a gateway class don't subscribe to topics
        if (getDevice()?.configurationGatewayClass == null) {
            return
        }
        initTopics()
    }

    @CallSuper
    open fun initTopics() {
        setTopic(PersistenceService.persistenceTopic)
    }

    protected open fun displayDeviceImage() {
        if (mDevice == null) return
        mInfraredDeviceType = IrDeviceTypeService.getInfraredDeviceTypeList()
        mIconDeviceType = IconDeviceTypeService.getIconDeviceTypeList()
        DeviceUtils.displayDeviceImageOnOff(mDevice!!, mInfraredDeviceType, mIconDeviceType, requireView().findViewById<SimpleDraweeView>(R.id.img_device), 150, 150)
    }

    /**
     * Registers the topics in the response service's subscribed list when that service exists,
     * then starts or reuses the MQTT connection for them.
     */
    open fun setTopic(vararg topic: String) {

        mMqttResponseService?.apply {
            setupListSubscribedTopic(topic.toMutableList())
        }
        startMQTT(*topic)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.btn_action -> {
                handleEditAction()
            }
        }
    }

    protected open fun startMQTT(vararg topic: String) {
        // Stops once the fragment is destroyed, so a late call opens no connection.
        if (isDestroyed) return
        val umIP = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // When openHAB is unavailable the alternate MQTT path is used and the stored openhab_ip is
        // ignored.
        if (!openHabAvailable()) {
            startMQTTSw(*topic)
            return
        }
        // An existing connection only gains the new subscriptions; otherwise a new connection to
        // the stored openHAB IP is opened with those topics.
        if (isMqttConnected) {
            subscribeTopic(*topic)

        } else {
            startConnectMQTT(umIP, false, *topic)
        }
    }

    protected open fun updateStatus(isDisconnected: Boolean, isUpdating: Boolean, status: String) {
        // Firmware updating takes precedence over disconnected, which takes precedence over the
        // normal state; the first two hide the image and button.
        if (isDestroyed || isDetached) return
        dismissProcessDialog()
        mDevice?.isDisconnected = isDisconnected
        // An empty status keeps the stored device status but still falls into the off branch
        // below, because only "active" counts as on.
        if (status.isNotEmpty()) mDevice?.status = status
        if (isUpdating) {
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_power)?.visibility = View.GONE
            updateStateUpdateOTA(true)
        } else if (isDisconnected) {
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_power)?.visibility = View.GONE
            updateStateDisconnected(true, requireView().findViewById<SimpleDraweeView>(R.id.img_device))
            // The power row is shown only for the three plug fragments, and only in the connected
            // branch.
            if (this is SmartPlugFragment || this is XiaomiPlugFragment || this is VsmartPlugFragment)
                requireView().findViewById<LinearLayout>(R.id.ln_power)?.visibility = View.GONE
        } else {
            updateStateDisconnected(false, requireView().findViewById<SimpleDraweeView>(R.id.img_device))
            if (this is SmartPlugFragment || this is XiaomiPlugFragment || this is VsmartPlugFragment)
                requireView().findViewById<LinearLayout>(R.id.ln_power)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.VISIBLE
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.setEnabled(true)
            if (status == "active") {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setSelected(true)
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.colorPrimary)
                updateStateOnOff(requireView().findViewById<SimpleDraweeView>(R.id.img_device), true)
            } else {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setSelected(false)
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.text_unselected)
                updateStateOnOff(requireView().findViewById<SimpleDraweeView>(R.id.img_device), false)
            }
        }
    }

    protected fun doSendCmd(channelName: String, command: String) {
        if (!isAdded) return

        // Demo accounts never reach openHAB; the command goes to DemoDataUtils with an empty
        // DeviceEntity when no device is set.
        if (isDemoAccount) {
            DemoDataUtils.getInstance().sendDemoCommand(PersistenceService.persistenceTopic, mDevice ?: DeviceEntity(), channelName, command)
            return
        }

        // Both a blank stored openHAB IP and an unavailable openHAB send the command through the
        // background path instead of REST.
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (TextUtils.isEmpty(openHabIp) || !openHabAvailable()) {
            doCallCmdSw(channelName, command)
            return
        }
        // The REST call targets serverOpenHabIp, not the openhab_ip preference checked above.
        val call = ApiUtils.getThingService(serverOpenHabIp).sendCmd(channelName, command)
        ApiCallListener.callApi(
            activity,
            call,
            "SendCmd",
            object : ApiResponseListener<Void> {
                override
                fun success(strApiName: String, response: Void?) {
                }

                override
                fun failure(strApiName: String, message: String) {
                    // fall back to sending the command through callCmdInSW
                    doCallCmdSw(channelName, command)
                }

                override
                fun error(strApiName: String, error: String) {
                    // fall back to sending the command through callCmdInSW
                    doCallCmdSw(channelName, command)
                }
            }
        )
    }

    protected fun doCallCmdSw(channelLink: String?, command: String) {
        // Null or empty channel links are dropped silently, so no task is created.
        if (channelLink == null || TextUtils.isEmpty(channelLink)) return
        // Each call replaces the stored task, and earlier tasks keep running unless they have
        // finished.
        mCallCmdAsync = CallCmdAsync(channelLink, command)
        mCallCmdAsync!!.execute()
    }

    private inner class CallCmdAsync internal constructor(val channelLink: String, val command: String) : AsyncTask<Void, Void, Void>() {

        override
        fun doInBackground(vararg params: Void): Void? {
            callCmdInSW(channelLink, command)
            return null
        }
    }

    protected abstract fun callCmdInSW(channelLink: String, command: String)

    /**
     * Reads the connection type from DashboardActivity, and is 0 when the fragment is hosted by
     * any other activity.
     */
    protected val typeConnect: Int
        get() = if (activity is DashboardActivity) {
            (activity as DashboardActivity).typeConnect
        } else 0

    /**
     * Swaps the spinner and the on/off button, and starts or cancels the timeout loop to match.
     */
    fun showLoadingButton(isShow: Boolean) {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd)?.visibility = if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = if (isShow) View.GONE else View.VISIBLE
        if (isShow) setUpTimeoutLoading() else destroyTimeoutLoading()
    }

    fun setUpTimeoutLoading() {
        // Cancels the previous timer first, so this field drives at most one timer at a time.
        destroyTimeoutLoading()
        schedule = Timer()
        schedule?.apply {
            // With a 5000 ms delay and period, doGetStateDevice runs at 5 s, and
            // dismissProcessDialog runs at 10 s, 15 s and so on until destroyTimeoutLoading.
            schedule(object : TimerTask() {

                private var shouldRefresh = false
                // first tick re-reads the device state, later ticks dismiss the progress dialog
                override
                fun run() {
                    if (!shouldRefresh) {
                        shouldRefresh = true
                        doGetStateDevice()
                    } else {
                        // The tick runs on the Timer thread, so the dialog is dismissed inside a
                        // coroutine that switches to Dispatchers.Main.
                        launch {
                            withContext(Dispatchers.Main) {
                                dismissProcessDialog()
                            }
                        }
                    }
                }
            }, LOADING_PERIOD, LOADING_PERIOD)
        }
    }

    fun destroyTimeoutLoading() {
        // purge removes cancelled tasks from the queue, and cancel stops the timer; the field
        // still holds the stopped timer until setUpTimeoutLoading replaces it.
        schedule?.purge()
        schedule?.cancel()
    }

    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    companion object {

        /**
         * The number of startMQTTSw retries that onConnectFail allows.
         */
        const val COUNT_MQTT_SW_FAILED = 3
    }
}
