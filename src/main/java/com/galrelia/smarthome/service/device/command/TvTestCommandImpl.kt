/*
 * Sends a test power command to an IR-controlled television from a fragment. sendCmd stops with a
 * system error when no controller entity is set. Otherwise it shows progress, builds the IR
 * payload with TelevisionService from the given code set, type and brand, and passes the item name
 * and payload to doSendCmd.
 */
package com.galrelia.smarthome.service.device.command

import androidx.fragment.app.Fragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.device.DeviceEntity

class TvTestCommandImpl (val mFragment: Fragment, val mDeviceTvController: DeviceEntity?):BaseTestIrCommand(mFragment,mDeviceTvController){
    override fun sendCmd(state: Boolean, codeSet: String, typeCode: String, brandCode: String) {
        // The early return comes before showProcess, so no progress indicator appears on this
        // path.
        mDeviceTvController?: run{
            showError(mFragment.requireActivity(),mFragment.getString(R.string.system_error))
            return
        }
        showProcess()
        val iCommand = TelevisionService()
        val itemName = if (mDeviceTvController?.itemChannelLinkClass?.ircommand.isNullOrEmpty()) ""
        else mDeviceTvController?.itemChannelLinkClass?.ircommand!![0]
        // Only the POWER command is generated here; a null result becomes an empty payload.
        val ircommand = iCommand.generateCommandIr("",
                                                   codeSet,
                                                   TelevisionService.IrTvCommand.POWER.command,
                                                   typeCode,
                                                   brandCode,
                                                   null)?:""
        doSendCmd(itemName,ircommand)
    }
}
