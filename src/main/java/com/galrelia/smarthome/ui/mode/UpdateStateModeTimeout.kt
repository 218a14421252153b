/*
 * Waits out the scene timeout, closes the progress dialog and, if no result arrived, shows an
 * error toast and posts a reset of the completion flag two seconds later.
 */
package com.galrelia.smarthome.ui.mode

import android.widget.Toast
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.utils.CustomToast
import kotlinx.coroutines.delay

internal suspend fun ModeOfDeviceFragment.updateStateModeTimeout() {
    delay(BaseFragment.TIMEOUT_EXECUTE_SCENE)
    dismissProcessDialog()
    if (!isExecuteSceneCompleted) {
        // Setting the flag here makes any later timeout run skip this branch and its toast.
        isExecuteSceneCompleted = true
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.no_response_from_scene, mModeName),
            Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR
        ).show()
        mHandler?.postDelayed(ResetExecuteSceneCompleted(this), 2000)
    }
}
