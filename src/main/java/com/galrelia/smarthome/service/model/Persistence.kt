/*
 * Names the persisted keys for a command and a rule id.
 */
package com.galrelia.smarthome.service.model

enum class Persistence(val command: String) {
    Command("command"),
    RuleId("ruleId")
}
