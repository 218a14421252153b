/*
 * Selects how weekday codes are shifted: forward one day, unchanged, or back one day.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

enum class OffsetDayOfWeek {
    TYPE_INCREASE, TYPE_SAME, TYPE_DECREASE
}
