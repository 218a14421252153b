/*
 * Two fan learning categories, MODE and FAN, each with an integer type.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

enum class ModeFan (val type: Int) {
    MODE(1),
    FAN(2)
}
