/*
 * Handles the two brand responses: a missing or failed one shows a service error. If both lists
 * are empty, the no-data text is shown. Otherwise the data is processed on the IO dispatcher, then
 * displayed and synced.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.view.View
import android.widget.TextView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredBrandResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DeviceIrBrandFragment.processDataResults(
    resultLT: InfraredBrandResponse?,
    resultHT: InfraredBrandResponse?
) {
    if (resultLT == null || resultHT == null || !resultLT.isSuccess || !resultHT.isSuccess) {
        swipeLayout?.isRefreshing = false
        showError(getString(R.string.service_error))
        return
    }

    swipeLayout?.isRefreshing = false

    // Only when both lists are empty; data in either one goes on to processing.
    if (resultLT.data.isNullOrEmpty() && resultHT.data.isNullOrEmpty()) {
        view!!.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.VISIBLE
        return
    }

    // Ẩn thông báo không có dữ liệu nếu có dữ liệu
    view!!.findViewById<TextView>(R.id.txt_no_data)?.visibility = View.GONE

    // Xử lý dữ liệu
    withContext(Dispatchers.IO) {
        processDataIo(resultLT, resultHT)
    }

    displayData()
    mInfraredViewModel.syncListBrand(mListBrand)
}
