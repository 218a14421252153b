/*
 * Pairs each file playback state with the string value it carries.
 */
package com.galrelia.smarthome.ui.device

enum class FilePlayBackStatus(val value: String) {
    START("file_start"),
    STOP("file_stop"),
    NONE(""),
}
