/*
 * Sends a command through the fragment's mDimmerService on the IO dispatcher, then clears
 * isSendingCmd once the call returns. If the send succeeds, the device is a BA400 and
 * openHabAvailable() is false, it also restarts the update-data countdown and sets the refresh
 * flag.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.util.Log
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.model.ThingType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AirPurifierFragment.doCallCmdSwAsync(
    channelLink: String,
    command: String
){
    withContext(Dispatchers.IO) {

        mDimmerService?.doSendCmdViaApi(
            activity,
            channelLink,
            command,
            mAirPurifierDevice,
            null,
            object : ICommandListener {
                override fun onSendSuccess() {
                    // after send command
                    Log.e("AirPurifierFragment", "[SEND COMMAND TO SERVER] ---> SUCCESS")
                    if (!openHabAvailable() && thingType == ThingType.AirPurifier_BA400.type) {
                        // Calling cancel before start restarts the countdown from its full length,
                        // so each new command pushes the refresh later.
                        countdownTimerToUpdateData.cancel()
                        countdownTimerToUpdateData.start()
                        isRefreshNeededforBA400 = true
                        Log.e("AirPurifierFragment", "[BA400] Send command SUCCESS --> Start countdown")
                    }
                }

                override fun onSendFailed() {
                    //TODO sendFailed
                }
            }, ""
        )
        isSendingCmd = false

    }
}
