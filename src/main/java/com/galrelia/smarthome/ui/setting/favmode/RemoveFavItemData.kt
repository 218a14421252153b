/*
 * Removes the first favourite whose reference equals refId and, only then, unchecks modes with
 * that id. A null or empty id does nothing.
 */
package com.galrelia.smarthome.ui.setting.favmode

fun FavouriteModeFragment.removeFavItemData(refId: String?) {
    if (refId.isNullOrEmpty()) return
    val fd = mFavInfo.firstOrNull {
        refId == it.reference
    }
    fd?.let {
        mFavInfo.remove(fd)
        mModeInfoDb.forEach { modeItem ->
            if (refId == modeItem.id) modeItem.isChoose = false
        }
    }
}
