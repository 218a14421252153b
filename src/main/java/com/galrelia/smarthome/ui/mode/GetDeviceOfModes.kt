/*
 * Fills the mode editor's device and automation lists from a mode's commands. Off the main thread,
 * commands aimed at the persistence device yield rule ids into mIdAutos, and all other commands
 * yield device tokens into mIds. Those id lists feed getDevices and getAuto. The results are then
 * posted to the UI thread, which updates the adapters, counters and config buttons.
 */
package com.galrelia.smarthome.ui.mode

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A null mode returns at once; because the UI work is only posted, it may run after this function
 * returns.
 */
suspend fun EditModeFragment.loadDeviceOfModes(mode: ModeHomeInfo?) {
    if (mode == null) {
        return
    }
    coroutineScope {
        withContext(Dispatchers.Default) {
            // Cleared first so that ids from an earlier load are not mixed in.
            mIds?.clear()
            mIdAutos?.clear()
            delay(500)
            val commandList: List<Command> = mode.commands
            val persistenceToken = mPersistenceDevice?.deviceToken
            LogUtils.d("EditModeFragment", "persistenceToken $persistenceToken")
            LogUtils.d("EditModeFragment", "list command deviceToken: ${commandList.map { it.deviceToken }.toMutableList()}")
            for (command in commandList) {
                val deviceToken = command.deviceToken
                // Commands with a null or empty device token are skipped.
                if (!TextUtils.isEmpty(deviceToken)) {
                    // Commands aimed at the persistence device refer to automation rules
                    if (deviceToken == persistenceToken) {
                        val value = DeviceUtils.getCommandValues(mGson, command).value
                        val ruleId = getRuleIdFromValue(value)
                        mIdAutos?.add(ruleId)
                    } else {
                        val token = getTokenFromController(mDeviceViewModel, command)
                        mIds?.add(token)
                    }
                }
            }
            // Must run after the loop, because it reads the ids just collected in mIds.
            val listDevice = getDevices(mDeviceViewModel, mode, mIds)
            if (mListDeviceBefore == null) {
                mListDeviceBefore = ArrayList()
            }
            if (!listDevice.isNullOrEmpty()) {
                mListDeviceBefore!!.addAll(listDevice)
            }
            val listAuto = getAuto(mode, mIdAutos)
            // Adapters and views may only be changed on the main thread; if no activity is
            // attached, the update is dropped.
            activity?.runOnUiThread {
                dismissProcessDialog()
                if(listDevice.isNullOrEmpty()){
                    updateNumDevice(0)
                }else{
                    mAdapter?.addDatas(listDevice)
                    // A blank entity follows the real items, so with 3 devices the adapter holds 4
                    // entries while the counter shows 3.
                    mAdapter?.addSingleItem(DeviceEntity())
                    updateNumDevice(listDevice.size)
                }

                if(listAuto.isNullOrEmpty()){
                    updateNumAuto(0)
                }else{
                    mListAutoBefore?.addAll(listAuto)
                    mAutoAdapter?.addDatas(listAuto.toMutableList())
                    mAutoAdapter?.addSingleItem(DeviceEntity())
                    // Only entries with a non-null deviceToken are counted, so 3 autos with one
                    // null token give 2.
                    updateNumAuto(listAuto.filter { it.deviceToken!=null }.size)
                }

                // INVISIBLE hides the button but keeps its layout space.
                view!!.findViewById<TextView>(R.id.btn_config_auto)?.visibility = if (hasAuto()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                view!!.findViewById<TextView>(R.id.btn_config_device)?.visibility = if (hasDevice()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

            }
        }

    }

}
