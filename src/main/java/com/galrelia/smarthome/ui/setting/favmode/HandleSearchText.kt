/*
 * Reruns the fragment's search with the trimmed text of the search field, or with an empty string.
 */
package com.galrelia.smarthome.ui.setting.favmode

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.view.SearchEditText

fun FavouriteModeFragment.handleSearchText() {
    handleSearch(requireView().findViewById<SearchEditText>(R.id.action_search)?.text?.trim()?.toString() ?: "")
}
