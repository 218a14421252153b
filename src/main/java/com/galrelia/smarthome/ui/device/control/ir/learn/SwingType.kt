/*
 * Swing directions, horizontal or vertical, each tied to an integer type.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

enum class SwingType(val type: Int) {
    HORIZONTAL(1),
    VERTICAL(2)
}
