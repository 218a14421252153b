/*
 * Shows one sensor device's connection state, battery level and reading (water leak or motion),
 * and keeps them current from MQTT messages. newInstance stores the device in the arguments.
 * onViewCreated reads it back through initDevice, draws any persisted state and subscribes to the
 * persistence topic. Each incoming message goes to onDeviceOtherDisplayValue, which runs
 * UpdateStatusAsync. Its background step parses the message and writes mDisconnect and mBattery,
 * and its main-thread step repaints through updateState and updateSensorState. mDeviceMotion,
 * mDisconnect and mBattery are shared by the initial load and every task.
 */
package com.galrelia.smarthome.ui.device.sensor

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SensorSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference
import org.json.JSONException

class SensorBaseFragment : DeviceBaseFragment(), View.OnClickListener {

    companion object {
        const val MOTION_SENSOR: String = "_contactsensor"
        const val DOOR_SENSOR: String = "_doorsensor"
        const val SMOKE_SENSOR: String = "_smokesensor"
        const val WATER_LEAK :String ="_waterleak"
        const val BATTERTY :String = "_battery"
        /**
         * @comment: Create a SensorBaseFragment for the given device
         * @param: device
         * @return: SensorBaseFragment
         **/
        fun newInstance(device: DeviceEntity): SensorBaseFragment{
            val menuFragmentDialog = SensorBaseFragment()
            val args = Bundle()
            // The key must match the one initDevice reads; a fragment built without this factory
            // binds no device and subscribes to nothing.
            args.putSerializable("device_data", device)
            menuFragmentDialog.arguments = args
            return menuFragmentDialog
        }
    }

    /**
     * Null until initDevice finds the device in the arguments; getDevice returns it, and the async
     * task both reads its status and writes its isActive and sensorState.
     */
    private var mDeviceMotion: DeviceEntity? = null
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    /**
     * Written on the task's background thread for RegisterDevice and refresh messages and by
     * initStateData, then read on the main thread by updateState.
     */
    private var mDisconnect = false
    /**
     * Starts empty and is set only by a refresh message, so until then the status line formats the
     * battery string with an empty value.
     */
    private var mBattery: String? = ""
    override fun getDevice(): DeviceEntity? {
        return mDeviceMotion
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_motion_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        // The view lookups below need the inflated layout, which is why this work runs here and
        // not in onCreate; initDevice comes last because it also fills the title and image.
        val backBtn = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        backBtn?.setOnClickListener(this)
        setupActionDevice()
        setupLayout()
        initDevice(view)
    }

