package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Load list code set
 */
internal suspend fun TestCommandFragment.getListCodeSetBody(brandId: String, typeCode: String) {
    // The refresh spinner stays on until processData, or a failure, clears it on the main thread.
    swipeLayout?.isRefreshing = true
    
    withContext(Dispatchers.IO) {
        try {
            // Call both APIs in parallel
            val getListCodeSetNormalThread = async { getListCodeSetNormal(brandId, typeCode) }
            // Both requests run at once, so the wait is that of the slower call.
            val getListCodeSetCustomerThread = async { getListCodeSetCustomer(brandId) }
            
            val resultCodeSetNormal = getListCodeSetNormalThread.await()
            val resultCodeSetCustomer = getListCodeSetCustomerThread.await()
            
            // processData switches to Main itself, so calling it from IO is fine.
            processData(resultCodeSetNormal, resultCodeSetCustomer)
            
        } catch (e: Exception) {
            // On failure, stop the refresh spinner
            withContext(Dispatchers.Main) {
                swipeLayout?.isRefreshing = false
            }
        }
    }
}
