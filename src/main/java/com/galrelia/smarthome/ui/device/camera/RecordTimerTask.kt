/*
 * Adds one second to the fragment's recordTimeCount on each timer tick. It then splits the total
 * into hours, minutes and seconds and writes them to the record time label on the main thread. The
 * hours field appears only once it is nonzero.
 */
package com.galrelia.smarthome.ui.device.camera

import android.widget.TextView

import com.galrelia.smarthome.R

import java.util.TimerTask

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class RecordTimerTask(private val camera: FragmentPlaybackCamera) : TimerTask() {

    override fun run() {
        camera.recordTimeCount++
        val s = camera.recordTimeCount % 60
        val m = (camera.recordTimeCount / 60) % 60
        // For example, a count of 3725 gives h 1, m 2 and s 5, and the label shows 01 : 02 : 05.
        val h = camera.recordTimeCount / 3600

        // run executes on the Timer's own thread, so the label update is posted to the main
        // thread.
        MainScope().launch {
            if (h > 0) {
                camera.view?.findViewById<TextView?>(R.id.playbackTimeRecordLabel)?.let {
                    val timeRecordString = String.format("%02d : %02d : %02d", h, m, s)
                    it.text = timeRecordString
                }
            } else {
                camera.view?.findViewById<TextView?>(R.id.playbackTimeRecordLabel)?.let {
                    val timeRecordString = String.format("%02d : %02d", m, s)
                    it.text = timeRecordString
                }
            }
        }
    }
}
