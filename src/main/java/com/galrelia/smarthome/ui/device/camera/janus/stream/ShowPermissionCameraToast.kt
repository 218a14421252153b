/*
 * Wraps a short success-styled toast with the camera permission message in a Runnable, so callers
 * can post it to run later.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.CustomToast

internal class ShowPermissionCameraToast(
    private val activity: FragmentActivity,
    private val owner: OnMessageEventStep
) : Runnable {

    override fun run() {
        CustomToast.makeText(
            activity,
            owner.outer.getString(R.string.msg_permission_camera),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        ).show()
    }
}
