/*
 * Context extension helpers for short and long toasts, plus a check on camera firmware versions.
 * Resource-id overloads resolve the string and delegate to the text overloads. The @JvmName
 * functions give Java callers plain static entry points.
 */
package com.galrelia.smarthome.utils

import android.content.Context
import android.widget.Toast
import com.galrelia.smarthome.SmartApplication

/**
 * Read once, when this file's class is first loaded.
 */
val appContext : SmartApplication = SmartApplication.self()

//Toast
fun Context.showToast(content: String) {
    Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
}
fun Context.showToast(contentId: Int) {
    showToast(getString(contentId))
}

fun Context.showLongToast(id: Int) {
    showLongToast(getString(id))
}

fun Context.showLongToast(content: String) {
    Toast.makeText(this, content, Toast.LENGTH_LONG).show()
}
fun isCameraSupportCloud(version: String?) : Boolean {
    if (version.isNullOrEmpty()) return false
    // Matches by substring within the space-separated list, so "4.0.4" returns false, "3.2.6"
    // returns true, and a fragment such as "4.0" also returns false.
    return !("4.0.1 4.0.4 3.2.5".contains(version))
}

@JvmName("getSmartApplication")
fun getAppContext(): SmartApplication = SmartApplication.self()

@JvmName("showToastOf")
fun showToast(context: Context, contentId: Int) = context.showToast(contentId)
