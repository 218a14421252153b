/*
 * A pausable countdown driven by one Runnable posted to a main-thread Handler. startTimer fixes an
 * end time on the elapsed-realtime clock. Each tick recomputes the remaining time from that end
 * time, so late ticks do not drift, and then reschedules itself. Pausing saves the remaining time
 * and removes the tick, and resuming sets a new end time from it.
 */
package com.galrelia.smarthome.utils.timerpause

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.min

/**
 * A countdown of [duration] ms on the main thread that can be paused and resumed. It ticks every
 * [interval] ms and ends with onTimerFinish, after which remainingTime is 0.
 */
abstract class Hourglass(private val duration: Long, private val interval: Long = 1000) {
    private val handler = Handler(Looper.getMainLooper())
    private var endTime = 0L

    var isRunning = false
        private set
    var isPaused = false
        private set
    var remainingTime = duration
        private set

    private val tick = object : Runnable {
        override fun run() {
            remainingTime = (endTime - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            if (remainingTime == 0L) {
                isRunning = false
                onTimerFinish()
            } else {
                onTimerTick(remainingTime)
                // Waits the shorter of interval and the time left, so the last tick lands on the
                // end. With 2500 ms left and a 1000 ms interval, ticks report 1500, then 500, then
                // reach 0 and finish.
                handler.postDelayed(this, min(interval, remainingTime))
            }
        }
    }

    abstract fun onTimerTick(timeRemaining: Long)

    abstract fun onTimerFinish()

    fun startTimer() {
        handler.removeCallbacks(tick)
        remainingTime = duration
        endTime = SystemClock.elapsedRealtime() + duration
        isRunning = true
        isPaused = false
        handler.postDelayed(tick, min(interval, duration))
    }

    fun stopTimer() {
        handler.removeCallbacks(tick)
        isRunning = false
        isPaused = false
    }

    fun pauseTimer() {
        if (!isRunning || isPaused) return
        handler.removeCallbacks(tick)
        remainingTime = (endTime - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        isPaused = true
    }

    fun resumeTimer() {
        if (!isRunning || !isPaused) return
        isPaused = false
        endTime = SystemClock.elapsedRealtime() + remainingTime
        handler.postDelayed(tick, min(interval, remainingTime))
    }
}
