/*
 * Callback that, on a true revoke flag, clears the fragment's isPlaybackShowing and runs
 * backFragment(2) on the UI thread; false is ignored.
 */
package com.galrelia.smarthome.ui.device.camera

internal class PermissionRevokeObserver(private val fragment: FragmentPlaybackCamera) : (Boolean) -> Unit {

    override fun invoke(revoked: Boolean) {
        if (revoked) {
            //revoke permission
            fragment.viewModel.isPlaybackShowing = false
            // With no activity attached, no navigation happens, but the flag above is still
            // cleared.
            fragment.activity?.runOnUiThread {
                fragment.backFragment(2)
            }
        }
    }
}
