/*
 * Plays a camera's RTSP stream into a TextureView. In viewer mode it also offers buttons to stop
 * an alert and to call contacts. Playback begins once the TextureView's surface exists:
 * onSurfaceTextureAvailable wraps the surface and letterboxes the view. It then asks
 * checkOpenHabAvailable which URL to use, and startPlayer/launchPlayer build a MediaPlayer on that
 * surface. mMediaPlayer and mSurface are shared between the player methods and the surface
 * callbacks, which release them. The stop-alert command goes to the local OpenHAB server when one
 * is configured and reachable, and otherwise, or when that call fails, through CoordinatorService.
 */
package com.galrelia.smarthome.ui.device.camera

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.CoordinatorService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.automation.ContactWarningFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraStreamFragment : DeviceBaseFragment(), View.OnClickListener,
    TextureView.SurfaceTextureListener {
    /**
     * Scoped to this fragment through ViewModelProvider(this), so it lives as long as the
     * fragment, not the view.
     */
    private val mDeviceViewModel by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    /**
     * Set from the DEVICE_DATA argument in onStart; checkOpenhab reads its local_link when it
     * picks the stream URL.
     */
    private var mDeviceEntity: DeviceEntity? = null

    // for view stream
    private var mNotifyModel: NotificationModel? = null
    /**
     * First coordinator-type device in the home, found by the observer in onViewCreated; it stays
     * null until that observer finds one, and until then doDisableAlert does nothing.
     */
    private var mCoordinatorDevice: DeviceEntity? = null

    /**
     * Created in launchPlayer and released by onSurfaceTextureDestroyed or onDestroy, whichever
     * runs first; both set it to null so the second call finds nothing to release.
     */
    private var mMediaPlayer: MediaPlayer? = null
    private var mSurface: Surface? = null
    /**
     * Picked by checkOpenhab; an empty value makes startPlayer show an alert instead of playing.
     */
    private var rtspUrl: String = ""

    override fun getDevice(): DeviceEntity? {
        return mDeviceEntity
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_camera_stream, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val btnFinish = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnFinish?.setOnClickListener(this)

        // if view Stream, arguments have notifyModel
        if (arguments != null && requireArguments().containsKey(NOTIFY_MODEL)) {
            // The cast assumes the stored value is a NotificationModel; anything else throws
            // ClassCastException.
            mNotifyModel = requireArguments().getSerializable(NOTIFY_MODEL) as NotificationModel
        }
        val isViewer = arguments?.getBoolean(IS_VIEWED) ?: false

        // Members who are neither owner nor admin always get the viewer layout, even without
        // IS_VIEWED; owners and admins get it only when IS_VIEWED is true.
        if (!isOwnerOrAdmin() || isViewer) {
            setupViewStream()
            // get coordinator device
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            mDeviceViewModel.getDeviceHome(homeToken)
                ?.observe(viewLifecycleOwner, object : Observer<List<DeviceEntity?>?> {
                    override fun onChanged(entityList: List<DeviceEntity?>?) {
                        if (entityList == null) return
                        // Keeps devices whose type token matches either coordinator type, so a
                        // list with none of them leaves mCoordinatorDevice unchanged.
                        val coordinatorList: MutableList<DeviceEntity?> =
                            entityList
                                .filter { entity ->
                                    entity != null && (entity.deviceTypeToken == ThingType.Coordinator.type || entity.deviceTypeToken == ThingType.CoordinatorEmber.type)
                                }
                                .toMutableList()
                        if (coordinatorList.size > 0) {
                            mCoordinatorDevice = coordinatorList[0]
                        }
                    }
                })
        } else setupEditDevice()
        val rtspVideo = requireView().findViewById<TextureView>(R.id.rtspVideo)
        // Playback depends on this listener; without it onSurfaceTextureAvailable never fires and
        // the player never starts.
        rtspVideo?.setSurfaceTextureListener(this)
    }

    override fun onStart() {
        super.onStart()
        if (arguments != null) {
            // Runs on every onStart, so the device and title are read from the arguments again
            // each time the fragment becomes visible.
            mDeviceEntity = requireArguments().getSerializable(DEVICE_DATA) as DeviceEntity
            // set title bar
            val title = requireView().findViewById<TextView>(R.id.title_bar)
            title?.text = mDeviceEntity?.deviceName
        }
    }

    private fun checkOpenhab() {
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                // A missing gateway configuration or local_link gives "", and startPlayer then
                // shows the url_not_exist alert.
                rtspUrl = mDeviceEntity?.configurationGatewayClass?.local_link ?: ""
                startPlayer()
            }

            override fun onConnectFailed() {
                // If OpenHAB can't be reached, a fixed URL written in the code is played instead.
                rtspUrl = "rtsp://wowzaec2demo.streamlock.net/vod/mp4:BigBuckBunny_115k.mov"
                startPlayer()
            }
        })
    }

    private fun startPlayer() {
        if (TextUtils.isEmpty(rtspUrl)) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.url_not_exist),
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        // Confirming the alert leaves the screen, because nothing can be played
                        // without a URL.
                        backFragment(1)
                    }
                })
        } else {
            launchPlayer(rtspUrl)
        }
    }

    private fun launchPlayer(rtspUrl: String?) {
        // Returns quietly for null or empty input; startPlayer already handles the empty case with
        // an alert.
        if (rtspUrl.isNullOrEmpty()) {
            return
        }
        val rtspVideo = requireView().findViewById<TextureView>(R.id.rtspVideo)
        // When the surface isn't ready nothing happens; onSurfaceTextureAvailable calls
        // checkOpenhab again once it is.
        if (rtspVideo!!.isAvailable) {
            try {
                // Releases any earlier player first, so a second launch doesn't leave two players
                // decoding into the same surface.
                mMediaPlayer?.release()
                mMediaPlayer = MediaPlayer()
                mMediaPlayer!!.setDataSource(rtspUrl)
                mMediaPlayer!!.setSurface(mSurface)
                mMediaPlayer!!.setLooping(true)

                mMediaPlayer!!.setOnBufferingUpdateListener(object: MediaPlayer.OnBufferingUpdateListener {
                    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
                        // Shown on buffering updates until playback starts, and hidden once prepared.
                        val progress_bar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
                        progress_bar?.visibility = if (mp?.isPlaying == true) View.GONE else View.VISIBLE
                    }
                })
                // Asynchronous preparation keeps the network fetch of the RTSP stream off the main
                // thread.
                mMediaPlayer!!.prepareAsync()
                // onPrepared hides the spinner and starts playback; until then the buffering
                // listener keeps the spinner shown.
                mMediaPlayer!!.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer?) {
                        val progress_bar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
                        progress_bar?.visibility = View.GONE
                        mp?.start()
                    }
                })
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, e.message + "")
            } catch (e: SecurityException) {
                Log.d(TAG, e.message + "")
            } catch (e: IllegalStateException) {
                Log.d(TAG, e.message + "")
            } catch (e: IOException) {
                Log.d(TAG, e.message + "")
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }

            R.id.txt_disable_alert -> {
                doDisableAlert()
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop() could throw IllegalStateException on a player that was never prepared; it is not
        // caught here.
        mMediaPlayer?.stop()
        mMediaPlayer?.release()
        mMediaPlayer = null
    }

    private fun setupViewStream() {
        requireView().findViewById<TextView?>(R.id.txt_disable_alert)?.visibility = View.VISIBLE
        // Gives the disable-alert text the push-down animation and makes this fragment its click
        // handler, which sends it to doDisableAlert.
        DeviceUtils.setPushDownAnim(requireView().findViewById<TextView>(R.id.txt_disable_alert), this)

        requireView().findViewById<LinearLayout?>(R.id.layout_contact_button)?.visibility = View.VISIBLE

        requireView().findViewById<ImageView?>(R.id.btnContact)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var listPhone: ArrayList<String> = ArrayList<String>()
                val phones = mNotifyModel?.phones
                if (!TextUtils.isEmpty(phones)) {
                    // The split does not trim, so "111, 222" yields "111" and " 222"; an empty or
                    // null phones value gives an empty list.
                    listPhone = phones!!.split(",").toCollection(ArrayList<String>())
                }
                transitToContactWarning(listPhone)
            }
        })
    }

    private fun transitToContactWarning(listPhone: ArrayList<String>) {
        FragmentUtils.addFragment(
            requireFragmentManager(),
            ContactWarningFragment.newInstance(listPhone), com.mukesh.R.id.content, true
        )
    }

    private fun setupEditDevice(){
        setupActionDevice()
    }

    private fun doDisableAlert() {
        if (mCoordinatorDevice == null) return
        // Uses the first music channel of the coordinator; with none it sends the command to an
        // empty channel name.
        val channel = mCoordinatorDevice?.itemChannelLinkClass?.music?.getOrNull(0) ?: ""
        doSendCmd(channel, COMMAND_STOP_ALERT, mCoordinatorDevice!!)
    }

    private fun doSendCmd(channel: String, command: String, coordinator: DeviceEntity) {
        // The local route needs a non-empty saved "openhab_ip" and isOpenHabAvailable to be true;
        // otherwise the command goes straight to callCmdInSW.
        if (!TextUtils.isEmpty(
                PreferencesUtiles.getSpString(
                    context,
                    "openhab_ip",
                    ""
                )
            )
            && isOpenHabAvailable)
        {
            val call = ApiUtils.getThingService(DeviceUtils.getServerOpenHabIp(requireContext())).sendCmd(channel, command)
            ApiCallListener.callApi(
                activity,
                call,
                "SendCmd",
                object : ApiResponseListener<Void?> {
                    override fun success(strApiName: String, response: Void?) {
                    }

                    override fun error(strApiName: String, error: String) {
                        // Both an error response and a failed request fall back to sending through
                        // CoordinatorService, so the command gets a second route.
                        callCmdInSW(channel, command, coordinator)
                    }

                    override fun failure(strApiName: String, message: String) {
                        callCmdInSW(channel, command, coordinator)
                    }
                })
        } else {
            callCmdInSW(channel, command, coordinator)
        }
    }

    private fun callCmdInSW(channel: String, command: String, coordinator: DeviceEntity): Job {
        // Launched on this fragment's own coroutine scope, while the send itself runs on
        // Dispatchers.Default, off the main thread.
        return launch {
            withContext(Dispatchers.Default) {
                val coordinatorService = CoordinatorService()
                coordinatorService.doSendCmdViaApi(
                    activity,
                    channel,
                    command, coordinator,
                    null, null
                )
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Wraps the texture in a Surface that launchPlayer passes to setSurface; it is released in
        // onSurfaceTextureDestroyed.
        mSurface = Surface(surface)
        adjustAspectRatio(width, height)
        checkOpenhab()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mMediaPlayer?.release()
        mMediaPlayer = null
        mSurface?.release()
        mSurface = null
        // Returning true tells the TextureView that the SurfaceTexture may be released now that
        // player and surface are gone.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Fits a 16:9 frame inside the view and centers it. The width and height arguments are only
     * logged. For example, a 1080x1920 view gives 1080x607, offset 0,656, and a vertical scale of
     * about 0.316. A 1920x800 view gives 1422x800, offset 249,0.
     */
    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = (requireView().findViewById<View>(R.id.rtspVideo) as TextureView).width
        val viewHeight = (requireView().findViewById<View>(R.id.rtspVideo) as TextureView).height
        val aspectRatio = 9.0 / 16
        val newWidth: Int
        val newHeight: Int
        // If the view is taller than a 16:9 frame at full width, the width is kept; otherwise the
        // height is kept.
        if (viewHeight > (viewWidth * aspectRatio).toInt()) {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            newHeight = (viewWidth * aspectRatio).toInt()
        } else {
            // limited by short height; restrict width
            newWidth = (viewHeight / aspectRatio).toInt()
            newHeight = viewHeight
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        Log.v(
            TAG, "video=" + videoWidth + "x" + videoHeight +
                    " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newWidth + "x" + newHeight +
                    " off=" + xoff + "," + yoff
        )
        val txform = Matrix()
        (requireView().findViewById<View>(R.id.rtspVideo) as TextureView).getTransform(txform)
        // setScale replaces whatever getTransform loaded, so the scale is measured from the
        // identity and does not build up over repeated calls.
        txform.setScale(
            newWidth / viewWidth.toFloat(),
            newHeight / viewHeight.toFloat()
        )
        // The translation is applied after the scale, so the offsets are in view pixels and center
        // the smaller frame.
        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        (requireView().findViewById<View>(R.id.rtspVideo) as TextureView).setTransform(txform)
    }

    companion object {
        private const val TAG: String = "CameraStreamFragment"
        const val DEVICE_DATA: String = "device"
        private const val ENABLE_SUBTITLES: Boolean = true
        private const val USE_TEXTURE_VIEW: Boolean = false

        // for view Stream
        const val NOTIFY_MODEL: String = "notify_model"
        const val IS_VIEWED: String = "viewed"
        private const val COMMAND_STOP_ALERT: String = "stop.wav"

        /**
         * Generates Java overloads so Java callers can leave out model; IS_VIEWED is always set,
         * NOTIFY_MODEL only when model isn't null.
         */
        @JvmOverloads
        fun newInstance(
            deviceEntity: DeviceEntity,
            isViewer: Boolean,
            model: NotificationModel? = null
        ): CameraStreamFragment {
            val fragment = CameraStreamFragment()
            val args = Bundle()
            args.putSerializable(DEVICE_DATA, deviceEntity)
            args.putBoolean(IS_VIEWED, isViewer)
            if (model != null) {
                args.putSerializable(NOTIFY_MODEL, model)
            }
            fragment.setArguments(args)
            return fragment
        }
    }
}
