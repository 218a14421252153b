/*
 * Runs the IR version of the smart-config flow and carries a device type chosen by the caller.
 * newInstance stores that type in the arguments under "device_type". onViewCreated sets the title,
 * builds the confirmation dialog and reads the type into mThingType. handleResult appends one
 * IrDeviceInfo per result to mListDevice and shows the dialog. The dialog's confirm action opens
 * AddIrControllerFragment with the type and the list.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.os.Bundle
import android.view.View

import com.espressif.iot.esptouch.IEsptouchResult
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.IrDeviceInfo
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils

class IrSmartConfigFragment : BaseSmartConfigFragment() {

    companion object {
        fun newInstance(type: String) = IrSmartConfigFragment().apply {
            arguments = Bundle().apply {
                putString("device_type", type)
            }
        }
    }

    /**
     * Identifies this screen by its class's simple name, "IrSmartConfigFragment".
     */
    override fun getName(): String {
        return IrSmartConfigFragment::class.java.simpleName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(view, getString(R.string.config_ir))
        // The dialog is built before mThingType is read, which works because the listener reads
        // mThingType only when the user confirms.
        initDialogConfirm()
        // With no arguments set, mThingType keeps whatever value it already held. The
        // SensorEnvironment default applies only when arguments exist but have no "device_type"
        // entry or a null value there.
        arguments?.let {
            mThingType = it.getString("device_type", ThingType.SensorEnvironment.name)
        }
    }

    /**
     * Works like the gateway flow. A failure, such as a null result, is only printed and the
     * dialog is not shown. Devices appended before the failure stay in mListDevice.
     */
    override fun handleResult(result: MutableList<IEsptouchResult>?) {
        try {
            result!!.forEach {
                val bssid = it.bssid
                val ipAddress = it.inetAddress
                LogUtils.d("SmartConfig Success $bssid and ${ipAddress.hostAddress}")
                mListDevice.add(IrDeviceInfo(it.bssid, it.inetAddress.hostAddress))
            }
            mConfirmDialog.show(activity?.supportFragmentManager!!, "ChooseDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initDialogConfirm() {
        mConfirmDialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.sensor_config_success),
            getString(R.string.ok)
        )
        mConfirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                // Inside AddCombineIrFragment the next screen becomes its child. Otherwise it
                // replaces the content container. A null mThingType
                // throws here.
                if (parentFragment is AddCombineIrFragment) {
                    (parentFragment as AddCombineIrFragment).replaceChildFragment(
                        AddIrControllerFragment.newInstance(
                            mThingType!!, mListDevice
                        )
                    )
                } else
                    FragmentUtils.replaceFragment(
                        fragmentManager!!,
                        AddIrControllerFragment.newInstance(
                            mThingType!!, mListDevice
                        ),
                        com.mukesh.R.id.content, true
                    )
            }
        })
    }

}
