/*
 * Base screen for a simple on/off device: it reads the DeviceEntity passed in the arguments under
 * "device_data", shows its name and image, and mirrors its disconnected, firmware-updating and
 * active states on the power button and image. The lifecycle order matters: onCreate checks
 * OpenHab availability and prepares MQTT parameters, onCreateView inflates the layout, and
 * onViewCreated wires the buttons and then calls initDevice, which needs the inflated view before
 * it subscribes to the persistence topic. Tapping the power button asks the subclass's sendCommand
 * for the opposite of the current state. Subclasses can run their command work off the main thread
 * through doCallCmdSw. When the MQTT connection fails, the fragment disconnects and falls back to
 * startMQTTSw a limited number of times.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.facebook.drawee.view.SimpleDraweeView
import com.thekhaeng.pushdownanim.PushDownAnim
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.setColorFilterSrcTop

import net.quavidex.mqttservice.MQTTServiceCommand

abstract class BaseTemplateBasicFragment : DeviceBaseFragment(), View.OnClickListener {

    /**
     * Counts MQTT connection failures and is compared against COUNT_MQTT_SW_FAILED to limit how
     * many fallback starts are made.
     */
    private var countFailMqttSW = 0

    private var isFromUser = false

    /**
     * Holds the most recent task started by doCallCmdSw. Each new call replaces this reference, so
     * onDestroy can cancel only the latest task.
     */
    private var mCallCmdAsync: CallCmdAsync? = null

    protected lateinit var mDevice: DeviceEntity

    private var mInfraredDeviceType: List<InfraredDeviceType> = ArrayList()

    private var mIconDeviceType: List<IconDeviceType> = ArrayList()

    private fun initDevice() {
        // The non-null cast throws if the arguments are missing or hold no DeviceEntity under this
        // key, so callers must always supply one.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        setTitle(requireView().findViewById<TextView>(R.id.title_bar), mDevice.deviceName)
        displayDeviceImage()
        // Applies the stored state before subscribing, so the screen is correct before any live
        // update arrives.
        updateStatus(
            mDevice.isDisconnected,
            mDevice.isFirmUpdating,
            mDevice.status
        )
        setTopic(PersistenceService.persistenceTopic)
    }

    /**
     * Open so subclasses can draw the image differently. The default loads both type lists and
     * draws the image at 150 by 150.
     */
    protected open fun displayDeviceImage() {
        mInfraredDeviceType = IrDeviceTypeService.getInfraredDeviceTypeList()
        mIconDeviceType = IconDeviceTypeService.getIconDeviceTypeList()
        DeviceUtils.displayDeviceImageOnOff(
            mDevice, mInfraredDeviceType, mIconDeviceType,
            requireView().findViewById<SimpleDraweeView>(R.id.img_device), 150, 150
        )
    }

    private fun setTopic(subscribedTopic: String) {
        // Registers the topic with the response service, if one exists, before connecting, so
        // messages on it can be handled.
        mMqttResponseService?.setupSubscribedTopic(subscribedTopic)
        startMQTT(subscribedTopic)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        setupActionDevice()
        initDevice()
        PushDownAnim.setPushDownAnimTo(requireView().findViewById<ImageView>(R.id.btn_onoff)).setScale(1, 8.0f).setOnClickListener {
            // A status of "active" sends false (turn off). Any other status, including an empty
            // one, sends true.
            sendCommand("active" != mDevice.status)
        }
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                stopDeviceMqttService()
                // With a limit of 3, failures one to three each start the fallback because the
                // counter is 0, 1 and 2 at the check. From the fourth failure on, the fragment
                // only disconnects.
                if (countFailMqttSW < COUNT_MQTT_SW_FAILED) {
                    startMQTTSw(PersistenceService.persistenceTopic)
                }
                countFailMqttSW++
            }
        })
    }

    protected abstract fun callCmdInSW(channelLink: String, command: String)

    protected abstract fun sendCommand(isOn: Boolean)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_basic_template, container, false)
        // Consume all touches so they don't fall through to views underneath
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        mCallCmdAsync?.cancel(true)
        mCallCmdAsync = null
    }

    override fun getDarkMode(): Boolean = false

    /**
     * Uses the stored "openhab_ip" host only when it is non-empty and OpenHab is available,
     * connecting to it or subscribing if already connected. Otherwise it uses the startMQTTSw
     * path.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed) return
        val host = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!TextUtils.isEmpty(host) && this.isOpenHabAvailable) {
            if (!isMqttConnected) {
                startConnectMQTT(host, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        } else {
            startMQTTSw(*topics)
        }
    }

    /**
     * Firmware updating takes priority over disconnection, which takes priority over the on/off
     * display. The status is stored on mDevice in every case, even when the button is hidden.
     */
    protected fun updateStatus(isDisconnected: Boolean, isUpdating: Boolean, status: String) {
        if (isDestroyed) return
        mDevice.isDisconnected = isDisconnected
        mDevice.status = status
        if (isUpdating) {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.GONE
            updateStateUpdateOTA(true)
        } else if (isDisconnected) {
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.GONE
            updateStateDisconnected(true, requireView().findViewById<SimpleDraweeView?>(R.id.img_device))
        } else {
            updateStateDisconnected(false, requireView().findViewById<SimpleDraweeView?>(R.id.img_device))
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btn_onoff)?.isEnabled = true
            if ("active" == status) {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.isSelected = true
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.colorPrimary)
                updateStateOnOff(requireView().findViewById<SimpleDraweeView?>(R.id.img_device), true)
            } else {
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.isSelected = false
                requireView().findViewById<ImageView>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.text_unselected)
                updateStateOnOff(requireView().findViewById<SimpleDraweeView?>(R.id.img_device), false)
            }
        }
    }

    /**
     * Runs callCmdInSW on an AsyncTask background thread, so the subclass may do blocking work
     * there.
     */
    protected fun doCallCmdSw(channelLink: String, command: String) {
        mCallCmdAsync = CallCmdAsync(channelLink, command)
        mCallCmdAsync?.execute()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The back button pops one fragment level.
            R.id.btn_back -> backFragment(1)
            R.id.txt_action -> handleEditAction()
        }
    }

    override fun getDevice(): DeviceEntity = mDevice

    private inner class CallCmdAsync(
        val channelLink: String,
        val command: String
    ) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg voids: Void): Void? {
            // Called off the main thread, so implementations must not touch views here.
            callCmdInSW(channelLink, command)
            return null
        }
    }

    companion object {
        const val COUNT_MQTT_SW_FAILED = 3
    }
}
