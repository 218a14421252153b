/*
 * Runs the delayed topic restart check on the IO dispatcher, suspending the caller until it
 * finishes.
 */
package com.galrelia.smarthome.base

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BaseFragment.restartTopicIfNeededOnIo() {
    withContext(Dispatchers.IO) {
        restartTopicAfterDelay()
    }
}
