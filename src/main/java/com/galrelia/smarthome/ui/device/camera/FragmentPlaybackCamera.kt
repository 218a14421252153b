/*
 * Plays back the recorded camera clips of one time slot for one device, and lets the user pause,
 * seek, mute, record and capture frames while they play. Clips come from an activity-scoped view
 * model in two modes. URL clips are joined into one ExoPlayer timeline drawn on a SurfaceView. All
 * other clips stream through a WebRTC video room, and updateStream points that room's video sink
 * at a remote renderer or detaches it. Selecting an adapter row calls handleSelectedItem, which
 * asks the view model to start that file; the view model replies through LiveData carrying the
 * playing index, the URL list, the player mode and API results. The flags isPlay,
 * isPlaybackProcessing, isRecording and isPauseSound are shared by those observers, the click
 * handlers and the app-lifecycle and MQTT event handlers, while a bandwidth observer also acts as
 * a stalled-stream watchdog that can send the user back to the live view.
 */
package com.galrelia.smarthome.ui.device.camera

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.service.event.AppLifeCycleMessage
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.CallApiStatus
import com.galrelia.smarthome.ui.device.CameraHistoryPlaybackViewModel
import com.galrelia.smarthome.ui.device.camera.event.NewCameraFragmentFromNotification
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.camera.janus.stream.OptionResolutionCameraBottomSheet
import com.galrelia.smarthome.ui.notification.NotificationActivity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.CommonUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.DateTimeTemplate
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.base.BaseRecyclerView
import com.galrelia.smarthome.utils.base.observeNotNull

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Formatter
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.quavidex.mqttservice.MQTTServiceCommand

import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.ThreadUtils

import timber.log.Timber

/**
 * Combines BaseFragment's lifecycle and coroutine scope (the fragment itself is passed to launchIn
 * and used with launch) with one click dispatcher for the player controls and a WebRTC EGL frame
 * listener callback.
 */
class FragmentPlaybackCamera : BaseFragment(), View.OnClickListener, EglRenderer.FrameListener {

    /**
     * Created lazily by ensurePlayer the first time a URL list arrives, then reused for later
     * lists. onDestroyView releases it and sets it back to null, so null means no URL clip has
     * been prepared since the view was created.
     */
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Assigned in the same step as exoPlayer inside ensurePlayer; playUrlVideoList dereferences it
     * with !!, so ensurePlayer must always run before a media source is built.
     */
    private var defaultMediaSourceFactory: DefaultMediaSourceFactory? = null

    /**
     * @property isPlaybackProcessing is true while the videos of the time slot are being played
     */
    private var isPlaybackProcessing = false

    /**
     * Cold flow: each collection starts its own endless loop that samples the player once per
     * second and emits (played percent, buffered percent). It never completes by itself, so the
     * only way to stop it is to cancel seekBarJob.
     */
    internal val seekBarUpdate: Flow<Pair<Int, Int>> = flow {
        while (true) {
            val videoCurrentPosition = exoPlayer?.currentPosition ?: 0L
            val bufferedPercentage = exoPlayer?.bufferedPercentage ?: 0
            val durationTime = exoPlayer?.duration ?: 100L
            // Worked example: a position of 30000 ms in a 120000 ms clip gives 30000 * 100 /
            // 120000 = 25. With no player, the fallbacks give 0 / 100 = 0.
            val percentage = ((videoCurrentPosition * 100.0f) / durationTime).toInt()
            val pair = Pair(percentage, bufferedPercentage)
            emit(pair)
            delay(1000)
        }
    }

    /**
     * Holds the one running collector of seekBarUpdate. onIsPlayingChanged, stopExoplayer and
     * updateStream each cancel it before anything replaces it, so two loops never write to the
     * seek bar at once.
     */
    internal var seekBarJob: Job? = null

    /**
     * Inflates the layout and reads the time slot index and device from the arguments; the overlay
     * is drawn on top of another screen.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_playback_camera, container, false)
        // Consume touches so they do not reach the screen underneath
        mRootView?.setOnTouchListener { _, _ -> true }

        // newInstance always sets a Bundle, so this block runs whenever the fragment was built
        // there. getInt then returns 0, not -1, when no index was stored, so the first time slot
        // is used.
        arguments?.let { bundle ->
            mTimeSlotIndex = bundle.getInt(ARGUMENT_INDEX_TIME_SLOT)
            // The nullable cast leaves mDevice null when no device was passed; the topic strings
            // and location checks later read it with safe calls.
            mDevice = bundle.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        }
        // Loads the fullscreen toggle icons before any configuration change can call
        // updateUICamera.
        initDrawable()
        return mRootView
    }

    /**
     * The view model is scoped to the activity, so its playingUrl and playbackVideoList outlive
     * this view. They are reset here so that the next playback screen starts in WebRTC mode with
     * no queued URLs. The player is then released and dropped before the superclass tears down the
     * view.
     */
    override fun onDestroyView() {
        // Setting the mode before clearing the list means any observer still attached sees non-URL
        // mode first.
        viewModel.playingUrl.value = false
        viewModel.playbackVideoList.value = emptyList()
        exoPlayer?.release()
        exoPlayer = null
        mDeviceViewModel?.onCleared()
        super.onDestroyView()
        mRootView = null
    }

    /**
     * Loads each drawable at most once per fragment instance; it does nothing when the fragment
     * has no context.
     */
    private fun initDrawable() {
        context?.let {
            if (icExplain == null || icCollapse == null) {
                icExplain = it.getDrawable(R.drawable.ic_play_explain)
                icCollapse = it.getDrawable(R.drawable.ic_play_collapse)
            }
        }
    }