    private fun setupLayout() {
        if (isNightMode()) {
            val root = requireView().findViewById<ConstraintLayout>(R.id.template_root)
            root?.apply {
                setBackgroundResource(R.drawable.ic_bg_aircond_dark)
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_back ->backFragment(1)
            R.id.action_edit ->handleEditAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps a pending task's onPostExecute from running and touching views after
        // the fragment is gone.
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
    }

    /**
     * @param view
     * @comment: Read the device from the arguments and bind it to the view
     **/
    private fun initDevice(view: View) {
        // If the argument is missing or is not a DeviceEntity, the safe cast yields null and
        // nothing is bound.
        arguments?.run {
            val deviceData= getSerializable("device_data") as? DeviceEntity
            deviceData?.run {
                mDeviceMotion = deviceData
                // The shown motion starts from the device's status until a report marks it.
                deviceData.isActive = deviceData.status == "active"
                val title: String = deviceData.deviceName ?: ""
                setTitle(view, title)
                val imgSensor = requireView().findViewById<SimpleDraweeView>(R.id.img_device)
                imgSensor?.setImageURI(mDeviceMotion?.deviceType?.imageUrl ?: "")
                //Setup for data
                mDeviceMotion?.let {
                    // Only devices with a gateway configuration class load persisted state and
                    // subscribe; the rest show just the title and image.
                    if (it.configurationGatewayClass != null) {
                        initStateData()
                        setTopic(PersistenceService.getPersistenceTopic())
                    }
                }

            }
        }
    }

    /**
     * @comment: Init data for view from the persisted state
     **/
    private fun initStateData() {
        mDeviceMotion?.let {
            // The return leaves initStateData itself, because let is inline, so a device without a
            // token draws no state.
            val deviceToken = it.deviceToken ?: return
            mMapState?.let { map ->
                val state = map[deviceToken]
                // Nothing is drawn when the persisted map has no entry for this token.
                if (state != null) {
                    try {
                        val sensorSave = mGson.fromJson(state, SensorSave::class.java)
                        // The connection state comes from the device's own flag, and mBattery is
                        // still empty here.
                        mDisconnect = mDeviceMotion?.isDisconnected ?: false
                        updateState(mDisconnect, mBattery ?: "")
                        updateSensorState(mDeviceMotion)
                    } catch (e: JSONException) {
                        LogUtils.e(e.message)
                    }
                }
            }
        }
    }

    /**
     * Registers the topic with the response service first, then connects or subscribes.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }
    /**
     * With a stored "openhab_ip" and OpenHAB available, it connects (or only subscribes if already
     * connected); otherwise it falls back to startMQTTSw. It does nothing once the fragment is
     * destroyed.
     */
    private fun startMQTT(vararg topic:String){
        if (!isDestroyed) {
            val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            if (!TextUtils.isEmpty(ip) && isOpenHabAvailable()) {
                if (!isMqttConnected()) {
                    startConnectMQTT(ip, false,*topic)
                } else {
                    subscribeTopic(*topic)
                }
            }else{
                startMQTTSw(*topic)
            }

        }
    }

    /**
     * @param disconnect
     * @param battery
     * @comment: Update status to view
     **/
    private fun updateState(disconnect: Boolean, battery: String) {
        // requireView would throw without a view, so updates that arrive while the fragment is not
        // added, detached or destroyed are dropped.
        if (!isAdded || isDetached || isDestroyed) {
            return
        }
        val rStateView = requireView().findViewById<RelativeLayout>(R.id.rl_state)
        rStateView?.setBackgroundColor(resources.getColor(if (disconnect) R.color.red else R.color.dot_active))
        val textViewState = requireView().findViewById<TextView>(R.id.device_state)
        // Red background with the disconnected text, or the battery string plus "%", e.g. battery
        // "80" is passed to battery_device and then "%" is appended.
        textViewState?.text = if (disconnect) getString(R.string.device_disconnected) else getString(R.string.battery_device,battery)+"%"

    }

    /**
     * @param device
     * @comment: Update UI for the sensor value
     **/
    private fun updateSensorState(device: DeviceEntity?) {
        if (device == null) return
        if (!isAdded
                || isDetached
                || isDestroyed
        ) {
            return
        }
        // A null token becomes "", which matches no type below, so the value text is left
        // unchanged.
        val deviceTypeToken: String = device.deviceTypeToken ?: ""
        val sensorState = device.sensorState
        // water leak
        if(deviceTypeToken.equals(ThingType.VinWaterLeak.type) || deviceTypeToken.equals(ThingType.XiaomiWaterLeak.type)){
            val textView = requireView().findViewById<TextView>(R.id.value)
            // A sensorState that is neither the Leak nor the Normal code clears the text.
            textView?.text = when (sensorState) {
                DeviceUtils.WaterState.Leak.code -> {
                    getString(R.string.water_leak)
                }
                DeviceUtils.WaterState.Normal.code -> {
                    getString(R.string.water_normal)
                }
                else -> {
                    ""
                }
            }
        }else if(deviceTypeToken.equals(ThingType.MotionSensor.type) ||
            deviceTypeToken.equals(ThingType.LumiMotionSensor.type)){
            // Motion is shown as detected only when the device is marked active.
            val isActive = device.isActive == true
            val textView = requireView().findViewById<TextView>(R.id.value)
            textView?.text = if (isActive) getString(R.string.motion_detect) else getString(R.string.no_motion)
        }

    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        // Each message starts a new task and replaces the reference, so onDestroy cancels only the
        // latest one.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(info)
    }

    /**
     * As an inner class it writes the fragment's fields directly; the WeakReference is only
     * checked before repainting.
     */
    private inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo?, Void, MsgLampColor?>() {
        private val mFragment = WeakReference(fragment)
        override fun doInBackground(vararg p0: MqttMsgInfo?): MsgLampColor? {
            // Only the first argument is read.
            val mMsgInfo: MqttMsgInfo? = p0[0]

            if (mMsgInfo == null) {
                return null
            }

            val msgLampColor = MsgLampColor(0, true)
            val type = DeviceUtils.getTypeMeasureOrState(mMsgInfo)
            // Defaults to the device's current status, so a message type not handled below keeps
            // the current active state.
            var status = getDevice()?.status
            if (type == "RegisterDevice") {
                // A RegisterDevice message changes only the connection flag; if activity cannot be
                // read, the task returns null and nothing is repainted.
                val isActive = DeviceUtils.isDeviceActive(mMsgInfo) ?: return null
                mDisconnect = !isActive
            }
            if (type == "DeviceMeasurement") {
                val isActive = DeviceUtils.isDeviceActive(mMsgInfo)
                // A measurement maps to "active" or "off", e.g. an active reading gives "active"
                // and so isActive true at the end.
                status = if (isActive ?: return null) {
                    "active"
                } else {
                    "off"
                }
            }
            if (type == "refresh") {
                // A refresh takes activity, connection and battery from the refresh service's
                // sensor state and returns early; a missing service or state yields null.
                val mqttRefreshHandlerService = mRefreshService?: return null
                val deviceState = mqttRefreshHandlerService.getSensorState(mMsgInfo)?: return null
                msgLampColor.type = type
                msgLampColor.isActive = deviceState.isActive
                mDisconnect = deviceState.isDisconnect!!
                mBattery = deviceState.battery
                return msgLampColor
            }
            msgLampColor.type = type
            msgLampColor.isActive = status == "active"
            return msgLampColor
        }

        /**
         * Runs on the main thread, where the shared fields set in doInBackground are read.
         */
        override fun onPostExecute(msgLampColor: MsgLampColor?) {
            if (msgLampColor == null) {
                return
            }

            if (isDestroyed) {
                return
            }
            if (mFragment.get() == null) return
            // The status line is repainted for every non-null result, including RegisterDevice.
            updateState(mDisconnect, mBattery?:"")
            // Only measurement and refresh results change the stored activity and the sensor
            // reading.
            if(msgLampColor.type == "DeviceMeasurement" || msgLampColor.type == "refresh") {
                msgLampColor.isActive?.run {
                      mDeviceMotion?.isActive = this
                }
                val tokenType =  mDeviceMotion?.deviceTypeToken ?: ""
                if(tokenType== ThingType.VinWaterLeak.type || tokenType== ThingType.XiaomiWaterLeak.type)
                    // For water leak devices, active maps to the Leak code and inactive to Normal.
                    mDeviceMotion?.sensorState = if(msgLampColor.isActive!!) DeviceUtils.WaterState.Leak.code else DeviceUtils.WaterState.Normal.code

                if(tokenType== ThingType.SensorMagnet.type || tokenType== ThingType.VinDoorSensor.type || tokenType== ThingType.XiaomiLock.type)
                    // For magnet, door and lock types, active maps to the Close code and inactive
                    // to Open.
                    mDeviceMotion?.sensorState = if(msgLampColor.isActive!!) DeviceUtils.DoorState.Close.code else DeviceUtils.DoorState.Open.code

                updateSensorState(mDeviceMotion)
            }

        }
    }
}
