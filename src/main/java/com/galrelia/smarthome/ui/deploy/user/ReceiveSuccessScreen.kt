/*
 * Shows the success panel of the user receive flow, naming the received home from
 * viewmodel.homeName, and moves to the visit-new-home screen when the bottom button is tapped.
 */
package com.galrelia.smarthome.ui.deploy.user

import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseUserReceiveScreen

internal interface ReceiveSuccessScreen : BaseUserReceiveScreen {
    fun openReceiveSuccessScreen() {
        LogUtils.d(TAG, "openReceiveSuccessScreen: ")
        binding.screenReceiveSuccessful.apply {
            root.isVisible = true

            loHeader.apply {
                setHeaderTitle(mContext.resources.getString(R.string.successful))
                // Back is hidden and given an empty listener, so the only way on from this panel
                // is the bottom button.
                btnBack.isGone = true
                btnBack.setOnClickListener { }
            }

            tvReceiveHouseDetail.text = mContext.getString(R.string.receive_house_detail,viewmodel.homeName)


            loGreenBottomBtn.button.apply {
                setText(R.string.enjoy_now)
                setOnClickListener {
                    gotoScreen(BaseUserReceiveScreen.ScreenType.VISIT_NEW_HOME)
                }
            }


        }
    }
}
