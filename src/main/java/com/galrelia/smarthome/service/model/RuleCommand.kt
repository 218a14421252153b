/*
 * Maps enabling and disabling a rule to their command strings.
 */
package com.galrelia.smarthome.service.model

enum class RuleCommand(val command: String) {
    Enable("enableRule"),
    Disable("disableRule")
}
