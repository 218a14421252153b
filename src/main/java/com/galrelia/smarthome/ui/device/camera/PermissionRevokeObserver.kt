package com.galrelia.smarthome.ui.device.camera

internal class PermissionRevokeObserver(private val viewModel: FragmentPlaybackCamera) : (Boolean) -> Unit {

    override fun invoke(revoked: Boolean) {
        if (revoked) {
            //revoke permission
            viewModel.viewModel.isPlaybackShowing = false
            // Navigation runs on the UI thread and is skipped without an activity.
            viewModel.activity?.runOnUiThread {
                viewModel.backFragment(2)
            }
        }
    }
}
