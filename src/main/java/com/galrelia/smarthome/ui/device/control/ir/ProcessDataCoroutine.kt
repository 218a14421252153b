/*
 * Rebuilds mListBrand from two brand responses, replacing it with the first response's data and
 * appending the second's.
 */
package com.galrelia.smarthome.ui.device.control.ir

import com.galrelia.smarthome.service.model.device.infrared.InfraredBrandResponse
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand

internal suspend fun DeviceIrBrandFragment.updateListBrand(result: InfraredBrandResponse) {
    val list = ArrayList<InfraredTypeBrand>()
    result.data?.let { list.addAll(it) }
    mListBrand = list
}

/**
 * The standard brands first, then the customer brands, as processData merges them.
 */
internal suspend fun DeviceIrBrandFragment.processDataIo(resultLT: InfraredBrandResponse, resultHT: InfraredBrandResponse) {
    // This must run first because it swaps in a fresh list: LT [A,B] then HT [C] gives [A,B,C].
    updateListBrand(resultLT)
    resultHT.data?.let { mListBrand?.addAll(it) }
}
