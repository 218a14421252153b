/*
 * Keeps the playback camera fragment's UI in step with the player. While buffering, a progress
 * dialog shows and seek bar updates stop. Any other state hides the play/pause overlay, restarts a
 * coroutine that copies seekBarUpdate values into the seek bar, and dismisses the dialog. Reaching
 * the end asks the view model for the next video list, and a position discontinuity with reason 0
 * advances playbackPositionChanged by one. Errors show an alert, which offers a return to live
 * streaming only for a source error while offline.
 */
package com.galrelia.smarthome.ui.device.camera

import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

private const val TAG = "FragmentPlaybackCamera"

/**
 * Despite its name, viewModel holds the FragmentPlaybackCamera, so viewModel.viewModel reaches the
 * fragment's own view model.
 */
class PlayerEventListener(private val viewModel: FragmentPlaybackCamera) :
    Player.EventListener {

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        if (events.containsAny(12, 0)) {
            // event when restart video or switch another video
            viewModel.updateTimeDurationText()
        }

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.i(TAG, "onPlayerStateChanged: $playbackState")
        if (playbackState == Player.STATE_BUFFERING) {
            // Seek bar updates stay stopped until a non-buffering state relaunches the collector
            // below.
            viewModel.seekBarJob?.cancel()
            viewModel.showProcessDialog(false, false)
        } else {
            viewModel.requireView().findViewById<ConstraintLayout>(R.id.playPauseStatus).visibility = View.INVISIBLE
            // Cancelling before relaunching leaves at most one collector writing to the seek bar.
            viewModel.seekBarJob?.cancel()
            viewModel.seekBarJob = viewModel.launch {
                // Each emission is destructured into current position and buffered percent,
                // written straight into progress and secondaryProgress.
                viewModel.seekBarUpdate.collect { (currentPosition, bufferedPercent) ->
                    viewModel.requireView().findViewById<SeekBar>(R.id.seek_bar).progress = currentPosition;
                    viewModel.requireView().findViewById<SeekBar>(R.id.seek_bar).secondaryProgress = bufferedPercent;
                    viewModel.updateTimeDurationText()
                }
            }
            viewModel.dismissProcessDialog()
        }
        // The ended state has already passed through the else branch above, so the dialog is
        // dismissed and the collector relaunched before the next list is requested.
        if (playbackState == Player.STATE_ENDED) {
            //video end
            Log.i(
                TAG,
                "onPlayerStateChanged end state: ${viewModel.viewModel.playbackPositionChanged.value}"
            )
            // With no activity attached, no next list is requested.
            viewModel.activity?.let { viewModel.viewModel.requestPlayNextVideoList(it) }
        }
        // Runs for every state change, buffering included.
        viewModel.updateUI(0)
        viewModel.updatePauseResumeExoButton()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        Log.i(TAG, "onPlayerError: ", error)
        viewModel.updateUI(0)
        viewModel.updatePauseResumeExoButton()
        // Without a context no alert is shown, though the UI refresh above has already run.
        viewModel.context?.let {
            // Only a source error while offline gets the confirm action back to live streaming;
            // every other error just reports that the video cannot play.
            if (error.type == ExoPlaybackException.TYPE_SOURCE && !AppUtils.isConnectedToNetwork(
                    it
                )
            ) {
                AppUtils.showAlertMsg(
                    it,
                    viewModel.getString(R.string.notification),
                    viewModel.getString(R.string.camera_disconnect_try_again_message),
                    object : SingletonAlertDialog.AlertConfirmListener {
                        override fun onConfirm() = viewModel.goBackLiveStreamingScreen()
                    })
            } else {
                AppUtils.showAlertMsg(
                    it,
                    viewModel.getString(R.string.notification),
                    viewModel.getString(R.string.unable_play_video)
                )
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)
        //when playback moves on to the next item, advance playback position
        if (reason == 0) {
            // A null position counts as 0, so the first such discontinuity posts 1.
            val curPosition = viewModel.viewModel.playbackPositionChanged.value ?: 0
            Log.i(TAG, "onPositionDiscontinuity curPosition: $curPosition")
            viewModel.viewModel.playbackPositionChanged.postValue(curPosition + 1)
        }
    }
}
