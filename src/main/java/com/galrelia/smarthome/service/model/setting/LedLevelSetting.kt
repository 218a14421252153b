/*
 * Titled LED level whose type and percent value can be changed later.
 */
package com.galrelia.smarthome.service.model.setting

import com.galrelia.smarthome.service.model.ConfigLedLevel

data class LedLevelSetting(
    var type: ConfigLedLevel = ConfigLedLevel.Medium,
    val title: String,
    var value: Int
) {
    /**
     * For example, title "Low" with value 30 prints as Low(30%).
     */
    override fun toString(): String = "$title($value%)"
}
