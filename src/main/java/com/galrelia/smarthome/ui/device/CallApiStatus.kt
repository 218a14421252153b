/*
 * Lists four outcomes of an API call, each with a fixed integer value.
 */
package com.galrelia.smarthome.ui.device

public enum class CallApiStatus(public val value: Int) {
    SUCCESS(0),
    ERROR(1),
    FAILURE(2),
    LET_RETRY(3);

    public companion object {
        private val map = CallApiStatus.values().associateBy(CallApiStatus::value)
    }
}
