/*
 * Filters the fragment's brand list on the calling thread, then switches to Main to show the
 * matches or the no-data label.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.view.View
import android.widget.TextView
import com.galrelia.smarthome.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceIrBrandFragment.filterBrands(text: String) {
    // A null mListBrand gives a null list, which is handled below like an empty result.
    val list = mListBrand?.filter { brand ->
        when {
            text.isEmpty() -> brand.isDisplayed
            else -> {
                // A brand is kept if either field matches after lowercasing, so text "so" matches
                // "Sony".
                brand.isDisplayed &&
                        (brand.brand?.toLowerCase()?.contains(text) == true ||
                                brand.brandName?.toLowerCase()?.contains(text) == true)
            }
        }
    }?.toMutableList()
    withContext(Dispatchers.Main) {
        if (list.isNullOrEmpty()) {
            mAdapter?.clear()
            view?.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.GONE
            mAdapter?.setDatas(list)
        }
    }
}
