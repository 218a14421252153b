package com.galrelia.smarthome.utils

import android.content.Context

/**
 * True when the device has a connected network.
 */
fun isConnected(context: Context?): Boolean = AppUtils.isNetworkAvailable(context)

@JvmName("isContextConnected")
fun Context.isConnected(): Boolean = isConnected(this)

val Context?.isConnected: Boolean
    @JvmName("isConnectedProperty") get() = isConnected(this)
