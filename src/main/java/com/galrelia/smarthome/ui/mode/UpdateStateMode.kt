/*
 * After the scene-execution timeout elapses, the progress dialog is closed and, if no completion
 * was recorded, an error toast naming mModeName is shown.
 */
package com.galrelia.smarthome.ui.mode

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.utils.CustomToast
import kotlinx.coroutines.delay

// Reports a timeout when the scene execution got no response within 30 seconds.
internal suspend fun ModeFragment.updateStateMode(act: FragmentActivity) {
    delay(BaseFragment.TIMEOUT_EXECUTE_SCENE)
    dismissProcessDialog()
    // The flag is set before the toast so that a repeat timeout stays silent until mHandler clears
    // it two seconds later.
    if (!isExecuteSceneCompleted) {
        isExecuteSceneCompleted = true
        CustomToast.makeText(
            act,
            getString(R.string.no_response_from_scene, mModeName),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.ERROR
        ).show()
        mHandler?.postDelayed({ isExecuteSceneCompleted = false }, 2000)
    }
}
