/*
 * A countdown that, once it runs out, puts the owning air purifier fragment into its disconnected
 * state. It records the disconnect, shows the disconnected look on the device image, and hides the
 * on/off and schedule buttons. Ticks do nothing; only expiry acts.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatImageButton
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R

class AirPurifierDisconnectTimer(
    private val ownerFragment: AirPurifierFragment,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        Log.e("AirPurifierFragment", "CountDownTimer timeout --> Disconnected")
        ownerFragment.handleDisconnectData(true)
        val simpleDraweeView = ownerFragment.view!!.findViewById<SimpleDraweeView>(R.id.img_device)
        ownerFragment.updateStateDisconnected(true, simpleDraweeView)

        // The ?. skips hiding when the layout has no such button.
        ownerFragment.view!!.findViewById<ImageButton>(R.id.ibOnOff)?.visibility = View.INVISIBLE

        ownerFragment.view!!.findViewById<AppCompatImageButton>(R.id.img_schedule)?.apply {
            visibility = View.INVISIBLE
        }

    }
}
