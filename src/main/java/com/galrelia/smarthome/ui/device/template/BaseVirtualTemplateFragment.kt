/*
 * Base for fragments that show a virtual device controlled through a master gateway device.
 * initDevice watches the home's device list until it stores a non-empty one. It then reads the
 * slave from the arguments, finds the master by the slave's parent_uid, restores the master's
 * disconnect flag from MapStateService, lets subclasses react, sets the schedule button and
 * subscribes to a topic last. Incoming messages go to the subclass's handleSyncData, and
 * updateStateVirtual applies a parsed state on the main thread. Commands go to demo data or
 * through VirtualService, which also gets the stored device list.
 */
package com.galrelia.smarthome.ui.device.template

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.GeneralSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class BaseVirtualTemplateFragment : BaseTemplateFragment() {
    /**
     * Null until initDevice's observer resolves it, or when no device in the list matches the
     * slave's parent_uid.
     */
    protected var mDeviceMaster: DeviceEntity? = null
    private val mVirtualService: ICommandService? by lazy { VirtualService() }

    /**
     * Set from the observed list and later passed to doSendCmdViaApi, so API commands see the same
     * devices used to find the master.
     */
    private var mListDevice: List<DeviceEntity?>? = null

    override fun initDevice() {
        // region [ Get data all device sub and self ]
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val mViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        mViewModel.getDeviceHome(homeToken).observe(
            viewLifecycleOwner, object : Observer<List<DeviceEntity?>> {
                override fun onChanged(list: List<DeviceEntity?>?) {
                    // Only handle the first non-empty device list
                    if (!mListDevice.isNullOrEmpty()) {
                        return
                    }
                    // An empty list is stored too, so the guard above lets the next delivery
                    // through until a non-empty list arrives.
                    mListDevice = list
                    mDevice = arguments?.getSerializable("device_data") as DeviceEntity
                    setTitle(view!!.findViewById<TextView?>(R.id.title_bar), mDevice?.deviceName ?: "")

                    displayDeviceImage()

                    updateStatus(mDevice?.isDisconnected ?: false, mDevice?.isFirmUpdating ?: false, mDevice?.status ?: "")

                    // Master lookup, the power hook and topic setup run only when the slave has a
                    // gateway configuration class.
                    device?.let { dev ->
                        dev.configurationGatewayClass?.let { clazz ->
                            mDeviceMaster = VirtualService.getSwitchMaster(clazz.parent_uid, list?.filterNotNull())
                            initStateMaster()

                            handleIfDeviceHasPower()

                            val dMaster = mDeviceMaster
                            val dSlave = mDevice
                            // The schedule button appears only when both master and slave are
                            // connected and the user is a non-demo owner or admin.
                            if (dMaster != null && !dMaster.isDisconnected && dSlave != null && !dSlave.isDisconnected) {
                                view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility = if (isDemoAccount || !isOwnerOrAdmin) View.GONE else View.VISIBLE
                            } else {
                                view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility = View.GONE
                            }

                            // Called after the master is resolved, because initTopics reads the
                            // master's state_topic.
                            initTopics()
                        }
                    }
                }
            }
        )
    }

    private fun initStateMaster() {
        val mapState = MapStateService.getInstance().mapState
        val deviceTokenMaster = mDeviceMaster?.deviceToken ?: ""
        // mapState is keyed by device token and holds JSON text parsed into GeneralSave; with no
        // master the key is the empty string.
        if (mapState?.containsKey(deviceTokenMaster) == true) {
            val `object` = mapState[deviceTokenMaster] as String?
            val sync = mGson.fromJson<GeneralSave?>(`object`, GeneralSave::class.java)
            if (sync != null) {
                if (mDeviceMaster != null) {
                    mDeviceMaster!!.isDisconnected = sync.isDisconnect!!
                }
            }
        }
    }

    override fun initTopics() {
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        // With no stored gateway password (null or empty), the master's state_topic is used;
        // otherwise the persistence topic. An empty result means no subscription.
        val topic =
            if (gatewayPw == null || gatewayPw.isEmpty()) mDeviceMaster?.configurationGatewayClass?.state_topic ?: ""
            else PersistenceService.getPersistenceTopic()

        if (topic.isEmpty()) return
        setTopic(topic)
    }

    /**
     * Hook run after the master's saved state is restored; it does nothing by default.
     */
    protected open fun handleIfDeviceHasPower() {}

    protected override fun sendCommand(isOn: Boolean) {
        try {
            val itemName = AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "item_name")
            val cmd = if (isOn) "ON" else "OFF"

            // Nothing is sent once the fragment is detached.
            if (!isAdded) return

            if (isDemoAccount) {
                // With no master resolved, a new empty DeviceEntity is passed.
                DemoDataUtils.getInstance().sendDemoCommand(PersistenceService.getPersistenceTopic(), mDeviceMaster ?: DeviceEntity(), itemName, cmd)
                return
            }

            // A missing item_name throws here; the catch below logs it instead of sending.
            doSendCmd(itemName!!, cmd)
        } catch (ignored: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    protected override fun callCmdInSW(channelLink: String, command: String) {
        try {
            // Both listener callbacks are empty, so the outcome of the send is ignored, and any
            // thrown exception is only logged.
            mVirtualService?.doSendCmdViaApi(activity, channelLink, command, device, mListDevice?.filterNotNull(), object : ICommandListener {
                override fun onSendSuccess() {}
                override fun onSendFailed() {}
            })
        } catch (ignored: Exception) {
            LogUtils.e("Send command Virtual error")
        }
    }

    abstract fun handleSyncData(info: MqttMsgInfo?)

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) = handleSyncData(info)

    protected suspend fun updateStateVirtual(result: MsgLampColor?) {
        // View updates need the main thread, so callers may run this from a background coroutine.
        withContext(Dispatchers.Main) {
            if (result == null) return@withContext

            // Status is updated only when isActive is known: true gives "active", false gives
            // "off".
            result.isActive?.let { v ->
                val status = if (v) "active" else "off"
                updateStatus(result.isDisconnect, mDeviceMaster?.isFirmUpdating ?: false, status)
                LogUtils.d("Status Virtual main: $status")
            }

            if (!result.isDisconnect) {
                view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility = if (isDemoAccount || !isOwnerOrAdmin) View.GONE else View.VISIBLE
            } else {
                view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the state from the first matching entry in map order, or null. For key
     * "light_switch2", dropping the last character gives "light_switch", so it matches only if
     * "light_switch2" equals the device's item_name. A key ending in "plug1_state" matches for any
     * device. A value of "ON" gives true, any other value false.
     */
    protected fun isVirtualActive(info: MqttMsgInfo?, device: DeviceEntity?): Boolean? {
        if (info == null) return null

        val values = info.valuesHash
        if (!values.isNullOrEmpty()) {
            val dItem = device?.configurationGatewayClass?.item_name ?: ""
            for ((key, value) in values) {
                // The key may carry a trailing channel digit after "_switch"
                val endWith = StringUtils.removeLastCharacter(key)
                if ((key.endsWith("_switch") || endWith.endsWith("_switch")) && key == dItem) {
                    return "ON" == value
                }
                if (key.endsWith("plug1_state")) {
                    return "ON" == value
                }
            }
        }

        return null
    }
}
