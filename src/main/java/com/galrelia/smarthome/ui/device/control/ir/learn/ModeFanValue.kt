/*
 * Four fan operating modes, each mapped to an integer from one to four.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

enum class ModeFanValue(val value: Int) {
    AUTO(1),
    COOL(2),
    DRY(3),
    HEAT(4)
}