    /**
     * Builds the whole screen. It sets up header actions and the back key, hides controls that do
     * not apply to playback, registers the MQTT topics, wires the view model observers and routes
     * the stream for the first file of the slot.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts in the windowed layout even if a previous screen left the window in fullscreen.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setMarginStatusBar(view, R.id.height_status_bar)
        // isPlay stays false until the view model reports a playing index or a successful
        // start-playback API call.
        viewModel.isPlaybackShowing = true
        isPlay = false

        // The header's edit icon is reused as the return-to-live button, tinted black and made
        // visible below.
        requireView().findViewById<ImageView>(R.id.txt_edit)?.setImageResource(R.drawable.ic_comeback_livestream)
        activity?.let {
            requireView().findViewById<ImageView>(R.id.txt_edit)
                ?.setColorFilter(ContextCompat.getColor(it, R.color.black));
            requireView().findViewById<ImageView>(R.id.txt_edit)?.imageTintMode =
                PorterDuff.Mode.SRC;
        }

        val nameLocation = mDevice?.area?.name
        val areaToken = mDevice?.area?.areaTypeToken

        // The location row is shown only for a non-empty area name whose type token is exactly
        // "room"; updateUICamera repeats the same rule when returning to portrait.
        if (!nameLocation.isNullOrEmpty() && !areaToken.isNullOrEmpty() && areaToken == "room") {
            requireView().findViewById<LinearLayout>(R.id.ln_location)
                ?.setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.device_location)?.text = nameLocation
        } else {
            requireView().findViewById<LinearLayout>(R.id.ln_location)?.setVisibility(View.GONE)
        }
        requireView().findViewById<ImageView>(R.id.txt_edit)?.visibility = View.VISIBLE

        requireView().findViewById<ImageView>(R.id.txt_edit)?.setOnClickListener {
            goBackLiveStreamingScreen()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            excutiveBackEvent()
        }
        // Pause and resume act only on ExoPlayer. In WebRTC mode, or before the player exists, the
        // click is logged and ignored.
        requireView().findViewById<AppCompatImageView>(R.id.pause_resume_button).setOnClickListener {
            // Listener for ExoPlayer
            if (!viewModel.isPlayingUrl()) {
                Log.w(
                    FRAGMENT_TAG,
                    "pause/resume button click while playing sdcard video, ignored"
                )
                return@setOnClickListener
            }
            if (exoPlayer == null) {
                Log.w(
                    FRAGMENT_TAG,
                    "pause/resume button click while exoplayer null"
                )
                return@setOnClickListener
            }
            // The new play state is mirrored into isPlay, so the sound toggle and the foreground
            // resume in the lifecycle handler follow the user's pause.
            val isPlaying = exoPlayer?.playWhenReady ?: false
            Log.i(FRAGMENT_TAG, "pause/resume button click isPlaying: $isPlaying")
            exoPlayer?.playWhenReady = !isPlaying
            isPlay = !isPlaying
            updatePauseResumeExoButton()
        }

        // The root view must be focusable in touch mode and hold focus; otherwise the key listener
        // below never receives the back key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back in landscape only leaves fullscreen and returns false, so the key is
                    // not consumed here. In portrait, back leaves playback and consumes the key.
                    if (isFullscreen) {
                        mIsFullScreen = false
                        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        updateUICamera(false)
                        return@setOnKeyListener false
                    } else {
                        excutiveBackEvent()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        requireView().findViewById<TextView>(R.id.title_bar)?.setText(R.string.playback_label)
        // The live-view bottom bar and the viewer, call, quality and playback buttons are hidden
        // because they do not apply to recorded clips.
        view.findViewById<View>(R.id.bottomBar).visibility = View.GONE

        // Cài đặt phần hiển thị mặc định
        requireView().findViewById<AppCompatTextView>(R.id.totalViewerTextView)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.call_button)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.quality_button)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.playback_button)?.visibility = View.GONE

        // Cài đặt phần hiển thị theo yêu cầu
        requireView().findViewById<AppCompatImageView>(R.id.full_screen_button)?.setOnClickListener(this)
        // Record, capture and sound clicks, in both portrait and landscape variants, are all
        // routed to onClick.
        requireView().findViewById<AppCompatImageView>(R.id.record_button)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.image_capture_button)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.imageCaptureLandscapeButton)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.sound_button)?.setOnClickListener(this)
        requireView().findViewById<SurfaceView>(R.id.remote_video_view_playback)?.setOnClickListener(DoubleClickListener(this))
        updateUIViewResolution()

        // MQTT
        initParamForMQTT()
        // Subscribes to two MQTT topics built from the device token. With no device, the string
        // concatenation puts the literal "null" in place of the token.
        setTopic("HOMEHUB/DMP/HOMEHUB/SMH/" + mDevice?.deviceToken + "/telemetry")
        setTopic("DeviceCloud/HOMEHUB/" + mDevice?.deviceToken)

        mVideosRecyclerView = view.findViewById(R.id.videosRecyclerView)
        observePlaybackPositionChanged()
        observePermissionCameraRevoke()
        setupRecycleViews()
        showData()

        // A non-empty file list whose first entry is not on the SD card means URL playback. In
        // that case updateStream(true) detaches the WebRTC sink; otherwise a fresh surface is
        // attached and the sink is routed to the remote renderer. An empty list counts as not URL.
        val deviceEventModel = viewModel.deviceEventList?.get(mTimeSlotIndex)
        val isFirstItemIsURL = deviceEventModel?.fileList?.let { list ->
            list.isNotEmpty() && !list.first().isSdcard
        } ?: false
        Timber.d("isFirstItemIsURL: $isFirstItemIsURL")
        updateStream(isReset = isFirstItemIsURL)

        // Replay restarts the slot from its first file. initReplay makes the next successful
        // start-playback API result route the stream again.
        requireView().findViewById<ImageView>(R.id.replayButton)?.setOnClickListener {
            requireView().findViewById<ImageView>(R.id.replayButton).visibility = View.INVISIBLE
            initReplay = true;
            initPlaybackPlayer()
            updateStream(isReset = false)
        }

        // A new URL list rebuilds the ExoPlayer timeline, and a mode change re-routes the stream
        // and re-applies which controls are visible for that mode.
        viewModel.playbackVideoList.observe(viewLifecycleOwner) { videoUrlList ->
            playUrlVideoList(videoUrlList)
        }
        viewModel.playingUrl.observe(viewLifecycleOwner) {
            updateStream(isReset = false)
            updateUiByPlayerType()
        }
        Logger.d("View created - $isPlay")
    }

    /**
     * The button is visible only in URL mode. It shows the pause icon only when ExoPlayer intends
     * to play and the state allows pausing; for example, an ENDED player with playWhenReady true
     * shows a disabled play icon.
     */
    internal fun updatePauseResumeExoButton() {
        requireView().findViewById<AppCompatImageView>(R.id.pause_resume_button).visibility =
            if (viewModel.isPlayingUrl()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.pause_resume_button).isEnabled =
            shouldEnablePauseButton()
        requireView().findViewById<AppCompatImageView>(R.id.pause_resume_button)
            .setImageResource(
                if (exoPlayer?.playWhenReady == true && shouldEnablePauseButton()) R.drawable.exo_icon_pause
                else R.drawable.exo_icon_play
            )
    }

    /**
     * Reads IDLE when there is no player, which keeps the button disabled before the first URL
     * list arrives.
     */
    private fun shouldEnablePauseButton(): Boolean {
        // Enabled only while a URL video is loaded and neither idle nor ended
        val state = exoPlayer?.playbackState ?: Player.STATE_IDLE
        return viewModel.isPlayingUrl() && state != Player.STATE_ENDED && state != Player.STATE_IDLE
    }

    /**
     * Replaces whatever ExoPlayer was playing with the given list, played back to back. An empty
     * or null list only resets the seek bar and leaves the current player state as it is.
     */
    private fun playUrlVideoList(videoUrlList: List<String>?) {
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 0
        if (videoUrlList.isNullOrEmpty()) {
            Timber.w("video url list is null or empty")
            return
        }
        Log.i(FRAGMENT_TAG, "playback video list: ${videoUrlList.joinToString()}")

        // Stopping first cancels the seek bar loop and empties the old playlist before the new
        // sources are added.
        stopExoplayer()
        ensurePlayer()
        // The concatenating source exposes the whole list as one timeline, so duration, position
        // and the seek bar cover all clips together.
        val concatenatingMediaSource = ConcatenatingMediaSource()
        Timber.d("play first URL: https://realtime-smh.homehub.example${videoUrlList[0]}")
        for (videoUrl in videoUrlList) {
            // Every entry gets the fixed host prefix with exactly one slash: both "clip.mp4" and
            // "/clip.mp4" end in "/clip.mp4".
            val mediaItem = MediaItem.fromUri(
                when {
                    videoUrl.startsWith("/") -> "https://realtime-smh.homehub.example$videoUrl"
                    else -> "https://realtime-smh.homehub.example/$videoUrl"
                }
            )
            concatenatingMediaSource.addMediaSource(
                defaultMediaSourceFactory!!.createMediaSource(mediaItem)
            );
        }
        exoPlayer?.setMediaSource(concatenatingMediaSource)
        exoPlayer?.playWhenReady = true
        // The volume follows isPauseSound, so a muted state carries over to a newly loaded list.
        exoPlayer?.volume = if (isPauseSound) 0f else 1f
        // Binds to the SurfaceView currently in video_container, which updateStream may have
        // replaced; prepare starts loading only after the surface is set.
        exoPlayer?.setVideoSurfaceView(surfaceView)
        exoPlayer?.prepare()
    }

    /**
     * Always reads the first child of video_container, so it reflects the latest
     * attachNewSurfaceView call. It throws if the container is empty or its first child is not a
     * SurfaceView.
     */
    private val surfaceView: SurfaceView
        get() {
            return requireView().findViewById<FrameLayout>(R.id.video_container)
                .getChildAt(0) as SurfaceView
        }

    /**
     * Replaces the video container's content with a new full-size SurfaceViewRenderer. The old
     * surface is released first inside a try, because it may already be gone. updateStream ignores
     * the returned view and reads it later through surfaceView.
     */
    private fun attachNewSurfaceView(): SurfaceView {
        val container = requireView().findViewById<FrameLayout>(R.id.video_container)
        if (container.childCount > 0) {
            try {
                surfaceView.holder.surface.release()
            } catch (e: Throwable) {
                // The previous surface may already be released
            }
        }
        requireView().findViewById<FrameLayout>(R.id.video_container).removeAllViews()
        val surfaceView = SurfaceViewRenderer(requireContext())
        val viewRemoteLayoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        requireView().findViewById<FrameLayout>(R.id.video_container)
            .addView(surfaceView, viewRemoteLayoutParams)
        return surfaceView
    }

    /**
     * Leaves the player instance alive for reuse: it stops and resets it and drops its media
     * items, after first cancelling the seek bar loop so the loop stops sampling it.
     */
    private fun stopExoplayer() {
        seekBarJob?.cancel()
        exoPlayer?.stop(true)
        exoPlayer?.clearMediaItems()
    }

