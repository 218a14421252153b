/*
 * Each call returns a new Handler bound to the calling thread's Looper.
 */
package com.galrelia.smarthome.ui.voice

import android.os.Handler

object HandlerFactory : Function0<Handler> {
    override fun invoke(): Handler {
        return Handler()
    }
}
