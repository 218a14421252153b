/*
 * Hosts one of two child screens for adding a device in content_mode: SensorScanFragment for BLE
 * scanning or IrSmartConfigFragment for smart config. newInstance packs the name, thing type, BLE
 * version and serial into arguments. onViewCreated reads them back, opens the BLE scan child first
 * and wires btn_change_mode to toggleMode. toggleMode picks the other child from the button's
 * current text and then relabels the button. With no arguments or an empty name, the fragment
 * calls backFragment(1) instead. replaceChildFragment swaps a fragment into R.id.content through
 * the parent's fragment manager rather than the child manager.
 */
package com.galrelia.smarthome.ui.device.add

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.addble.SensorScanFragment
import com.galrelia.smarthome.ui.device.addsmart.IrSmartConfigFragment
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class AddCombineIrFragment : BaseFragment() {
    /**
     * Set in onViewCreated before any child is built; the !! uses in toggleMode rely on that
     * order.
     */
    private var mThingType: String? = null
    private var mBleVersion: String = DeviceUtils.BleVersion.Version2.version
    private var mSerial: String = ""

    override fun getName(): String {
        return AddCombineIrFragment::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_combine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {

            mThingType = args.getString(DEVICE_TYPE, ThingType.SensorEnvironment.name)
            mBleVersion =
                args.getString(BLE_VERSION, DeviceUtils.BleVersion.Version2.version)
            mSerial = args.getString(SERIAL, "")
            // getString with a default returns the default when the key is missing or maps to
            // null. So newInstance(null) gives an empty name here.
            val name = args.getString(DEVICE_NAME_SCAN, "")
            // With no name there is nothing to scan for, so the fragment leaves through
            // backFragment(1).
            if (!TextUtils.isEmpty(name)) {
                // BLE scanning is the first mode shown, using all four argument values.
                FragmentUtils.replaceFragment(
                    childFragmentManager,
                    SensorScanFragment.newInstance(name, mThingType!!, mSerial, mBleVersion),
                    R.id.content_mode,
                    true,
                    false
                )

                // The lookup is null-safe, so a layout without btn_change_mode just keeps the BLE
                // mode fixed.
                requireView().findViewById<AppCompatButton>(R.id.btn_change_mode)?.let {
                    it.setSafeOnClickListener {
                        toggleMode(name)
                    }
                }
            } else {
                backFragment(1)
            }
        } else {
            backFragment(1)
        }
    }

    // Switches the child fragment between BLE scanning and smart config
    private fun toggleMode(name: String) {
        // The button's label is the only record of the mode. Example: with the label use_ble, the
        // BLE scan child is shown and the label becomes use_smart_config. Any other label shows
        // IrSmartConfigFragment and sets the label to use_ble.
        if (requireView().findViewById<AppCompatButton>(R.id.btn_change_mode)?.text.toString() == getString(
                R.string.use_ble
            )) {
            FragmentUtils.replaceFragment(
                childFragmentManager,
                SensorScanFragment.newInstance(name, mThingType!!, mSerial, mBleVersion),
                R.id.content_mode,
                true,
                false
            )

            requireView().findViewById<AppCompatButton>(R.id.btn_change_mode)?.text =
                getString(R.string.use_smart_config)
        } else {
            // The smart config child receives only the thing type. The name, serial and BLE
            // version are not passed to it.
            FragmentUtils.replaceFragment(
                childFragmentManager,
                IrSmartConfigFragment.newInstance(mThingType!!),
                R.id.content_mode,
                true,
                false
            )


            requireView().findViewById<AppCompatButton>(R.id.btn_change_mode)?.text =
                getString(R.string.use_ble)
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Uses the parent's fragment manager and R.id.content, so the given fragment goes there rather
     * than into the content_mode child area.
     */
    fun replaceChildFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(
            requireFragmentManager(),
            fragment,
            R.id.content,
            true,
            true
        )
    }

    companion object {
        private const val BLE_VERSION = "ble_version"
        private const val DEVICE_NAME_SCAN = "device_name"
        private const val DEVICE_TYPE = "device_type"
        private const val SERIAL = "serial"
        /**
         * The defaults let callers pass only a name. A null name is stored as is and later read
         * back as empty, which makes onViewCreated back out.
         */
        fun newInstance(
            name: String?,
            type: String = ThingType.SensorEnvironment.name,
            bleVersion: String = DeviceUtils.BleVersion.Version2.version,
            serial: String = ""
        ): AddCombineIrFragment {
            val fragment = AddCombineIrFragment()
            val args = Bundle()
            args.putString(DEVICE_NAME_SCAN, name)
            args.putString(DEVICE_TYPE, type)
            args.putString(BLE_VERSION, bleVersion)
            args.putString(SERIAL, serial)

            fragment.arguments = args
            return fragment
        }
    }
}