    /**
     * Builds the player only once per view. The Authorization header is captured from the access
     * token at build time, so later token changes do not reach this player until it is released
     * and rebuilt.
     */
    private fun ensurePlayer() {
        if (exoPlayer == null) {
            val token = AppTokenManager.getInstance().getAccessToken(context);
            val dataSourceFactory =
                DefaultHttpDataSource.Factory().setDefaultRequestProperties(
                    mapOf("Authorization" to token)
                )

            // Every media source reads through the authorized HTTP data source
            val vinDataSourceFactory = DataSource.Factory { dataSourceFactory.createDataSource() }
            // The same factory instance is kept in the field so playUrlVideoList builds its
            // sources with the same authorized data source.
            defaultMediaSourceFactory = DefaultMediaSourceFactory(vinDataSourceFactory)
            exoPlayer =
                SimpleExoPlayer.Builder(requireContext())
                    .setMediaSourceFactory(defaultMediaSourceFactory!!)
                    .build()
            // Player callbacks keep the pause button and time labels in step with the playback
            // state.
            exoPlayer?.addListener(object : Player.EventListener {
                override fun onPlaybackStateChanged(state: Int) {
                    updatePauseResumeExoButton()
                    updateTimeDurationText()
                }

                // The seek bar loop runs only while the player is actually playing. Each change
                // cancels the previous job, and a new one starts only when playing resumes.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    seekBarJob?.cancel()
                    if (isPlaying) {
                        // Refresh the seek bar and time labels while the video plays
                        seekBarJob = seekBarUpdate.onEach { (progress, buffered) ->
                            view?.findViewById<SeekBar>(R.id.seek_bar)?.apply {
                                // Both values are percentages from seekBarUpdate; the view is
                                // looked up through view? so an emission after the view is gone is
                                // skipped.
                                this.progress = progress
                                secondaryProgress = buffered
                            }
                            updateTimeDurationText()
                        }.launchIn(this@FragmentPlaybackCamera)
                    }
                }
            })
        }
    }

    /**
     * Writes the played and total time labels. An unknown position or duration (C.TIME_UNSET) is
     * shown as zero, and the total is never shown below the played time.
     */
    internal fun updateTimeDurationText() {
        var currentPosition = exoPlayer?.currentPosition ?: 0L
        if (currentPosition == C.TIME_UNSET) {
            currentPosition = 0L
        }
        var duration = exoPlayer?.contentDuration ?: 0L
        if (duration == C.TIME_UNSET) {
            duration = 0L
        }
        // Example: at position 5000 ms with an unknown duration, the duration becomes 0 and is
        // then raised to 5000, so both labels read 0:05.
        duration = duration.coerceAtLeast(currentPosition)
        requireView().findViewById<TextView>(R.id.current_time).text =
            Util.getStringForTime(formatBuilder, formatter, currentPosition.toLong())
        requireView().findViewById<TextView>(R.id.duration_time).text =
            Util.getStringForTime(formatBuilder, formatter, duration.toLong())
    }

    /**
     * Applies mode-specific controls. Recording and the bandwidth info panel are always hidden on
     * this screen, while the pause button and seek bar container appear only in URL mode.
     */
    private fun updateUiByPlayerType() {
        val isVideoUrl = viewModel.isPlayingUrl()
        Log.i(FRAGMENT_TAG, "updateUiByPlayerType isPlayingUrl: $isVideoUrl")

        requireView().findViewById<AppCompatImageView>(R.id.record_button).visibility =
            View.INVISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton).visibility =
            View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.playbackInfoView).visibility = View.INVISIBLE
        updatePauseResumeExoButton()
        requireView().findViewById<AppCompatImageView>(R.id.pause_resume_button).visibility =
            if (isVideoUrl) View.VISIBLE else View.GONE;
        requireView().findViewById<RelativeLayout>(R.id.seek_bar_timing_container).visibility =
            if (isVideoUrl) View.VISIBLE else View.INVISIBLE;
        // Only the end of a drag seeks, so the player is not asked to seek on every intermediate
        // progress value.
        requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val progressPercent =
                    requireView().findViewById<SeekBar>(R.id.seek_bar).getProgress();
                Log.i(
                    FRAGMENT_TAG,
                    "onStopTrackingTouch: ${requireView().findViewById<SeekBar>(R.id.seek_bar).progress}"
                )
                if (exoPlayer == null) {
                    return
                }
                // progress percent divide a factor of 100.0f is percent
                val seekConvertToTime = progressPercent / 100.0f * exoPlayer!!.duration;
                // The bar's progress is a percent of the whole timeline; for example, 40 on a
                // 90000 ms timeline seeks to 36000 ms.
                exoPlayer!!.seekTo(seekConvertToTime.toLong());
            }

        });
    }

    /**
     * Handles the event posted when the camera screen is opened from a notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(data: NewCameraFragmentFromNotification?) {
        // Stops the current playback in the view model for any event. The screen itself closes
        // only for the live-camera tag.
        activity?.let { viewModel.requestStopPlayback(it) }
        if (data?.tag == "NewCameraFragment") {
            // Dispatchers.Main posts this block to run later, after the removal below has been
            // requested. Reading resources from a fragment that is no longer attached throws
            // IllegalStateException, which the catch absorbs.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity?.let {
                            requireView().findViewById<View>(R.id.include4).visibility = View.GONE
                            if (it is DashboardActivity) {
                                it.onActionFullScreenForCamera()
                            } else if (it is NotificationActivity) {
                                it.onActionFullScreenForCamera()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            // Detaches and removes this fragment, then pops one back stack entry so the live
            // camera screen from the notification can take its place.
            try {
                parentFragmentManager.beginTransaction().detach(this@FragmentPlaybackCamera)
                    .remove(this@FragmentPlaybackCamera).commit()
                parentFragmentManager.popBackStack()
            } catch (e: Exception) {
                Timber.e("exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns to the live camera view. It clears alerts and the playing flags, detaches the
     * stream, stops playback in the view model and tells the live screen to resume, then removes
     * the playback screens.
     */
    internal fun goBackLiveStreamingScreen() {
        Logger.d("goBackLiveStreamingScreen")
        context?.let {
            AppUtils.dismissAllAlertMessage(
                it
            )
        }
        viewModel.isPlaybackShowing = false
        isPlay = false
        // Detaches the sink and mutes the room before the stop request, so no remote frames or
        // audio reach this screen while it closes.
        updateStream(isReset = true)
        activity?.let {
            viewModel.requestStopPlayback(it);
        }
        // View Camera will play video live
        EventBus.getDefault().post(PopBackFragment("NewCameraFragment", true))

        // Fragment transactions run on the UI thread. IllegalStateException, for example after the
        // state has been saved, is printed and not rethrown.
        activity?.runOnUiThread {
            try {
                if (activity is DashboardActivity) {
                    // Pops every entry above the one named after NewCameraFragment; flag 0 keeps
                    // that named entry itself.
                    parentFragmentManager.popBackStack(
                        NewCameraFragment::class.java.getSimpleName(),
                        0
                    )
                } else if (activity is NotificationActivity) {
                    // After the slot has been fully viewed, both this fragment and the history
                    // fragment are removed by tag. Otherwise backFragment(2) handles the return.
                    if (isAlreadyFinishPlaybackData) {
                        val playbackCameraFragment =
                            parentFragmentManager.findFragmentByTag("FragmentPlaybackCamera")
                        val cameraHistoryFragment =
                            parentFragmentManager.findFragmentByTag("CameraHistoryFragment")
                        if (playbackCameraFragment != null) {
                            FragmentUtils.removeFragment(
                                parentFragmentManager,
                                playbackCameraFragment
                            )
                        }
                        if (cameraHistoryFragment != null) {
                            FragmentUtils.removeFragment(
                                parentFragmentManager,
                                cameraHistoryFragment
                            )
                        }
                    } else {
                        backFragment(2)
                    }
                }
            } catch (e: java.lang.IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Leaves playback for the history list. It resets the same state as goBackLiveStreamingScreen,
     * also stops ExoPlayer, and then pops a single back stack entry.
     */
    fun excutiveBackEvent() {
        Logger.d("--> excutiveBackEvent");
        viewModel.isPlaybackShowing = false;
        isPlay = false
        updateStream(isReset = true)
        activity?.let {
            viewModel.requestStopPlayback(it)
        }
        stopExoplayer()
        // Informs the history fragment that playback is closing, before the pop below.
        EventBus.getDefault().post(PopBackFragment("CameraHistoryFragment"))
        activity?.runOnUiThread {
            try {
                parentFragmentManager.popBackStack()
            } catch (e: java.lang.IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Lets the screen sleep while the fragment is paused; onResume turns the keep-on flag back on.
     */
    override fun onPause() {
        setScreenOn(false)
        super.onPause()
    }

    /**
     * If the whole slot finished while the user was away, resuming goes straight back to live.
     * Otherwise it restores keep-screen-on, the mode-specific controls and the bandwidth watchdog,
     * and registers this Android ID as the camera's owner.
     */
    override fun onResume() {
        Timber.d("onResume ${isValidFragment()}")
        super.onResume()

        if (isAlreadyFinishPlaybackData && activity != null) {
            goBackLiveStreamingScreen()
        } else {
            setScreenOn(true) //keep screen on
            updateUiByPlayerType()
            // Called on every resume; observeBandwidthInfo removes its previous observer first, so
            // repeated resumes never stack observers.
            observeBandwidthInfo()
            val context = context
            if (context != null) {
                val token = AppTokenManager.getInstance().getAccessToken(context)
                registerOwnerCamera(
                    token,
                    RegisterOwnerRequest(
                        AppUtils.getAndroidId(context),
                        mDevice?.deviceToken
                    )
                )
            }
        }
    }

    /**
     * A recording is never left running while the fragment is stopped. The room recorder is
     * stopped first, then stopRecording resets the UI and timer and scans the file; any exception
     * there is only printed.
     */
    override fun onStop() {
        super.onStop()
        try {
            if (isRecording) {
                // Stop record video
                val videRoom = viewModel.referenceVideoRoom;
                videRoom?.stopRecording()
                stopRecording()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Logger.d("DEVTAG onStop Playback");
    }

    /**
     * Runs the owner registration call synchronously on an IO coroutine that is not tied to the
     * fragment lifecycle, and ignores its result. The progress dialog, which has a 30 s timeout,
     * is closed on the main thread whether the call succeeds or fails, unless the
     * isWaitingVideoPlayed gate is set.
     */
    private fun registerOwnerCamera(token: String?, registerOwnerRequest: RegisterOwnerRequest?) {
        showProcessDialog(timeout = 30000L)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiUtils.getCameraService().cameraRegisterOwner(token ?: "", registerOwnerRequest!!).execute()
            } catch (e: Exception) {
                Timber.e(e)
            }
            withContext(Dispatchers.Main) {
                dismissProcessDialog()
            }
        }
    }

    /**
     * Set by the replay button and cleared by the next successful start-playback API result, which
     * then routes the stream once.
     */
    private var initReplay = false

    /**
     * Reacts to the view model's request to exit, which arrives when camera permission is revoked.
     */
    private fun observePermissionCameraRevoke() {
        viewModel.exitPlaybackFragment.observeNotNull(viewLifecycleOwner) {
            // Camera permission was revoked, leave the playback screen
            excutiveBackEvent()
        }
    }

    /**
     * Index of the file the view model last reported as playing. The lifecycle handler copies it
     * to savedPosition when the app goes to the background.
     */
    private var currentPosition = 0;

    /**
     * Follows the view model's playing index: -1 means the slot finished, and any other value is
     * the index of the file now playing. Each event clears isWaitingVideoPlayed first, so
     * dismissProcessDialog is effective again.
     */
    private fun observePlaybackPositionChanged() {
        viewModel.playbackPositionChanged.observeNotNull(viewLifecycleOwner) { playbackEvent ->
            Log.i(FRAGMENT_TAG, "Playback file index was changed : $playbackEvent - $isPlaybackProcessing")
            isWaitingVideoPlayed = false
            when (playbackEvent) {
                -1 -> {
                    // signal from completion
                    isPlay = false
                    if (isRecording) {
                        viewModel.referenceVideoRoom?.stopRecording();
                        stopRecording();
                    }
                    // Stop event to remove remote video sink && remote remote player
                    viewModel.videoSinkRef?.setTarget(null)
                    viewModel.referenceVideoRoom?.setAudioRemote(false)
                    // Only the first completion after a processing run disables the extra buttons,
                    // marks the slot as finished, shows replay and shows the success toast, so
                    // repeated -1 events do not repeat the toast.
                    if (isPlaybackProcessing) {
                        isPlaybackProcessing = false
                        updateExtraFunctionButtonState(isPlaybackProcessing)
                        isAlreadyFinishPlaybackData = true
                        requireView().findViewById<ImageView>(R.id.replayButton)?.visibility =
                            View.VISIBLE
                        activity?.let {
                            CustomToast.makeText(
                                it, getString(R.string.playback_viewed_all_data),
                                Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS
                            ).show()
                        }
                    }
                }
                else -> {
                    // In WebRTC mode a playing index also means video has arrived, so room audio
                    // is restored according to isPauseSound and the spinner is closed.
                    if (!viewModel.isPlayingUrl()) {
                        viewModel.referenceVideoRoom?.setAudioRemote(!isPauseSound);
                        dismissProcessDialog();
                    }
                    isAlreadyFinishPlaybackData = false;
                    currentPosition = playbackEvent;
                    // Handle event playback appears on recycler view
                    isPlay = true;
                    // The first index after an idle or finished state enables record and capture,
                    // routes the stream and hides replay; later indexes only move the highlight.
                    if (!isPlaybackProcessing) {
                        isPlaybackProcessing = true
                        updateExtraFunctionButtonState(isPlaybackProcessing)
                        updateStream(isReset = false)
                        requireView().findViewById<ImageView>(R.id.replayButton).visibility =
                            View.INVISIBLE
                    }
                    // Both the old and the new row are refreshed so the highlight moves; for
                    // example, moving from 2 to 3 rebinds rows 2 and 3, and the list scrolls to 3.
                    val lastPosition = mAdapter.position
                    mAdapter.position = playbackEvent
                    mAdapter.notifyItemChanged(lastPosition)
                    mAdapter.notifyItemChanged(playbackEvent)
                    mVideosRecyclerView?.smoothScrollToPosition(playbackEvent)
                }
            }
            // Refreshes the sound icon and the paused overlay for the new isPlay value.
            initBackgroundControl();
        }

        // Handles results of playback API calls made by the view model: success closes the
        // spinner, and failure resets all playback state.
        viewModel.apiResultPlaybackEvent.observeNotNull(viewLifecycleOwner) { apiCallResult ->
            Log.i(
                FRAGMENT_TAG,
                "API got result status: ${apiCallResult.status} for ${apiCallResult.apiName} - isPlay: $isPlay, "
            )
            if (apiCallResult.status == CallApiStatus.SUCCESS) {
                dismissProcessDialog()
                // Only the start-playback API marks playback as started; when the replay button
                // triggered it, the stream is routed once here.
                if (apiCallResult.apiName == "API_NAME_START_PLAY_BACK") {
                    isPlay = true;
                    if (initReplay) {
                        initReplay = false
                        updateStream(isReset = false)
                    }
                }
            } else {
                // Stop and clean process dialog to back previous fragment with snack bar show an error
                isWaitingVideoPlayed = false;
                isPlaybackProcessing = false
                isPlay = false
                // Stop event to remove remote video sink && remote remote player
                updateStream(isReset = true)
                dismissProcessDialog()
                showError(apiCallResult.errorDes ?: getString(R.string.unknown_error))
            }
        }
    }

    /**
     * Enables or disables record and capture in both orientations and dims them to half opacity
     * when disabled; the pause button is refreshed alongside.
     */
    private fun updateExtraFunctionButtonState(isEnabled: Boolean) {
        // Update status of the record and capture buttons
        requireView().findViewById<AppCompatImageView>(R.id.record_button).setEnabled(isEnabled)
        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton).setEnabled(isEnabled)
        requireView().findViewById<AppCompatImageView>(R.id.image_capture_button).setEnabled(isEnabled)
        requireView().findViewById<AppCompatImageView>(R.id.imageCaptureLandscapeButton).setEnabled(isEnabled)
        updatePauseResumeExoButton()

        val alpha = if (isEnabled) 1f else 0.5f
        requireView().findViewById<AppCompatImageView>(R.id.record_button).alpha = alpha
        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton).alpha = alpha
        requireView().findViewById<AppCompatImageView>(R.id.image_capture_button).alpha = alpha
        requireView().findViewById<AppCompatImageView>(R.id.imageCaptureLandscapeButton).alpha =
            alpha
    }

    /**
     * Each bandwidth report from the device view model updates the bandwidth and frame rate
     * labels, drives the low-frame-rate watchdog and enables or disables record and capture.
     */
    private fun observeBandwidthInfo() {
        // Removing before observing keeps one observer per view, since onResume calls this each
        // time.
        mDeviceViewModel?.bandwidthEvent?.removeObservers(viewLifecycleOwner)
        mDeviceViewModel?.bandwidthEvent?.observe(viewLifecycleOwner, { bandwidth ->
            Logger.d("Playback bandwidthEvent  = $isPlay")
            // Reports that arrive before playback starts or while isPlay is false are dropped
            // entirely.
            if (isPlay) {
                val fps = viewModel.videoSinkRef?.currentFrameRate
                requireView().findViewById<RelativeLayout>(R.id.playbackInfoView)
                    .findViewById<TextView>(R.id.playbackBandwidthTextView).text =
                    bandwidth
                requireView().findViewById<RelativeLayout>(R.id.playbackInfoView)
                    .findViewById<TextView>(R.id.playbackFpsTextView).text = String.format("$fps fps")
                Logger.d("Playback FPS = $fps")
                fps?.let {
                    // In WebRTC mode, any frame received proves the stream is alive, so the
                    // spinner can close.
                    if (fps > 0 && !viewModel.isPlayingUrl()) {
                        dismissProcessDialog()
                    }
                    checkBadNetworkCondition(fps)
                    updateUI(fps)
                }
            }
        })
    }

    /**
     * Counts consecutive bandwidth reports whose frame rate is below BAD_NETWORK_FPS_THRESHOLD.
     * Any report at or above the threshold resets it to zero.
     */
    private var counter0Fps = 0
    /**
     * While true, dismissProcessDialog leaves the spinner up. handleSelectedItem sets it;
     * playing-index events, a failed API call and the 30th low-rate report clear it.
     */
    private var isWaitingVideoPlayed = false

    // check bad network condition
    private fun checkBadNetworkCondition(fps: Int) {
        // Escalates with the number of consecutive low-rate reports in WebRTC mode only. The 3rd
        // asks for a stream reconnect, the 15th shows the spinner, the 30th shows a disconnect
        // alert whose confirmation returns to live, and every later report closes the spinner and
        // returns to live unless the shared alert is showing.
        if (viewModel.isPlayingUrl()) {
            return
        }
        val context = context
        if (context != null) {
            // The threshold is strict: a reading of exactly 4 fps counts as good and resets the
            // counter.
            if (fps < BAD_NETWORK_FPS_THRESHOLD) {
                // Example: readings 2, 1, 0 take the counter to 3, which posts the reconnect
                // request carrying whether audio should be on.
                val counter = ++counter0Fps
                when (counter) {
                    3 -> {
                        Logger.d("Send request reconnect stream")
                        EventBus.getDefault().post(PopBackFragment("FragmentPlaybackCamera", !isPauseSound))
                    }

                    15 -> {
                        showProcessDialog();
                        Logger.d("Re-connecting...")
                    }

                    30 -> {
                        // Show popup can not connect camera
                        Logger.d("Show popup can not connect camera")
                        isWaitingVideoPlayed = false;
                        dismissProcessDialog()
                        AppUtils.showAlertMsg(context,
                            getString(R.string.notification),
                            getString(R.string.camera_disconnect_try_again_message),
                            object : SingletonAlertDialog.AlertConfirmListener {
                                override fun onConfirm() {
                                    goBackLiveStreamingScreen()
                                }
                            })
                    }

                    else -> {
                        // Counts 31 and above keep trying on each report, because the alert from
                        // count 30 may have been dismissed without confirming.
                        if (counter > 30) {
                            // Else do back fragment streaming
                            val singletonAlertDialog = SingletonAlertDialog.getInstance()
                            Logger.d("ELSE -> Show popup can not connect camera " + singletonAlertDialog?.isShowing)
                            if (progressDialog != null) {
                                dismissProcessDialog()
                            }
                            if (singletonAlertDialog != null && !singletonAlertDialog.isShowing) {
                                goBackLiveStreamingScreen()
                            }
                        }
                    }
                }
            } else {
                // One good reading both resets the escalation and closes any reconnect spinner,
                // subject to the isWaitingVideoPlayed gate.
                counter0Fps = 0
                dismissProcessDialog()
            }
        }
    }

    /**
     * Sets isDisableRecord, which onClick checks before recording or capturing, and dims or
     * restores the four buttons to match.
     */
    internal fun updateUI(fps: Int) {
        requireView().findViewById<AppCompatImageView>(R.id.record_button).alpha = 0.6f
        requireView().findViewById<AppCompatImageView>(R.id.image_capture_button).alpha = 0.6f
        // In URL mode the buttons follow the player being READY. In WebRTC mode they are disabled
        // only at 0 fps while not recording, so an active recording can always be stopped.
        val updateDisableOrNot = if (viewModel.isPlayingUrl()) {
            exoPlayer?.playbackState != Player.STATE_READY
        } else {
            fps == 0 && !isRecording
        }
        if (updateDisableOrNot) {
            requireView().findViewById<AppCompatImageView>(R.id.record_button).alpha = 0.6f
            requireView().findViewById<AppCompatImageView>(R.id.image_capture_button).alpha = 0.6f
            requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton).alpha = 0.6f
            requireView().findViewById<AppCompatImageView>(R.id.imageCaptureLandscapeButton).alpha =
                0.6f
            isDisableRecord = true
        } else {
            isDisableRecord = false
            requireView().findViewById<AppCompatImageView>(R.id.record_button).alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.image_capture_button).alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton).alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.imageCaptureLandscapeButton).alpha =
                1f
        }
    }

    /**
     * Blocks closing the spinner while a selected file is still waiting for its first playing
     * event, so other callers such as bandwidth reports or API results cannot close it early.
     */
    override fun dismissProcessDialog() {
        if (!isWaitingVideoPlayed) {
            super.dismissProcessDialog()
        } else {
            Timber.w("dismiss process dialog request, but ignored to waiting played event from camera")
        }
    }

    /**
     * Attaches the adapter; the layout params cast requires the recycler view to sit directly in a
     * ConstraintLayout.
     */
    private fun setupRecycleViews() {
        mVideosRecyclerView?.let { recyclerView ->
            val lp = recyclerView.layoutParams as ConstraintLayout.LayoutParams;
            recyclerView.layoutParams = lp;
            recyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * getOrNull means an index outside the event list shows nothing instead of throwing.
     */
    private fun showData() {
        viewModel.deviceEventList?.getOrNull(mTimeSlotIndex)?.let { deviceEvent ->
            deviceEvent.fileList
                .firstOrNull()
                ?.localDateTime
                ?.let {
                    // The title comes from the first file's local time, formatted with the
                    // project's DateTimeTemplate pattern.
                    val title = DateTimeTemplate.format(it, "REC_%k%%AA%_%dd%%mm%%y%")
                    requireView().findViewById<AppCompatTextView>(R.id.viewer_count_tv)?.text = title
                }
            val textVideos = "${deviceEvent.fileList.size} videos"
            requireView().findViewById<AppCompatTextView>(R.id.totalVideoTextView).text = textVideos
            // notifyDataSetChanged rebinds every row, so the current highlight is also redrawn.
            mAdapter.submitList(deviceEvent.fileList)
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restarts the slot from its first file. It marks processing, enables the extra buttons and
     * resets the highlight to row 0, then starts that file as if the user had tapped it.
     */
    internal fun initPlaybackPlayer() {
        try {
            Logger.d("initPlaybackPlayer --> $isPlay")
            // isPlay stays false until the view model reports the first playing index or a
            // successful start-playback result.
            isPlaybackProcessing = true;
            updateExtraFunctionButtonState(true)
            isPlay = false;
            // The old highlighted row is redrawn here; row 0 is redrawn later by the playing-index
            // observer.
            val lastPosition = mAdapter.position
            if (lastPosition != 0) {
                mAdapter.notifyItemChanged(lastPosition) // for clear selected
            }
            mAdapter.position = 0
            // first() throws on an empty file list and get throws on a bad index; both end in the
            // catch below and nothing starts.
            viewModel.deviceEventList?.get(mTimeSlotIndex)
                ?.fileList
                ?.first()
                ?.let { deviceEventModel ->
                    deviceEventModel.localDateTime?.let {
                        val title = DateTimeTemplate.format(
                            it,
                            "REC_%k%%AA%_%dd%%mm%%y%"
                        )
                        requireView().findViewById<AppCompatTextView>(R.id.viewer_count_tv)?.text =
                            title
                    }
                        ?: kotlin.run {
                            requireView().findViewById<TextView>(R.id.title_bar)
                                ?.setText(R.string.camera_event_history)
                        }
                    // When the first file has no local time, the header shows the event history
                    // title instead of a recording title.
                    handleSelectedItem(deviceEventModel);

                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts playback of one file of the current slot through the view model; the adapter calls
     * this when a row is tapped.
     */
    internal fun handleSelectedItem(item: PlaybackFileModel) {
        try {
            // Setting the gate before showing the 30 s spinner keeps any other path from closing
            // it until a playing event or a failure arrives.
            isWaitingVideoPlayed = true;
            showProcessDialog(timeout = 30000L)
            activity?.let {
                viewModel.requestPlayVideoFromItem(it, item, mTimeSlotIndex, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("Exception when handle item selected: $e")
        }
    }

    /**
     * Registers the topic with the response service, if one exists, and then connects MQTT for
     * that topic.
     */
    private fun setTopic(topic: String) {
        // A local copy of the property allows a single null check for the call below.
        val mMqttResponseService = mMqttResponseService
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * Connects the MQTT service to a fixed SSL broker endpoint and subscribes to one topic, using
     * the account credentials read through mGson. It does nothing when the fragment is not added
     * or the account is a demo.
     */
    private fun startConnectMQTTToServer(server: String, mustUseOpenhabUrl: Boolean = false, topic: String) {
        if (isAdded && !isDemoAccount()) {
            for (character in topic) {
                LogUtils.e("startConnectMQTT $character")
            }
            val accountMqttServer: MqttAccountServer? =
                context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
            // Missing credentials become empty strings, so the connect is still attempted.
            val mqttU = accountMqttServer?.mqttU ?: ""
            val mqttP = accountMqttServer?.mqttP ?: ""
            MQTTServiceCommand.setMqttConfig(activity, "ssl://mqtt-dmp.homehub.example:32123", mqttU, mqttP, "", "", "")
            MQTTServiceCommand.connectAndSubscribeOnlyServer(activity, mustUseOpenhabUrl, topic)
            MqttConfigService.getInstance().setConfig(mMqttConfig)
            // Each call replaces the topic list with a single topic; after the two setTopic calls
            // in onViewCreated, only the second topic remains in mMqttConfig.topics.
            mMqttConfig.server = server
            mMqttConfig.topics = arrayOf(topic)
            mMqttConfig.isSSl = mustUseOpenhabUrl
        }
    }

    /**
     * Skipped once the fragment is destroyed; the server name stored in mMqttConfig is fixed here.
     */
    private fun startMQTT(topics: String) {
        if (isDestroyed) {
            return
        }
        this.startConnectMQTTToServer("mqtt-dmp.homehub.example", false, topics)
    }

    /**
     * POSTING runs this on the poster's thread. The handler leaves isPlay unchanged, so returning
     * to the foreground resumes whatever was playing before.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(appLifeCycleMsg: AppLifeCycleMessage) {
        Timber.d("onMessageEvent AppLifeCycleMessage $appLifeCycleMsg, isPlay: $isPlay, isPlayingUrl: ${viewModel.isPlayingUrl()}")
        // A true state means the app is in the foreground: ExoPlayer resumes in URL mode, and in
        // WebRTC mode room audio is restored according to isPauseSound.
        if (appLifeCycleMsg.appLifeCycleState) {
            if (isPlay) {
                if (viewModel.isPlayingUrl()) {
                    exoPlayer?.playWhenReady = true;
                } else {
                    viewModel.referenceVideoRoom?.setAudioRemote(!isPauseSound);
                }
                initBackgroundControl()
            }
        } else {
            Timber.d("Go to background")
            // In the background the file index is saved and both audio paths are silenced;
            // ExoPlayer pauses through playWhenReady, so its position is kept.
            savedPosition = currentPosition;
            viewModel.referenceVideoRoom?.apply {
                setAudioRemote(false)
                Logger.d("isPauseSound: $isPauseSound")
            };
            exoPlayer?.playWhenReady = false;
        }
    }

    /**
     * Handles MQTT messages received for this camera.
     */
    override fun onMessageEvent(event: MsgMqttData) {
        // Ignores messages until a response service exists. Otherwise it refreshes the resolution
        // icon and hands the message on inside the fragment's coroutine scope; the try only covers
        // starting the coroutine.
        if (mMqttResponseService == null) {
            return
        }
        try {
            launch {
                // Refresh the camera state shown on screen
                updateUIViewResolution()
                launchMessageEvent(event)
            }
        } catch (e: Exception) {
            LogUtils.d(FRAGMENT_TAG, "Exception ${e.message}")
        }
    }

    /**
     * Dispatches every control registered with this listener by view id; unknown ids are only
     * logged.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.videoQualityTextView -> {
                changeQuality();
            }

            R.id.full_screen_button -> {
                // Enter full screen button
                openFullScreen();
            }

            R.id.record_button,
            R.id.recordLandscapeButton -> {
                Logger.d("onClick Record button - ${isDisableRecord} - ${isPlay}")
                // isDisableRecord is set by updateUI from the player state or frame rate; while
                // true, record clicks are ignored.
                if (isDisableRecord) {
                    return;
                }
                // Recording is a toggle: an active recording is stopped in the room and then in
                // the UI.
                if (isRecording) {
                    val videoRoom = viewModel.referenceVideoRoom
                    if (videoRoom != null) {
                        videoRoom.stopRecording()
                        stopRecording()
                    } else {
                        Timber.e("couldn't get video room for stop recording")
                    }
                } else {
                    // 0 means write storage is already granted. Otherwise the permission dialog
                    // opens and onRequestPermissionsResult resumes the start with
                    // REQUEST_CODE_PERMISSION_FOR_SAVE_VIDEO.
                    if (requestUserPermissions(
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            REQUEST_CODE_PERMISSION_FOR_SAVE_VIDEO
                        ) == 0
                    ) {
                        val videoRoom = viewModel.referenceVideoRoom
                        if (videoRoom != null) {
                            // A new file path is taken for each recording and kept in
                            // savedRecordFilePath for the media scan when it stops.
                            savedRecordFilePath = CommonUtils.getRecordFilePath()
                            isRecording = true
                            avSampleRate = 0
                            val ret = videoRoom.startRecordingVideo(
                                savedRecordFilePath
                            )
                            Timber.d("onClick: startRecordingVideo ret = $ret, savedPath = $savedRecordFilePath")
                            startRecording(savedRecordFilePath)
                        } else {
                            Timber.e("couldn't get video room for start recording")
                        }
                    }
                }
            }

            // Saves the current frame to the gallery. isPressCapture records that a capture was
            // requested, and the capture itself waits for storage permission.
            R.id.image_capture_button,
            R.id.imageCaptureLandscapeButton -> {
                Log.i(FRAGMENT_TAG, "onClick Capture button - ${isDisableRecord} - ${isPlay}")
                if (isDisableRecord) {
                    return;
                }
                isPressCapture = true;
                if (requestUserPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        REQUEST_CODE_PERMISSION_FOR_STORAGE
                    ) == 0
                ) {
                    try {
                        // URL mode copies the ExoPlayer surface; WebRTC mode copies the view
                        // model's remote renderer. The safe cast skips the capture when that
                        // renderer is not a SurfaceView.
                        val targetView =
                            if (viewModel.isPlayingUrl()) surfaceView else viewModel.remoteRenderRef as? SurfaceView
                        targetView?.let(::getPlotBitmap)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Toggles mute for whichever player is active.
            R.id.sound_button -> {
                Logger.d("onClick Sound button - ${isDisableRecord} - ${isPlay}")
                playOrPauseRemoteSound()
            }

            else -> Timber.d("click on ${view.id} was not handled yet")
        }
    }

    /**
     * Opens the resolution bottom sheet preselected with the device's current resolution, or 360
     * when unknown. A choice is sent to the camera together with the current bitrate.
     */
    private fun changeQuality() {
        val optionResolutionCameraBottomSheet =
            OptionResolutionCameraBottomSheet().also {
                mDialogOptionResolution = it
            }
        val resolutionSelected = mDevice?.configCamera?.bitrateConfig?.resolution ?: 360
        optionResolutionCameraBottomSheet.setResolutionSelected(resolutionSelected)
        optionResolutionCameraBottomSheet.setCallback(object :
            OptionResolutionCameraBottomSheet.OnCallback {
            override fun onChangeResolution(valueResolution: Int) {
                val valueBitrate = mDevice?.configCamera?.bitrateConfig?.bitrate
                sendConfigResolution(valueResolution, valueBitrate)
            }
        })

        optionResolutionCameraBottomSheet.setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.BottomSheetDialogTheme
        )
        // Nothing is shown when the fragment has no fragment manager.
        fragmentManager?.let { optionResolutionCameraBottomSheet.show(it, "") }
    }

    /**
     * Sends a SET_VIDEO_ENCODE command that changes the resolution and bitrate while keeping the
     * configured fps. It does nothing when the device token is null or empty.
     */
    private fun sendConfigResolution(valueResolution: Int?, valueBitrate: String?) {
        val deviceToken = mDevice?.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val fps = mDevice?.configCamera?.bitrateConfig?.fps
        val data = CameraConfigData(
            resolution = valueResolution,
            bitrate = valueBitrate,
            fps = fps
        )
        val command = CameraConfigCommand(CameraConfigConst.SET_VIDEO_ENCODE, data)
        val request = CameraConfigRequest(deviceToken, command)

        showProcessDialog()
        val call = ApiUtils.getCameraService().sendConfig(accessToken, request)
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_CONFIG_RESOLUTION_VIDEO,
            object : ApiResponseListener<BaseResponse<Any>?> {
                // Only a response flagged successful updates the local entity, saves it through
                // the device view model and refreshes the quality icon; otherwise the change is
                // silently dropped.
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    if (response != null && response.isSuccess) {
                        valueResolution?.let { mDevice?.configCamera?.bitrateConfig?.setResolution(it) }
                        mDevice?.configCamera?.bitrateConfig?.setBitrate(valueBitrate)
                        mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                        updateUIViewResolution()
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                // After a token refresh, the same request is sent again, but only when the refresh
                // was for this API name.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_CONFIG_RESOLUTION_VIDEO == strApiName) {
                        sendConfigResolution(valueResolution, valueBitrate)
                    }
                }
            })
    }

    /**
     * Maps the stored resolution to the quality icon: 360 → SVGA, 720 → HD, 1080 → FHD, and any
     * other value including null → HD (for example, 480 shows HD).
     */
    private fun updateUIViewResolution() {
        // Guards calls that arrive from MQTT coroutines after the view may be gone.
        if (!isValidFragment()) {
            return
        }
        requireView().findViewById<AppCompatImageView>(R.id.quality_button)?.apply quality@{
            val resolution = mDevice?.configCamera?.bitrateConfig?.resolution
            val drawableId = when (resolution) {
                360 -> R.drawable.ic_resolution_svga
                720 -> R.drawable.ic_resolution_hd
                1080 -> R.drawable.ic_resolution_fhd
                else -> R.drawable.ic_resolution_hd
            }
            setImageResource(drawableId)
        }
    }

    /**
     * Completes the record or capture action that requestUserPermissions deferred, selected by
     * request code; the first denied permission shows a toast and stops the loop.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Clears the flag set by requestUserPermissions, whatever the result.
        viewModel.setCheckingPermissionState(false)
        var allGranted = true
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                LogUtils.d(FRAGMENT_TAG, "requestPermissions onError")
                context?.let {
                    Toast.makeText(
                        it, getString(R.string.permission_not_granted),
                        Toast.LENGTH_LONG
                    ).show()
                }
                break
            }
        }
        if (allGranted) {
            LogUtils.d(FRAGMENT_TAG, "requestPermissions onGrantedAll")
            // Capture repeats the same surface choice as onClick.
            if (requestCode == REQUEST_CODE_PERMISSION_FOR_STORAGE) {
                try {
                    val targetView =
                        if (viewModel.isPlayingUrl()) surfaceView else viewModel.remoteRenderRef as? SurfaceView
                    targetView?.let(::getPlotBitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == REQUEST_CODE_PERMISSION_FOR_SAVE_VIDEO) {
                // Recording is started here only when the room exists; isRecording is set before
                // that check.
                try {
                    savedRecordFilePath = CommonUtils.getRecordFilePath()
                    isRecording = true
                    avSampleRate = 0
                    val videoRoom = viewModel.referenceVideoRoom
                    if (videoRoom != null) {
                        val ret = videoRoom.startRecordingVideo(
                            savedRecordFilePath
                        )
                        Timber.d("onClick: startRecordingVideo ret = $ret, savedPath = $savedRecordFilePath")
                        startRecording(savedRecordFilePath)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Handle some actions recording video before starting record
     * @param filePath: file video URL
     */
    private fun startRecording(filePath: String) {
        // Inserts a Matroska video entry for the file name under the Movies folder in MediaStore,
        // then shows the recording badge and starts a timer that counts the elapsed time on
        // screen.
        val fileVideo = File(filePath)
        resolver = context?.contentResolver;
        contentValues = ContentValues()
        contentValues?.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/HOMEHUB")
        contentValues?.put(MediaStore.Video.Media.TITLE, fileVideo.name)
        contentValues?.put(MediaStore.Video.Media.DISPLAY_NAME, fileVideo.name)
        contentValues?.put(MediaStore.Video.Media.MIME_TYPE, "video/x-matroska")
        resolver?.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            contentValues
        );

        // Resets the counter so each recording's label starts from 00:00.
        recordTimeCount = 0

        requireView().findViewById<RelativeLayout>(R.id.playbackCameraRecordTime)?.visibility =
            View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.record_button)
            ?.setImageResource(R.drawable.ic_video_recording)

        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton)
            ?.setImageResource(R.drawable.ic_video_recording)
        requireView().findViewById<TextView>(R.id.playbackTimeRecordLabel)?.text = "00:00"
        recordTimer = Timer()
        // The task runs every second on the Timer's own thread and posts the label update to the
        // UI thread. The post-increment makes the first tick show 00:00; 75 seconds shows 01:15.
        recordTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Show the elapsed recording time every second
                val seconds = recordTimeCount++
                activity?.runOnUiThread {
                    view?.findViewById<TextView>(R.id.playbackTimeRecordLabel)?.text =
                        String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
                }
            }
        }, 0, 1000)
    }

    /**
     * Resets the record icons and badge and cancels the timer. It must run on the main thread
     * because it uses requireView.
     */
    private fun stopRecording() {
        isRecording = false

        requireView().findViewById<AppCompatImageView>(R.id.record_button)
            ?.setImageResource(R.drawable.ic_video);
        requireView().findViewById<AppCompatImageView>(R.id.recordLandscapeButton)
            ?.setImageResource(R.drawable.ic_video_landscape)
        requireView().findViewById<RelativeLayout>(R.id.playbackCameraRecordTime)?.visibility =
            View.INVISIBLE

        recordTimer?.cancel()
        recordTimer = null
        // Scans the finished file so it appears in the gallery.
        refreshGalleryFile()

        CustomToast.makeText(
            activity,
            getString(R.string.save_video_success),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        ).show()
    }

    /**
     * Scans the path of the last recording; any failure is only printed.
     */
    private fun refreshGalleryFile() {
        try {
            MediaScannerConnection.scanFile(
                context, arrayOf(savedRecordFilePath), null
            ) { path, uri -> Timber.d("Scanned $path: $uri") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @param permissions: request unit grand with OS
     * @param requestCode: flag define what is module ask permission
     * @return -1: not permission, and 0: granted
     */
    private fun requestUserPermissions(permissions: Array<String>, requestCode: Int): Int {
        // Returns 0 only when every permission is already granted. Otherwise it requests just the
        // missing ones and returns -1, and the action continues in onRequestPermissionsResult; it
        // also returns -1 when the fragment is not added or has no activity.
        if (!isAdded) {
            return -1
        }
        val activity = activity
        val returnValue: Int
        if (activity != null) {
            val denyPermissions: MutableList<String> = ArrayList()
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    denyPermissions.add(permission)
                }
            }
            returnValue = if (denyPermissions.isEmpty()) {
                0
            } else {
                // Marks the view model as checking permissions; onRequestPermissionsResult clears
                // it.
                viewModel.setCheckingPermissionState(true)
                requestPermissions(
                    denyPermissions.toTypedArray(),
                    requestCode
                )
                -1
            }
            return returnValue
        }
        return -1
    }

    /**
     * Copies the surface's current pixels into a bitmap the size of the view and saves it to the
     * gallery on the main thread; errors, including a failed copy, are only logged. The copy
     * result is delivered on the main looper, and callers do not keep the returned Disposable.
     */
    fun getPlotBitmap(view: SurfaceView): Disposable {
        return Single.create<Bitmap> { emitter ->
            // Copy the current frame of the surface into a bitmap
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(view, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    emitter.onSuccess(bitmap)
                } else {
                    emitter.onError(IllegalStateException("PixelCopy failed: $result"))
                }
            }, Handler(Looper.getMainLooper()))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { bitmap ->
                context?.let { CommonUtils.saveImageToGallery(it, bitmap) }
            }, Consumer { error ->
                Timber.e("Capture bitmap error $error")
            })
    }

    /**
     * Mute can change only while isPlay is true. The new state is applied to ExoPlayer and, in
     * WebRTC mode, to room audio; the sound icon is refreshed afterwards.
     */
    private fun playOrPauseRemoteSound() {
        if (isPlay) {
            Timber.d("isPauseSound: $isPauseSound")
            isPauseSound = !isPauseSound
            exoPlayer?.volume = if (isPauseSound) 0f else 1f
            if (!viewModel.isPlayingUrl()) {
                viewModel.referenceVideoRoom?.setAudioRemote(!isPauseSound);
            }
            initBackgroundControl()
        }
    }

    /**
     * Refreshes the sound icon from isPauseSound. The paused overlay is shown only when nothing is
     * playing and the replay button is not visible, so the two never appear together.
     */
    private fun initBackgroundControl() {
        if (isPauseSound) {
            requireView().findViewById<AppCompatImageView>(R.id.sound_button)
                ?.setImageDrawable(resources.getDrawable(R.drawable.ic_speaker_mute))
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.sound_button)
                ?.setImageDrawable(resources.getDrawable(R.drawable.ic_speaker))
        }
        if (!isPlay && requireView().findViewById<ImageView>(R.id.replayButton).visibility != View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.playPauseStatus).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.playPauseStatus).visibility = View.INVISIBLE
        }
    }

    /**
     * Hide or show data stream
     */
    private fun updateStream(isReset: Boolean) {
        // Routes the output for the current mode. Reset or URL mode detaches the WebRTC sink and
        // mutes the room. Otherwise ExoPlayer is stopped, a fresh surface is attached and the sink
        // feeds the remote renderer. Local room audio is always off.
        val videoRoom = viewModel.referenceVideoRoom;
        val videoSinkRef = viewModel.videoSinkRef
        Log.i(FRAGMENT_TAG, "updateStream isReset: $isReset, isPlayingUrl: ${viewModel.isPlayingUrl()}, remoteProxyVideoSink: ${videoSinkRef}")
        if (isReset || viewModel.isPlayingUrl()) {
            videoSinkRef?.setTarget(null)
            videoRoom?.setAudioRemote(false)
            // Only a reset in WebRTC mode also stops ExoPlayer and unbinds its surface; in URL
            // mode ExoPlayer keeps playing. For example, isReset false with URL mode on leaves the
            // player untouched.
            if (!viewModel.isPlayingUrl()) {
                seekBarJob?.cancel()
                exoPlayer?.stop();
                exoPlayer?.setVideoSurfaceView(null)
            }
        } else {
            // Stopping ExoPlayer and releasing its surface before attachNewSurfaceView keeps it
            // from drawing into the container that is being replaced.
            seekBarJob?.cancel();
            exoPlayer?.stop();
            exoPlayer?.setVideoSurfaceView(null)
            // The surface is recreated each time WebRTC output is routed here, so the container
            // never holds a surface still bound to ExoPlayer.
            attachNewSurfaceView()
            videoSinkRef?.setTarget(viewModel.remoteRenderRef);
            videoRoom?.setAudioRemote(!isPauseSound);
        }
        videoRoom?.setAudioLocal(false);
    }

    /**
     * Keeps the screen on, hides the header and asks the host activity to switch to fullscreen;
     * only the dashboard and notification activities are handled.
     */
    fun openFullScreen() {
        setScreenOn(true)
        activity?.let {
            requireView().findViewById<View>(R.id.include4).visibility = View.GONE
            if (it is DashboardActivity) {
                it.onActionFullScreenForCamera()
            } else if (it is NotificationActivity) {
                it.onActionFullScreenForCamera()
            }
        }
    }

    /**
     * Adds or clears the keep-screen-on window flag; it does nothing when the fragment has no
     * activity.
     */
    private fun setScreenOn(isKeepOn: Boolean) {
        Log.d(FRAGMENT_TAG, "setScreenOn: $isKeepOn")
        if (isKeepOn) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * True while the device is in landscape; set in onConfigurationChanged and read by the back
     * key handler.
     */
    var isFullscreen = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape is treated as fullscreen, and the window's fullscreen flag follows the
        // orientation.
        isFullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isFullscreen) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            mIsFullScreen = false
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        mIsFullScreen = true
        updateUICamera(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        // Clean all video track to clear background and started again
        if (!viewModel.isPlayingUrl()) {
            // In WebRTC mode while paused, the sink is pointed at the renderer so the new layout
            // can draw a frame, then detached again after 500 ms so paused playback does not
            // continue on screen.
            val videoSinkRef = viewModel.videoSinkRef;
            val remoteRenderer = viewModel.remoteRenderRef
            if (!isPlay && videoSinkRef != null) {
                videoSinkRef.setTarget(remoteRenderer);
            }
            if (!isPlay) {
                launch {
                    // Detach the renderer again once the new layout has drawn a frame
                    delay(500)
                    videoSinkRef?.setTarget(null)
                }
            }
        }
    }

    /**
     * @param isShowFull: true to show the landscape full screen layout
     */
    private fun updateUICamera(isShowFull: Boolean) {
        // Switches between the landscape layout, with the header hidden and extra landscape
        // controls shown, and the portrait layout, with the header and the room location rule
        // restored.
        setScreenOn(true)
        // ThreadUtils.checkIsOnMainThread throws when this is called off the main thread.
        view?.let { view ->
            ThreadUtils.checkIsOnMainThread()
            requireView().findViewById<AppCompatImageView>(R.id.full_screen_button)?.setImageDrawable(
                if (isShowFull) icCollapse else icExplain
            )

            if (isShowFull) {
                view.findViewById<View>(R.id.include4).visibility = View.GONE
                requireView().findViewById<View>(R.id.playbackLandscapeExtraView)?.visibility =
                    View.VISIBLE;
            } else {
                view.findViewById<View>(R.id.include4).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.playbackLandscapeExtraView)?.visibility =
                    View.GONE;
                val nameLocation = mDevice?.area?.name
                val areaToken = mDevice?.area?.areaTypeToken
                if (!nameLocation.isNullOrEmpty() && !areaToken.isNullOrEmpty() && areaToken == "room") {
                    requireView().findViewById<LinearLayout>(R.id.ln_location)
                        ?.setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(R.id.device_location)?.text =
                        nameLocation
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ln_location)
                        ?.setVisibility(View.GONE)
                }
            }
            view.requestLayout();
        }
    }

    /**
     * Always reports light mode for this screen.
     */
    override fun getDarkMode(): Boolean {
        return false;
    }

    override fun onFrame(bitmap: Bitmap?) {
        AppUtils.showAlertMsg(context, getString(R.string.notification), "DEVTAG");
    }

    /**
     * Holds the last resolution sheet that changeQuality opened.
     */
    private var mDialogOptionResolution: OptionResolutionCameraBottomSheet? = null

    /**
     * Activity-scoped, so it is shared with the other camera screens of the same activity; this is
     * why onDestroyView resets its LiveData. The first access requires an attached activity.
     */
    internal val viewModel: CameraHistoryPlaybackViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CameraHistoryPlaybackViewModel::class.java)
    }
    /**
     * Supplies bandwidth reports and saves device entity changes.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
    }

    /**
     * Check if enable or disable record buttons
     */
    private var isDisableRecord = true

    /**
     * @property mVideosRecyclerView recycler view used for contain all playback file in a time slot
     * of a day which user want to see (be in 24 hour)
     */
    private var mVideosRecyclerView: BaseRecyclerView? = null
    /**
     * Created on first use; its position field holds the highlighted row, which the playing-index
     * observer and initPlaybackPlayer move.
     */
    internal val mAdapter: PlaybackItemAdapter by lazy {
        // Selecting a file starts its playback
        PlaybackItemAdapter { item -> handleSelectedItem(item) }
    }

    /**
     * Set in onCreateView and cleared after the view is destroyed.
     */
    private var mRootView: View? = null
    private var mListPlayBackItem: List<PlaybackFileModel> = ArrayList()
    /**
     * Written by the back key and configuration handlers.
     */
    private var mIsFullScreen = false

    /**
     * @property mTimeSlotIndex the value to effect the list of VideoPlayback
     * in each time slot index
     */
    internal var mTimeSlotIndex = -1

    /**
     * @property mDevice current camera device
     */
    internal var mDevice: DeviceEntity? = null

    /**
     * Collapse and expand icons for the fullscreen button, loaded once by initDrawable.
     */
    private var icCollapse: Drawable? = null
    private var icExplain: Drawable? = null

    /**
     * True from a successful start-playback result or a playing index until completion, failure or
     * leaving. It gates the sound toggle, bandwidth processing and the foreground resume.
     */
    internal var isPlay = false
    /**
     * Receives currentPosition when the app goes to the background.
     */
    internal var savedPosition = 0
    /**
     * Set when the slot completes during processing and cleared by the next playing index. While
     * set, resuming the fragment returns to live, and the notification back path removes both
     * screens.
     */
    private var isAlreadyFinishPlaybackData = false

    /**
     * Shared buffer and formatter reused by each getStringForTime call in updateTimeDurationText,
     * which runs on the main thread.
     */
    val formatBuilder = StringBuilder()
    val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Argument keys, log tag and the API name used to match token-refresh retries.
     */
    companion object {
        const val FRAGMENT_TAG = "FragmentPlaybackCamera";
        private const val ARGUMENT_IS_PAUSE_STREAM = "IS_PAUSE_STREAM_KEY"
        private const val ARGUMENT_INDEX_TIME_SLOT = "ARGUMENT_INDEX_TIME_SLOT"
        private const val TAG = "FragmentPlaybackCamera"
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        private const val API_NAME_CONFIG_RESOLUTION_VIDEO = "API_NAME_CONFIG_RESOLUTION_VIDEO"

        // Each key is stored only when its value is non-null, but a Bundle is always attached, so
        // onCreateView reads index 0 when no index was given.
        fun newInstance(index: Int? = null, deviceEntity: DeviceEntity? = null): FragmentPlaybackCamera {
            return FragmentPlaybackCamera().apply {
                val bundle = Bundle()
                index?.let {
                    bundle.putInt(ARGUMENT_INDEX_TIME_SLOT, it)
                }
                deviceEntity?.let {
                    bundle.putSerializable(ARGUMENT_DEVICE, it)
                }
                arguments = bundle
            }
        }
    }

    /**
     * Request codes that tell onRequestPermissionsResult whether a capture or a recording was
     * waiting on permission.
     */
    private val REQUEST_CODE_PERMISSION_FOR_STORAGE = 101
    private val REQUEST_CODE_PERMISSION_FOR_SAVE_VIDEO = 102

    /**
     * Resolver and values from the latest startRecording insert.
     */
    private var resolver: ContentResolver? = null
    private var contentValues: ContentValues? = null

    /**
     * Frame rate below which the stream is treated as a bad network
     */
    private val BAD_NETWORK_FPS_THRESHOLD = 4
    /**
     * Path of the current or last recording; empty until the first recording starts.
     */
    private var savedRecordFilePath = ""
    /**
     * Reset to 0 whenever a recording starts.
     */
    private var avSampleRate = 0

    /**
     * Set when the user presses a capture button
     */
    private var isPressCapture = false

    /**
     * Check is start recording process to handle video data
     */
    internal var isRecording = false

    /**
     * Seconds elapsed since the recording started
     */
    internal var recordTimeCount = 0
    /**
     * A new timer is created for each recording, and stopRecording cancels it and sets it to null.
     */
    internal var recordTimer: Timer? = null

    /**
     * Mute state shared by ExoPlayer volume and room audio; it carries over across clips, new URL
     * lists and returning to the foreground.
     */
    internal var isPauseSound = false
    internal val mLock = Any()
}
