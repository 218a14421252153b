/*
 * Handles the result of the create-favourite-scene request for one list row. On success it saves
 * the new favourite through the view model and marks every local mode whose id equals ref as
 * chosen. It then refreshes the counter and that row on the fragment's coroutine scope and posts a
 * MsgFavouriteScene event with true. On error or failure it shows the message and passes false for
 * the row at position.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.app.Activity
import android.widget.Toast
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.event.device.MsgFavouriteScene
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.CustomToast
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

internal class CreateFavSceneListener(
		private val fragment: FavouriteModeFragment,
		private val position: Int,
		private val ref: String
) : ApiResponseListener<FavouriteSceneResponse?> {

    /**
     * After a token refresh, the request is sent again for the same row, but only when the refresh
     * came from this call's API name.
     */
    override fun refreshTokenCompleted(strApiName: String?) {
        if ("CreateFavScene" == strApiName) {
            fragment.doCreateFavScene(position)
        }
    }

    override fun success(strApiName: String?, response: FavouriteSceneResponse?) {
        fragment.dismissProcessDialogDelay(500)
		if (response != null && response.isSuccess) {
			fragment.mFavDataViewModel.insertFav(response.data)
			if (fragment.isAdded) CustomToast.makeText(fragment.activity as Activity?, fragment.getString(R.string.add_mode_fav_success), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show()

			// Every entry with a matching id is flagged, so duplicate ids all become chosen.
			for (modeInfoDb in fragment.mModeInfoDb) {
				if (ref == modeInfoDb.id) {
					modeInfoDb.isChoose = true
				}
			}

			fragment.launch {
				// Nothing is redrawn when the adapter or its data is gone.
				val adapter = fragment.mAdapter ?: return@launch
				val datas = adapter.data ?: return@launch
                // datas is already the adapter's non-null data, so displayList resolves to that
                // same list.
                val displayList: MutableList<ModeHomeInfo> = fragment.mAdapter?.data ?: fragment.mModeInfoDb
                fragment.displayNumOfChoose(datas, displayList)
                fragment.mAdapter?.notifyItemChanged(position)
            }
            EventBus.getDefault().post(MsgFavouriteScene(ref, true))
        } else if (fragment.isAdded) {
            fragment.handleError(response?.message!!)
            fragment.onRefresh()
        }
    }

    override fun error(strApiName: String?, error: String?) {
        if (!fragment.isAdded) return
        fragment.handleError(error!!)
        fragment.onRefresh()
        // Unlike failure, error also reloads the list through onRefresh before the row is reset.
        fragment.setStateByPosition(position, false)
    }

    override fun failure(strApiName: String?, message: String?) {
        if (!fragment.isAdded) return
        fragment.handleError(message!!)
        fragment.setStateByPosition(position, false)
    }
}
