/*
 * Shows an infrared-controlled device, sends it a power command and updates its on-screen status
 * from MQTT messages. When the view is created, it observes the home's device list through
 * DeviceViewModel. From that list it derives the IR controller channel link for the device's
 * bridge id and keeps the list for sends made through the API. sendCommand has IrService build a
 * "POWER" command tagged with a fresh client id, which is recorded in lstClientId, and passes the
 * command to the inherited doSendCmd. onDeviceOtherDisplayValue matches reply client ids to report
 * unsupported commands, then runs UpdateStatusAsync to work out the active and disconnected state
 * and hand it to updateStatus.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.IrService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Bundle key under which newInstance stores the serialized device.
 */
private const val ARG_PARAM1 = "device_data"

/**
 * A simple [Fragment] subclass.
 * Use the [IrTemplateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class IrTemplateFragment : BaseTemplateFragment() {

    /**
     * IR controller channel link used by sendCommand; it stays empty until the device-list
     * observer first fires.
     */
    private var mChannelLink = ""

    /**
     * Command builder created in onCreate; every use below checks it for null first.
     */
    private var mIrService: ICommandService? = null
    /**
     * Latest home device list from the observer, passed on to doSendCmdViaApi.
     */
    private var mListDevice: List<DeviceEntity>? = null
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    /**
     * Client ids of commands this fragment sent whose reply has not arrived yet; an id is removed
     * when an MQTT reply carrying it is handled.
     */
    private val lstClientId = HashSet<String>()
    /**
     * Loaded from resources in onActivityCreated, so it is empty before then.
     */
    protected var errorMessageNotSupport = ""

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param device DeviceEntity data.
         * @return A new instance of fragment IrTemplateFragment.
         */
        fun newInstance(device: DeviceEntity): IrTemplateFragment {
            return IrTemplateFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, device)
                }
            }
        }
    }

    private var clientId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIrService = IrService()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and a new
        // observer is registered when the view is created again.
        mDeviceViewModel.getDeviceHome(homeToken).observe(
            viewLifecycleOwner,
            object : Observer<List<DeviceEntity>?> {
                override fun onChanged(list: List<DeviceEntity>?) {
                    // bridgeId is null when the device or its gateway configuration is missing,
                    // and that null is passed straight to getIrControllerChannelLink.
                    val bridgeId = if (device != null && device!!.configurationGatewayClass != null) {
                        device!!.configurationGatewayClass!!.bridge_id
                    } else {
                        null
                    }
                    mChannelLink = AirService.getInstance()
                        .getIrControllerChannelLink(bridgeId, list)

                    this@IrTemplateFragment.mListDevice = list
                }
            })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Relies on the view already existing, because onActivityCreated follows onViewCreated;
        // the learn button is hidden only when the layout contains it.
        val btnLearnOn: ImageView? = view!!.findViewById(R.id.btn_learn_on)
        if (btnLearnOn != null) {
            btnLearnOn.visibility = View.GONE
        }
        errorMessageNotSupport = resources.getString(R.string.command_not_support)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending task means its onPostExecute does not run after the fragment is
        // gone.
        if (mUpdateStatusAsync != null) {
            mUpdateStatusAsync!!.cancel(true)
        }
        mUpdateStatusAsync = null
    }

    override fun displayDeviceImage() {
        if (mDevice == null){
            return
        }
        val irDeviceTypeList = IrDeviceTypeService.getInfraredDeviceTypeList()
        // Without a loaded IR device type list no image is shown; otherwise it is drawn at 150 by
        // 150.
        if(irDeviceTypeList.isNullOrEmpty()) return
        DeviceUtils.displayDeviceImage(mDevice!!, irDeviceTypeList, null,
            view!!.findViewById<SimpleDraweeView>(R.id.img_device),
            150, 150)
    }

    override fun sendCommand(isOn: Boolean) {
        try {
            // Missing gateway fields fall back to empty strings, so the non-null assertions on
            // irType and irCodeset below always hold.
            val configuration_uid = if (device?.configurationGatewayClass?.uid != null) {
                device!!.configurationGatewayClass!!.uid
            } else {
                ""
            }
            val irData = device?.configurationGatewayHashMap
            val irType = if (device?.configurationGatewayClass?.ir_type != null) {
                device?.configurationGatewayClass?.ir_type
            } else {
                ""
            }
            val irCodeset = if (device?.configurationGatewayClass?.ir_codeset != null) {
                device?.configurationGatewayClass?.ir_codeset
            } else {
                ""
            }
            // The command name comes from the gateway map's "brandCode" entry, whatever type that
            // entry holds, converted to a string.
            val irCommandName = if (irData != null && irData.containsKey("brandCode")) {
                irData["brandCode"].toString()
            } else {
                ""
            }
            val openhab_ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")

            val openhabConnectService = OpenhabConnectService.getInstance()
            val connectOpen = openhabConnectService.isConnectOpen
            // A new UUID is made for each press and remembered, so onDeviceOtherDisplayValue can
            // tell this fragment's replies from the others.
            clientId = UUID.randomUUID().toString()
            lstClientId.add(clientId!!)
            var command: String? = null
            if (mIrService != null) {
                command = mIrService!!.generateCommand(
                    configuration_uid, irCommandName, irType!!, irCodeset!!, "POWER", clientId
                )
            }
            // If mIrService were null, command!! would throw NullPointerException, which the catch
            // below only logs; other exception types are not caught here.
            doSendCmd(mChannelLink, command!!)
        } catch (ex: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        // Sends through IrService's API path with the activity, the device and the cached home
        // list; nothing is sent without mIrService.
        if (mIrService != null) {
            mIrService!!.doSendCmdViaApi(
                activity, channelLink, command, device, mListDevice
            )
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info == null) {
            return
        }

        // A message without valuesHash produces no status update at all.
        info.valuesHash?.let { valuesHash ->
            var irPower = ""
            if (valuesHash.isNotEmpty()) {
                // Takes the first key containing "_ircommand"; with no match, irPower stays empty.
                for (key: String in valuesHash.keys) {
                    if (key.contains("_ircommand")) {
                        irPower = key
                        break
                    }
                }
            }

            // The matched value is parsed as JSON into AirData.Value to read its clientId and
            // values.
            val irValue = mGson.fromJson(valuesHash[irPower], AirData.Value::class.java)

            var cmdID = ""
            if (irValue != null) {
                cmdID = irValue.clientId ?: ""
            }

            // Example: a command sent with id "a" gets a reply whose clientId is "a" and whose
            // values are null; the id is dropped, the not-supported message is shown and the
            // status update is skipped.
            if (lstClientId.contains(cmdID)) {
                lstClientId.remove(cmdID)
                if (irValue!!.values == null) {
                    showError(errorMessageNotSupport)
                    return
                }
            }
            //update status
            mUpdateStatusAsync = UpdateStatusAsync(this)
            mUpdateStatusAsync.let { updateStatusAsync ->
                updateStatusAsync?.execute(info)
            }
        }
    }

    private inner class UpdateStatusAsync internal constructor(fragment: Fragment) :
        AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private var mFragment: WeakReference<Fragment>? = null
        /**
         * Starts from the device's stored disconnected flag and status, then overrides them by
         * message type. RegisterDevice sets disconnected to the inverse of the activity flag, and
         * DeviceMeasurement sets status to "active" or "off". An unknown activity flag ends with
         * no result.
         */
        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val info = params[0]
            if (info != null) {
                val msgColor = MsgLampColor(0, true)
                var disconnected: Boolean? = null
                var status: String? = null
                if (device != null) disconnected = device!!.isDisconnected
                if (device != null) status = device!!.status
                val type = DeviceUtils.getTypeMeasureOrState(info)
                if (type == "RegisterDevice") {
                    val isActive = DeviceUtils.isDeviceActive(info) ?: return null
                    disconnected = !isActive
                }
                if (type == "DeviceMeasurement") {
                    val isActive = DeviceUtils.isDeviceActive(info) ?: return null
                    status =
                        if (isActive) "active" else "off"
                }
                msgColor.isActive = ("active" == status)
                msgColor.isDisconnect = disconnected!!
                return msgColor
            }
            return null
        }

        /**
         * Runs on the main thread and stops when there is no result, when isDestroyed is set, or
         * when the fragment has been garbage collected. A firmware-updating flag that is unknown
         * is passed as false.
         */
        override fun onPostExecute(msgColor: MsgLampColor?) {
            if (msgColor == null || isDestroyed) {
                return
            }
            val fragment = mFragment!!.get() ?: return
            val statusDevice =
                if (msgColor.isActive) "active" else "off"
            updateStatus(msgColor.isDisconnect, device?.isFirmUpdating ?: false, statusDevice)
        }

        init {
            mFragment = WeakReference(fragment)
        }
    }

}
