/*
 * Swing on and off states, each carrying an integer value.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

enum class SwingValue(val value: Int) {
    ON(1),
    OFF(2)
}
