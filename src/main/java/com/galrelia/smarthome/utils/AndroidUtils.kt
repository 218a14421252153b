package com.galrelia.smarthome.utils

import android.util.Log

private  const val TAG = "v_SMART_HOME"

/**
 * Dùng để log info.
 */
fun logI(module: Any, text: String) {
    // A String module is used verbatim as the prefix, and any other object contributes its class
    // simple name. All messages share the single TAG.
    Log.i(
        TAG,
        "${(if (module is String) module else module.javaClass.simpleName)} - $text",
    )
}

/**
 * Dùng để log debug.
 */
fun logD(module: Any, text: String) {
    Log.d(
        TAG,
        "${(if (module is String) module else module.javaClass.simpleName)} - $text",
    )
}

/**
 * Dùng để log error.
 */
fun logE(module: Any, text: String) {
    Log.e(
        TAG,
        "${(if (module is String) module else module.javaClass.simpleName)} - $text",
    )
}
