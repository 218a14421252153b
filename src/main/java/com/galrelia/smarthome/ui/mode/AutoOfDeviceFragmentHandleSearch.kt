/*
 * Filters the fragment's auto rules by name on the main dispatcher, shows the matches or the empty
 * state, and then, only for a search call with matches, loads each matching rule's conditions and
 * actions on the IO dispatcher.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AutoOfDeviceFragment.handleSearch(text: String, fromSearch: Boolean) {
    var filtered = mListAutoRuleModel

    // UI 更新必须在主线程
    withContext(Dispatchers.Main) {
        // Both sides are lowercased, so matching ignores case; empty text keeps every rule because
        // contains("") is true.
        val keyword = text.lowercase()
        filtered = filtered.filter {
            it.name.lowercase().contains(keyword)
        }
        updateAutoRule(filtered)
        showEmptyModel(filtered.isEmpty())
    }

    withContext(Dispatchers.IO) {
        if (fromSearch && filtered.isNotEmpty()) {
            filtered.forEach {
                getAutoCondition(it.ifThen.conditions)
                getAutoActions(it.ifThen.actions)
            }
        }
    }
}
