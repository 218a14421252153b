/*
 * Shows whether any devices and automations can be added to a mode by toggling warning views, and
 * opens a device or automation picker into R.id.content on top of itself. It keeps weak references
 * to the pickers it opened. It forwards back presses to them and the visibility hint to the device
 * picker. Both references are cleared in onDestroy.
 */
package com.galrelia.smarthome.ui.mode.add

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.mukesh.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.mode.AutoModeFragment
import com.galrelia.smarthome.ui.mode.DeviceModeFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils
import java.lang.ref.WeakReference

class AddModeFragment : BaseAddModeFragment() {

    /**
     * Weak so this fragment never keeps a removed picker alive; get() can return null, so each
     * read is checked.
     */
    private var deviceModeFragment: WeakReference<DeviceModeFragment?>? = null
    private var autoModeFragment: WeakReference<AutoModeFragment?>? = null

    /**
     * Only the device picker receives the hint, and only while its reference still resolves.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (deviceModeFragment != null) {
            val fragment = deviceModeFragment!!.get()
            fragment?.userVisibleHint = isVisibleToUser
        }
    }

    /**
     * The list is passed as is; handleDeviceAllowed fails with a null-pointer error if it is null.
     */
    override fun initDeviceAllow() {
        mListDevice.let { handleDeviceAllowed(it) }
    }

    /**
     * A null or empty automation list shows the automation warning.
     */
    override fun initAutoAllow() {
        mListAutomation.let { handleAutoAllow(it) }
    }

    /**
     * mIds must be non-null; duplicates are dropped before the ids and the home token for this
     * context go to the device picker.
     */
    override fun transitToSetupDevice() {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val fragment = DeviceModeFragment.newInstance(
            mIds!!.distinct(),
            homeToken
        )
        deviceModeFragment = WeakReference(fragment)
        FragmentUtils.addFragment(
            requireFragmentManager(),
            fragment, R.id.content, true
        )
    }

    /**
     * mIdAutos must be non-null and is passed without removing duplicates.
     */
    override fun transitToSetupAuto() {
        val fragment = AutoModeFragment.newInstance(mIdAutos!!)
        autoModeFragment = WeakReference(fragment)
        FragmentUtils.addFragment(
            requireFragmentManager(),
            fragment, R.id.content, true
        )
    }

    private fun handleDeviceAllowed(list: List<DeviceEntity>?) {
        // list must be non-null. Only devices with a non-empty token and a non-null type outside
        // the listed types pass; with none, the warning shows.
        val allowed = list!!.filter { device -> !TextUtils.isEmpty(device.token) }
            .filter { device ->
                device.deviceTypeToken != null
                        && device.deviceTypeToken != ThingType.IrController2.type
                        && device.deviceTypeToken != ThingType.MqttBroker.type
                        && device.deviceTypeToken != ThingType.Persistence.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch1.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch2.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch2OneWire.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch1OneWire.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch3.type
                        && device.deviceTypeToken != ThingType.VinsmartSwitch4.type
                        && device.deviceTypeToken != ThingType.VinsmartScene4.type
                        && device.deviceTypeToken != ThingType.VinsmartScene4Old.type
                        && device.deviceTypeToken != ThingType.VinsmartScene3.type
                        && device.deviceTypeToken != ThingType.VinsmartScene2.type
                        && device.deviceTypeToken != ThingType.VinsmartScene1.type
                        && device.deviceTypeToken != ThingType.Sensor.type
                        && device.deviceTypeToken != ThingType.Camera.type
                        && device.deviceTypeToken != ThingType.VsmCamera.type
                        && device.deviceTypeToken != ThingType.VinWaterLeak.type
                        && device.deviceTypeToken != ThingType.MotionSensor.type
                        && device.deviceTypeToken != ThingType.SmokeSensor.type
                        && device.deviceTypeToken != ThingType.LumiMotionSensor.type
                        && device.deviceTypeToken != ThingType.VinsmartScene2.type
                        && device.deviceTypeToken != ThingType.XiaomiLock.type
                        && device.deviceTypeToken != ThingType.Gateway.type
                        && device.deviceTypeToken != ThingType.UdpBridge.type
                        && device.deviceTypeToken != ThingType.WeatherApi.type
                        && device.deviceTypeToken != ThingType.CurtainSwitch2.type
                        && device.deviceTypeToken != ThingType.CurtainSwitch1New.type
                        && device.deviceTypeToken != ThingType.CurtainSwitch2New.type
            }
            .toList()
        // Example: a list holding only a Camera and a device with an empty token leaves nothing
        // allowed, so the warning shows.
        mMsgWarningDevice?.visibility = if (allowed.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun handleAutoAllow(list: List<RuleModel>?) {
        if (list == null || list.isEmpty()) {
            mMsgWarningAuto?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the list's layout space while it is hidden.
            mRecycleAutomation?.visibility = View.INVISIBLE
        } else {
            mMsgWarningAuto?.visibility = View.GONE
            mRecycleAutomation?.visibility = View.VISIBLE
        }
    }

    /**
     * Back goes first to the device picker if it is added, then to the automation picker if it is
     * added, otherwise to the base class.
     */
    override fun onBackPressed(): Boolean {
        // A child is asked only when its reference is set, still resolves and the child is added;
        // its Boolean result becomes this fragment's result.
        return if (deviceModeFragment != null && deviceModeFragment?.get() != null && deviceModeFragment?.get()?.isAdded!!) deviceModeFragment?.get()
            ?.onBackPressed()!! else if (autoModeFragment != null && autoModeFragment!!.get() != null && autoModeFragment!!.get()!!.isAdded) autoModeFragment!!.get()!!.onBackPressed() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared after the base teardown so a destroyed instance forwards nothing to old pickers.
        autoModeFragment = null
        deviceModeFragment = null
    }

    companion object {
        fun newInstance(mapString: List<String>, token: String): AddModeFragment {
            val instance = AddModeFragment()
            val args = Bundle()
            // The list is copied into an ArrayList because putStringArrayList takes that type; it
            // is stored under key_modes.
            args.putStringArrayList("key_modes", ArrayList(mapString))
            instance.arguments = args
            return instance
        }
    }
}
