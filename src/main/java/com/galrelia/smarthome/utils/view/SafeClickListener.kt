package com.galrelia.smarthome.utils.view

import android.os.SystemClock
import android.view.View
import com.galrelia.smarthome.base.BaseFragment

/**
 * A click listener that ignores clicks coming less than [defaultInterval] ms after the last
 * handled one, so a double tap does not run an action twice.
 */
class SafeClickListener(
    private var defaultInterval: Int = BaseFragment.TIME_CLICK,
    private val onClick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = -defaultInterval.toLong()

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onClick.invoke(v)
    }
}

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener { onSafeClick(it) })
}
