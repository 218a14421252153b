/*
 * Rebuilds the fragment's mode-name collection from datas, clearing it first so that names from an
 * earlier list do not remain.
 */
package com.galrelia.smarthome.ui.setting.favmode

import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

internal fun FavouriteModeFragment.updateModeNames(datas: List<ModeHomeInfo?>) {
    mModeNameMap?.clear()
    for (mode in datas) {
        // Modes without a name are skipped
        val name = mode?.name ?: continue
        mModeNameMap?.add(name)
    }
}
