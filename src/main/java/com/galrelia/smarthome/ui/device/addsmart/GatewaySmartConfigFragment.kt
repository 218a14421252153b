/*
 * Runs the gateway version of the smart-config flow. After the view is created, it sets the title
 * and builds a confirmation dialog. handleResult turns each result into an IrDeviceInfo made from
 * the BSSID and host address, appends it to mListDevice, then shows the dialog. Confirming
 * replaces the content container with AddIrControllerFragment built from that list. The dialog is
 * built in onViewCreated because handleResult shows it without creating it.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.os.Bundle
import android.view.View

import com.espressif.iot.esptouch.IEsptouchResult
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.IrDeviceInfo
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils

class GatewaySmartConfigFragment : BaseSmartConfigFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(view, getString(R.string.config_gateway))
        initDialogConfirm()
    }

    /**
     * Any exception, such as a null result list or no attached activity, is caught and only
     * printed, so the dialog is not shown. Devices appended before the failure stay in
     * mListDevice.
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
                // The type argument is an empty string here, while the IR flow passes the type it
                // was created with.
                FragmentUtils.replaceFragment(
                    fragmentManager!!,
                    AddIrControllerFragment.newInstance("", mListDevice),
                    com.mukesh.R.id.content, true
                )
            }
        })
    }

}
