/*
 * Counts recording time and shows it in the fragment's timeRecordLabel. Each run adds one to the
 * fragment's recordTimeCount and writes mm : ss, or hh : mm : ss once an hour has passed.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.widget.TextView
import com.galrelia.smarthome.R
import java.util.TimerTask
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class RecordTimerTask(private val fragment: NewCameraFragment) : TimerTask() {

    override fun run() {
        fragment.recordTimeCount++
        val second: Int = fragment.recordTimeCount % 60
        val minutes: Int = (fragment.recordTimeCount / 60) % 60
        val hour: Int = fragment.recordTimeCount / 3600
        // Timer runs happen off the main thread, so the label update is launched on MainScope,
        // which dispatches to the main thread.
        MainScope().launch {
            if (hour > 0) {
                fragment.view?.findViewById<TextView>(R.id.timeRecordLabel)
                    ?.text = String.format("%02d : %02d : %02d", hour, minutes, second)
            } else {
                fragment.view?.findViewById<TextView>(R.id.timeRecordLabel)
                    ?.text = String.format("%02d : %02d", minutes, second)
            }
        }
    }
}
