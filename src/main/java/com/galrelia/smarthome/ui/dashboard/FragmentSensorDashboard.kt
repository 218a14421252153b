/*
 * Shows one environment sensor's latest readings on a dashboard card and keeps them current from
 * MQTT. When the view is created it reads the DeviceEntity from the fragment arguments and first
 * displays any cached JSON state that MapStateService holds for the device token. It then picks a
 * topic and subscribes through either the openHAB broker or the other path. Incoming values arrive
 * through the BaseFragment display callbacks, pass through weakly referenced AsyncTasks back to
 * the main thread, and reach the update methods. Those methods write both the TextViews and the
 * shared mSensorValue, which saveValue persists whole under the device token.
 */
package com.galrelia.smarthome.ui.dashboard

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService
import com.galrelia.smarthome.ui.device.sensor.env.EnvironmentSensorFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentSensorDashboard : BaseFragment() {

    /**
     * Set only in onViewCreated from the arguments. Its isDisconnected flag decides whether the
     * update methods show real values or "--".
     */
    private var mDeviceEntity: DeviceEntity? = null
    /**
     * Becomes an empty string when the entity has no token. It is the key for the cached state
     * lookup, the key for saveAll and the filter for refresh messages, so saveValue needs
     * onViewCreated to have run first.
     */
    private var mDeviceToken: String? = null
    private var mRefreshService: MqttRefreshHandlerService? = null
    /**
     * Holds the last known readings. It starts empty, is replaced wholesale when cached JSON
     * parses, and is otherwise changed one field at a time by the update methods and the CO2/TVOC
     * branches before each save.
     */
    private var mSensorValue: SensorEnvSave? = SensorEnvSave()

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        // Assigned only when the fragment is attached to an activity; onDisplayValueRefreshSW does
        // nothing while this is null.
        if (activity != null) {
            mRefreshService = MqttRefreshHandlerService
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sensor_dashboard_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Written by newInstance. Without it the whole setup below is skipped, so no title is set,
        // no click handler is attached and no topic is subscribed.
        val entity = arguments?.getSerializable(DEVICE_DATA) as DeviceEntity?
        entity?.let {
            mDeviceEntity = it
            requireView().findViewById<TextView>(R.id.title)?.text =
                    mDeviceEntity?.deviceName ?: ""

            // Tapping the card adds the detail EnvironmentSensorFragment for the same device into
            // R.id.content.
            requireView().findViewById<ConstraintLayout>(R.id.root)?.setSafeOnClickListener {
                mDeviceEntity?.let { device ->
                    FragmentUtils.addFragment(
                        requireActivity().supportFragmentManager,
                        EnvironmentSensorFragment.newInstance(device),
                        R.id.content, true
                    )
                }
            }
            // Returning false leaves the touch unconsumed, so the click listener above still
            // receives it.
            requireView().findViewById<ConstraintLayout>(R.id.root)
                ?.setOnTouchListener { _, _ -> false }

            // The map holds a SensorEnvSave JSON string per device token, which lets the card show
            // values before any MQTT message arrives.
            val mInstance = MapStateService.getInstance()
            val map = mInstance.mapState
            mDeviceToken = mDeviceEntity?.deviceToken ?: ""
            if (map != null) {
                if (map.containsKey(mDeviceToken)) {
                    val value = map[mDeviceToken]
                    if (!value.isNullOrEmpty()) {
                        handleDisplaySave(value)
                    }
                }
            }

            // With no token there is nothing to filter or save against, so no subscription is
            // made; the cached lookup above has already run with the empty key.
            if (mDeviceToken.isNullOrEmpty()) return

            // get topic
            var topic: String
            // With no gateway password stored, the device's own "state_topic" from its gateway
            // configuration is used; otherwise the shared persistence topic is used.
            val gatewayPwd = AppTokenManager.getInstance().getGatewayPw(context)
            if (gatewayPwd.isNullOrEmpty()) {
                topic = AppUtils.getValueFromKey(mDeviceEntity?.configurationGatewayHashMap, "state_topic")
            } else {
                topic = PersistenceService.persistenceTopic
            }

            if (!topic.isNullOrEmpty()) {
                setTopic(topic)
            }
        }
    }

    /**
     * Re-renders the current values against a new connection flag. When the flag is true each
     * non-null field shows "--" and mSensorValue keeps its old value, because the update methods
     * store data only in the connected branch. Null fields are skipped, so their views keep
     * whatever text they had.
     */
    fun updateUIByStatusDevice(isDisconnect: Boolean) {
        mDeviceEntity?.isDisconnected = isDisconnect
        val temp = mSensorValue?.temp
        val hud = mSensorValue?.hud
        val dust = mSensorValue?.dust
        val lux = mSensorValue?.brightness

        temp?.let { updateTemp(context, it) }
        hud?.let { updateHud(context, it) }
        dust?.let { updateDust(context, it) }
        lux?.let { updateLux(context, it) }
    }

    // handle display save value
    private fun handleDisplaySave(value: String?) {
        // Gson returns null for null or empty input, hence the fallback to a new SensorEnvSave.
        // Malformed JSON throws before the assignment, so the previous mSensorValue stays and the
        // error is only logged. Nothing is saved here.
        try {
            mSensorValue = mGson.fromJson(
                value,
                SensorEnvSave::class.java
            ) ?: SensorEnvSave()

            val temp = mSensorValue?.temp
            val hud = mSensorValue?.hud
            val dust = mSensorValue?.dust
            val lux = mSensorValue?.brightness

            // update temp
            if (!temp.isNullOrEmpty()) {
                updateTemp(context, temp)
            }

            // update hud
            if (!hud.isNullOrEmpty()) {
                updateHud(context, hud)
            }

            // update dust
            if (!dust.isNullOrEmpty()) {
                updateDust(context, dust)
            }

            // update lux
            if (!lux.isNullOrEmpty()) {
                updateLux(context, lux)
            }
        } catch (ex: JsonSyntaxException) {
            LogUtils.e(ex.message)
        }
    }

    /**
     * The topic is registered with the response service before connecting so that messages on it
     * can be routed back to this fragment's callbacks.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * Uses the openHAB broker only when an "openhab_ip" preference is stored and
     * OpenhabConnectService reports the connection open. In that case it connects if needed or
     * otherwise just subscribes; every other case goes through startMQTTSw. It does nothing once
     * the fragment is destroyed.
     */
    private fun startMQTT(vararg topic: String) {
        if (!isDestroyed) {
            val mIpString = PreferencesUtiles.getSpString(
                context, "openhab_ip", ""
            )
            if (!TextUtils.isEmpty(mIpString)
                && OpenhabConnectService.getInstance().isConnectOpen
            ) {
                if (!isMqttConnected()) {
                    startConnectMQTT(mIpString, false, *topic)
                } else {
                    subscribeTopic(*topic)
                }
            } else {
                startMQTTSw(*topic)
            }
        }
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a pending task will
     * not touch the destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisplayValueAsync?.cancel(true)
        mDisplayValueAsync = null
        mDisplayValueSWAsync?.cancel(true)
        mDisplayValueSWAsync = null
    }

    /**
     * Persists the whole reading set, not just the field that changed, keyed by the device token.
     */
    private fun saveValue() {
        mSensorValue ?: return
        saveAll(mDeviceToken!!, mSensorValue!!)
    }

    /**
     * Only the most recent task is referenced, because each new onDisplayValue call overwrites
     * this field.
     */
    private var mDisplayValueAsync: DisplayValueAsync? = null

    private var mDisplayValueSWAsync: DisplayValueSWAsync? = null

    /**
     * The weak reference keeps a task that outlives the fragment from holding it in memory;
     * onPostExecute then finds no fragment and does nothing.
     */
    private class DisplayValueAsync(fragment: Fragment) :
        AsyncTask<String?, Void?, Boolean>() {
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)
        private var mType: String? = ""
        private var mValue: String? = ""
        private var mUnit: String? = ""
        /**
         * The arguments must be the sensor type name, the value and the unit, in that order. The
         * type name must match a ParamsConstant.Sensor constant, or valueOf throws
         * IllegalArgumentException.
         */
        override fun doInBackground(vararg strings: String?): Boolean {
            mType = strings[0]
            mValue = strings[1]
            mUnit = strings[2]

            when (ParamsConstant.Sensor.valueOf(mType!!)) {
                ParamsConstant.Sensor.Temperature, ParamsConstant.Sensor.Humidity -> {
                    mUnit = ""
                }
                else -> {
                }
            }

            return true
        }

        /**
         * Runs on the main thread. Temperature, humidity, dust and brightness update their view
         * and field; CO2 and TVOC only set the model field. Every known type is then saved, and
         * any other type is just logged.
         */
        override fun onPostExecute(aBoolean: Boolean) {
            val fragment: Fragment? = mFragment.get()
            if (fragment is FragmentSensorDashboard) {
                // A NullPointerException here covers the view!! lookups in the update methods when
                // the fragment has no view.
                try {

                    when (ParamsConstant.Sensor.valueOf(mType!!)) {

                        ParamsConstant.Sensor.Temperature -> {
                            fragment.updateTemp(mFragment.get()?.context, mValue)
                            fragment.saveValue()

                        }

                        ParamsConstant.Sensor.Humidity -> {
                            fragment.updateHud(mFragment.get()?.context, mValue)
                            fragment.saveValue()

                        }
                        ParamsConstant.Sensor.Dust -> {
                            fragment.updateDust(mFragment.get()?.context, mValue)
                            fragment.saveValue()
                        }
                        ParamsConstant.Sensor.Brightness -> {
                            fragment.updateLux(mFragment.get()?.context, mValue)
                            fragment.saveValue()
                        }

                        ParamsConstant.Sensor.CO2 -> {
                            fragment.mSensorValue?.co2 = mValue
                            fragment.saveValue()
                        }
                        ParamsConstant.Sensor.TVOC -> {
                            fragment.mSensorValue?.tvoc = mValue
                            fragment.saveValue()
                        }
                        else -> {
                            LogUtils.d("Nothing")
                        }

                    }

                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Receives only the type through execute; the reading itself comes from the message's values
     * map passed to the constructor.
     */
    private class DisplayValueSWAsync(
        fragment: Fragment,
        val map: java.util.HashMap<String, String>?
    ) :
        AsyncTask<String?, Void?, Void?>() {
        private var mType: String? = null
        private val weakReference: WeakReference<Fragment> = WeakReference(fragment)
        private var mValue: String? = null
        override fun doInBackground(vararg strings: String?): Void? {
            mType = strings[0]
            mValue = AppUtils.getValueFromKey(
                map, "itemState"
            )
            try {
                // Normalises numeric text through Float, so "23" becomes "23.0" and "23.50"
                // becomes "23.5". Text that does not parse as a number becomes an empty string.
                mValue = mValue!!.toFloat().toString()
            } catch (e: NumberFormatException) {
                mValue = ""
            }
            when (ParamsConstant.Sensor.valueOf(mType!!)) {
                ParamsConstant.Sensor.Temperature -> {
                    mValue?.replace(
                        "C", (weakReference.get()?.context?.getString(
                            R.string.celcius
                        )) ?: ""
                    )
                }
                else -> {
                }
            }
            return null
        }

        /**
         * Same dispatch as DisplayValueAsync, using the normalised value.
         */
        override fun onPostExecute(aBoolean: Void?) {
            val fragment: Fragment? = weakReference.get()
            if (fragment is FragmentSensorDashboard) {
                try {
                    when (ParamsConstant.Sensor.valueOf(mType!!)) {
                        ParamsConstant.Sensor.Temperature -> {
                            fragment.updateTemp(weakReference.get()?.context, mValue)
                            fragment.saveValue()

                        }
                        ParamsConstant.Sensor.Humidity -> {
                            fragment.updateHud(weakReference.get()?.context, mValue)
                            fragment.saveValue()

                        }
                        ParamsConstant.Sensor.Dust -> {
                            fragment.updateDust(weakReference.get()?.context, mValue)
                            fragment.saveValue()
                        }
                        ParamsConstant.Sensor.Brightness -> {
                            fragment.updateLux(weakReference.get()?.context, mValue)
                            fragment.saveValue()

                        }
                        ParamsConstant.Sensor.CO2 -> {
                            fragment.mSensorValue?.co2 = mValue
                            fragment.saveValue()
                        }
                        ParamsConstant.Sensor.TVOC -> {
                            fragment.mSensorValue?.tvoc = mValue
                            fragment.saveValue()

                        }
                        else -> {
                            LogUtils.d("Nothing")
                        }

                    }

                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * The enum is passed by name so the background task can map it back with valueOf.
     */
    override fun onDisplayValue(type: ParamsConstant.Sensor?, value: String?, unit: String?) {

        mDisplayValueAsync = DisplayValueAsync(this)
        mDisplayValueAsync?.execute(
            type.toString(),
            value,
            unit
        )
    }

    /**
     * Only the type goes through execute; valuesHash travels in the task's constructor.
     */
    override fun onDisplayValueSW(type: ParamsConstant.Sensor?, info: MqttMsgInfo?) {
        mDisplayValueSWAsync = DisplayValueSWAsync(
            this,
            info?.valuesHash
        )
        mDisplayValueSWAsync?.execute(
            type.toString()
        )
    }

    /**
     * Ignores messages when the refresh service is missing, when it yields no state, or when the
     * message belongs to another device token. UI work is posted to the main thread because this
     * callback may arrive elsewhere. Brightness is stored again after updateLux and then
     * everything is saved.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        info ?: return
        if (mRefreshService != null) {
            val save = mRefreshService?.getEnvState(info) ?: return
            if (mDeviceToken != info.thing_token) return
            activity?.runOnUiThread {
                updateTemp(context, save.temp)
                updateDust(context, save.dust)
                updateHud(context, save.hud)
                updateLux(context, save.brightness)
                mSensorValue?.brightness = save.brightness
                saveValue()
            }
        }
    }

    /**
     * A null entity or null flag makes "!= false" true, so the device counts as disconnected and
     * "--" is shown without storing data. When connected the string template shows a null data
     * value as "null".
     */
    private fun updateTemp(context: Context?, data: String?) {
        if (mDeviceEntity?.isDisconnected != false) {
            view!!.findViewById<TextView>(R.id.temp_val_c)?.text = "--"
        } else {
            view!!.findViewById<TextView>(R.id.temp_val_c)?.text = "$data"
            mSensorValue?.temp = data
        }
    }

    private fun updateHud(context: Context?, data: String?) {
        if (mDeviceEntity?.isDisconnected != false) {
            view!!.findViewById<TextView>(R.id.hud_val_c)?.text = "--"
        } else {
            view!!.findViewById<TextView>(R.id.hud_val_c)?.text = "$data"
            mSensorValue?.hud = data
        }
    }

    private fun updateDust(context: Context?, data: String?) {
        if (mDeviceEntity?.isDisconnected != false) {
            view!!.findViewById<TextView>(R.id.dust_val_c)?.text = "--"
        } else {
            // Only the displayed text drops ".0", so "12.0" shows as "12", while the stored dust
            // value keeps "12.0".
            view!!.findViewById<TextView>(R.id.dust_val_c)?.text = "${data?.replace(".0", "")}"
            mSensorValue?.dust = data
        }
    }

    private fun updateLux(context: Context?, data: String?) {
        if (mDeviceEntity?.isDisconnected != false) {
            view!!.findViewById<TextView>(R.id.lux_val_c)?.text = "--"
        } else {
            // Same trimming as dust: "350.0" shows as "350" but is stored unchanged.
            view!!.findViewById<TextView>(R.id.lux_val_c)?.text =
                "${data?.replace(".0", "")}"
            mSensorValue?.brightness = data
        }
    }

    /**
     * Delivered on the thread that posted the event. The rename applies only when the tokens match
     * and the new name is non-empty, and it changes just the title and the in-memory entity.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgUpdateDeviceName?) {
        result ?: return
        val deviceToken = result.deviceToken ?: ""
        if (deviceToken.isEmpty()) return
        if ((mDeviceEntity?.deviceToken ?: "") == deviceToken) {
            result.name.let {
                if (!TextUtils.isEmpty(result.name)) {
                    view!!.findViewById<TextView>(R.id.title)?.text = result.name
                    mDeviceEntity?.deviceName = result.name
                }
            }
        }
    }

    companion object {
        private const val DEVICE_DATA = "device_data"
        /**
         * Stores the entity under DEVICE_DATA, which onViewCreated reads back; creating the
         * fragment any other way leaves the card without data.
         */
        fun newInstance(deviceEntity: DeviceEntity) =
            FragmentSensorDashboard()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable(DEVICE_DATA, deviceEntity)
                    }
                }
    }

}
