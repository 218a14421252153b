package com.galrelia.smarthome.base

import android.os.SystemClock
import android.view.View

/**
 * A click listener that passes on one click a second at most, as onSafeClicked.
 */
abstract class SafeClicked : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < BaseFragment.TIME_CLICK) return
        lastClickTime = now
        onSafeClicked()
    }

    abstract fun onSafeClicked()
}
