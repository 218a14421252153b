/*
 * Resets the count text to zero automations when the given rule list is null or empty.
 */
package com.galrelia.smarthome.ui.mode

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.automation.RuleModel

fun AutoOfDeviceFragment.updateEmptySearchText(list: List<RuleModel>?){
    if (list.isNullOrEmpty()) {
        mNumOfScene?.text = getString(R.string.number_auto, 0)
    }
}
