/*
 * Turns two code-set responses into the fragment's list on the main thread. A missing or failed
 * response stops the spinner and shows a service error, and two empty lists show the no-data text
 * instead of the swipe container. Otherwise, on the IO dispatcher, each response keeps only its
 * displayable items, with untrusted ones flagged as from the user. Both lists then feed
 * mListCodeSet, which is shown and then synced to mInfraredViewModel.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.view.View
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSetResponse
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Apply code set results
 */
internal suspend fun TestCommandFragment.processDataBody(
    result1: InfraredCodeSetResponse?,
    result2: InfraredCodeSetResponse?
) {
    withContext(Dispatchers.Main) {
        // One failed response discards the other's data too.
        if (result1 == null || result2 == null || 
            !result1.isSuccess || !result2.isSuccess) {
            // Handle error response
            swipeLayout?.isRefreshing = false
            showError(getString(R.string.service_error))
            return@withContext
        }
        
        swipeLayout?.isRefreshing = false
        
        // Check if data is empty
        if ((result1.data == null || result1.data.isEmpty())
            && (result2.data == null || result2.data.isEmpty())) {
            // Empty means both lists are null or empty; one non-empty list is enough to show data.
            view!!.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.VISIBLE
            view!!.findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.GONE
            return@withContext
        }
        view!!.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.GONE
        view!!.findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.VISIBLE
        
        // Process data on IO thread
        withContext(Dispatchers.IO) {
            // Code sets that are not trusted come from users
            val mViewTypeNormal = mutableListOf<InfraredCodeSet>()
            for (result in listOf(result1, result2)) {
                val data = result.data ?: continue
                for (item in data) {
                    item.isFromUser = !item.isTrusted
                }
                val shown = data.filter { it.isDisplay }
                // Overwrites the response's own list too; for example, 5 items with 2 hidden leave
                // 3.
                result.data = shown
                // result1's items come before result2's.
                mViewTypeNormal.addAll(shown)
            }
            
            // Update mListCodeSet
            mListCodeSet = mViewTypeNormal
        }
        
        displayData()
        mInfraredViewModel.syncListCodeSet(mListCodeSet)
    }
}
