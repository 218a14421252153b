/*
 * Builds and reads rule enable commands. getCommandRule yields "<Command>=<Enable or
 * Disable>;<RuleId>=<uid>", and isActive reports whether a value contains the enable command text.
 */
package com.galrelia.smarthome.service.device

import com.galrelia.smarthome.service.model.Persistence
import com.galrelia.smarthome.service.model.RuleCommand
import com.galrelia.smarthome.service.model.automation.RuleModel

class AutomationService {
    companion object {
        fun isActive(value : String) : Boolean = value.contains(RuleCommand.Enable.command)
        fun getCommandRule(enableRule: Boolean, ruleInfo: RuleModel) : String {
            return Persistence.Command.command + "=" + (if (enableRule) RuleCommand.Enable.command else RuleCommand.Disable.command) + ";" +
                    Persistence.RuleId.command + "=" + ruleInfo.uid
        }
    }
}
