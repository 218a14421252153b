/*
 * Watches the power-save broadcast and, when power save is switched on and the user is the owner,
 * schedules a check on the fragment view's handler 2 seconds later. If the network is up but the
 * Janus session is down, the check dismisses the shared alert dialog, sends a leave-room request
 * for this device, and reconnects the stream when the fragment is visible. If the network is down,
 * it reposts itself every 2 seconds until the network returns or ownership is lost.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

import com.galrelia.smarthome.service.device.camera.LeaveRoomRequest
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog

internal class PowerSaveReceiver(
    private val fragment: NewCameraFragment,
    private val powerManager: PowerManager
) : BroadcastReceiver() {

    /**
     * Holds the last scheduled check, so that a later broadcast can cancel it.
     */
    private var pendingCheck: Runnable? = null

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(
            fragment.TAG,
            "onReceive of receiver change power save, isPowerSave ${powerManager.isPowerSaveMode} isConnectJanus ${fragment.getVideoRoomTest()?.isJanusConnect()}"
        )
        // Power save being turned off, non-owners and other actions all fall through with nothing
        // scheduled.
        if (fragment.isPeopleOwner && powerManager.isPowerSaveMode && PowerManager.ACTION_POWER_SAVE_MODE_CHANGED == intent.action) {
            // This clears only this receiver's pending check on the view's handler,
            // so repeated broadcasts leave a single check pending.
            pendingCheck?.let { fragment.view?.handler?.removeCallbacks(it) } //remove pending callbacks
            // An object expression rather than a lambda, so `this` inside run() is the runnable
            // itself and it can repost itself.
            val check = object : Runnable {
                override fun run() {
                    val isNetworkConnect = AppUtils.isNetworkAvailable(context)
                    LogUtils.s("onReceive of receiver change power save, isNetworkAvailable $isNetworkConnect isConnectJanus ${fragment.getVideoRoomTest()?.isJanusConnect()}")
                    // Ownership is checked again, since it can change during the 2 second delay.
                    if (fragment.isPeopleOwner) {
                        if (isNetworkConnect) {
                            // Nothing is done when the video room is null or Janus is still
                            // connected.
                            if (fragment.getVideoRoomTest() != null && !fragment.getVideoRoomTest()!!.isJanusConnect()) {
                                SingletonAlertDialog.getInstance()?.dismiss()
                                // The leave request identifies the device by this phone's Android
                                // ID and the camera's device token.
                                fragment.viewModel.sendLeaveRoomRequest(
                                    fragment.requireActivity(),
                                    fragment.mAccessToken,
                                    LeaveRoomRequest(
                                        AppUtils.getAndroidId(context),
                                        fragment.mDevice.deviceToken
                                    )
                                )

                                if (fragment.isCurrentVisible) {
                                    fragment.processReconnectStream()
                                }
                            }
                        } else {
                            // The same runnable is reposted, and pendingCheck still refers to it,
                            // so a new broadcast also cancels this retry loop.
                            fragment.view?.handler?.postDelayed(this, 2000)
                        }
                    }
                }
            }
            pendingCheck = check
            // With no view, the handler is null, so no check is scheduled.
            fragment.view?.handler?.postDelayed(check, 2000)
        }
    }
}
