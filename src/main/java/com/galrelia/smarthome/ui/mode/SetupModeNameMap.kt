/*
 * Collects, off the main thread, the names of modes in the current home into mModeNameMap, leaving
 * it null for a null list; remove drops only the first name matching the edited mode.
 */
package com.galrelia.smarthome.ui.mode

import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.AppTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EditModeFragment.setupModeNameMap(list: List<ModeHomeInfo>?) {
    withContext(Dispatchers.Default){
        mModeNameMap = list?.filter { (it.homeToken?:"")==  AppTokenManager.getInstance().getHomeToken(context)}
            ?.map { it.name }?.toMutableList()
        mModeNameMap?.remove(mModeInfo?.name)
    }

}
