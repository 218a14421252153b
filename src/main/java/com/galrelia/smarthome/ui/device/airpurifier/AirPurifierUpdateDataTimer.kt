/*
 * A countdown whose expiry posts a MsgRefreshNeededMode on the default EventBus, but only while
 * the fragment's isRefreshNeededforBA400 flag is set. The send-command success path sets that flag
 * and restarts this timer. Ticks do nothing.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.os.CountDownTimer
import android.util.Log
import com.galrelia.smarthome.service.event.mode.MsgRefreshNeededMode
import org.greenrobot.eventbus.EventBus

class AirPurifierUpdateDataTimer(
    private val ownerFragment: AirPurifierFragment,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        if (ownerFragment.isRefreshNeededforBA400){
            EventBus.getDefault().post(MsgRefreshNeededMode())
            Log.e("AirPurifierFragment", "[BA400] CountDownTimer to updateData --> Refresh All")
        }
    }
}
