package com.galrelia.smarthome.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Locale

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Marks a remote-control button as learnt (selected) or not.
 */
fun View?.setLearn(learnt: Boolean) {
    this?.isLearn = learnt
}

/**
 * A size in megabytes as "512 MB" or, from 1024 MB on, "1.5 GB".
 */
fun Number.megabytesToReadable(): String {
    val megabytes = toDouble()
    return if (megabytes >= 1024) String.format(Locale.US, "%.1f GB", megabytes / 1024)
    else String.format(Locale.US, "%.0f MB", megabytes)
}

fun isGrantPermissionStorage(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

/**
 * Closes the shared alert dialog if it is showing.
 */
fun dismissDialog() {
    SingletonAlertDialog.instance?.dismiss()
}
