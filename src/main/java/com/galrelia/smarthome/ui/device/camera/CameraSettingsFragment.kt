/*
 * Shows and edits one camera's settings: image quality, video codec, mounting position, the night
 * vision and recording switches, and links to four sub-screens. The device comes in through the
 * fragment arguments. After that, the activity-scoped DeviceViewModel's observed entity replaces
 * it, and initDefaultCameraConfigValue redraws every control from its configCamera. A tap first
 * updates the m-fields and the selection icons, then sendConfig builds a request from that state
 * through buildCameraConfigRequest and posts it on an IO coroutine. On success the sent value is
 * written back into mDevice and pushed to the view model; a rejected response, an error or a
 * failure redraws from mDevice, which undoes the choice shown on screen.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigConst.ConfigEnable
import com.galrelia.smarthome.service.device.camera.CameraConfigConst.ImageQuality
import com.galrelia.smarthome.service.device.camera.CameraConfigConst.PositionConfig
import com.galrelia.smarthome.service.device.camera.CameraConfigConst.VideoCodec
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * buildCameraConfigRequest reads the m-fields and switch states, not a value passed to it, so
 * every tap handler must update that state before it calls sendConfig.
 */
class CameraSettingsFragment : DeviceBaseFragment() {
    companion object {
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        /**
         * The device may be null; it is stored under ARGUMENT_DEVICE and read back in
         * onCreateView. With a null device there is no token, so sendConfig does nothing.
         */
        fun newInstance(device: DeviceEntity? = null) = CameraSettingsFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARGUMENT_DEVICE, device)
            }
        }

        /**
         * Tag passed to ApiCallListener.callApi and compared in refreshTokenCompleted to decide
         * whether the call should be retried.
         */
        const val API_NAME_SET_CONFIG = "API_NAME_SET_CONFIG"
    }

    /**
     * One Animation instance, loaded in onCreateView, is shared by all three drop-down lists.
     */
    private var mDropDownAnim: Animation? = null
    /**
     * The codec, position and quality fields hold the value last loaded or picked, as an
     * uppercased name. They stay null until initDefaultCameraConfigValue first runs.
     */
    private var mVideoCodec : String? = null
    private var mPositionConfig : String? = null
    private var mImageQuality : String? = null
    /**
     * Replaced by each non-null view model emission, and mutated in place after a successful send.
     */
    internal var mDevice: DeviceEntity? = null
    /**
     * Scoped to the activity, so fragments hosted by the same activity get the same
     * DeviceViewModel instance.
     */
    val mDeviceViewModel by lazy {
        ViewModelProvider(requireActivity())[DeviceViewModel::class.java]
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Returns whichever entity the observer last stored, so the result can change while the screen
     * is open.
     */
    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_camera_settings, container, false)
        // Consumes every touch on the root so touches do not reach views behind this layout.
        rootView.setOnTouchListener { _, _ -> true }
        // A missing argument gives null here rather than an exception, because the cast is to a
        // nullable type.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        mDropDownAnim = AnimationUtils.loadAnimation(context, R.anim.down_from_top)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.device_settings))
        // Every emission redraws the controls, including a null one; a null emission keeps the
        // previous mDevice.
        mDeviceViewModel
            ?.getDeviceObserve(mDevice?.deviceToken)
            ?.observe(viewLifecycleOwner) { deviceEntity ->
                deviceEntity?.let {
                    mDevice = it
                }
                initDefaultCameraConfigValue()
            }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            // Passes 1 to the base class's backFragment.
            backFragment(1)
        }
        requireView().findViewById<ConstraintLayout?>(R.id.configMotion)?.setOnClickListener {
            transitToConfigMotion()
        }
        requireView().findViewById<ConstraintLayout?>(R.id.configCrossLine)?.setOnClickListener {
            transitToConfigCrossLine()
        }
        requireView().findViewById<ConstraintLayout?>(R.id.configVideoEncode)?.setOnClickListener {
            transitToConfigVideoEncode()
        }
        requireView().findViewById<ConstraintLayout?>(R.id.upgradeSchedule)?.setOnClickListener {
            transitToConfigUpgradeSchedule()
        }
        // Installs the tap handlers once per view. Later redraws only change selection and checked
        // state, not listeners.
        setupChooseImageQuality()
        setupChooseVideoCodec()
        setupPositionConfig()
        setupSwitchNightVision()
        setupSwitchRecording()
    }

    /**
     * For each setting, an empty or missing value falls back to a default: HIGH, WALL_MOUNT, H264,
     * and both switches off. Example: image_quality "high" makes mImageQuality "HIGH" and selects
     * the high icon.
     */
    internal fun initDefaultCameraConfigValue()
    {
        val imageQuality = mDevice
            ?.configCamera
            ?.imageQualityConfig
            ?.image_quality
            ?: ""
        // Any other non-empty value selects the low icon, while mImageQuality keeps that value
        // uppercased as it came.
        if (!TextUtils.isEmpty(imageQuality)) {
            mImageQuality = imageQuality.uppercase(Locale.getDefault())
            if (ImageQuality.HIGH.name.equals(imageQuality, true)) {
                requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setSelected(false);
            }
            else {
                requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setSelected(false);
            }
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setSelected(true);
            requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setSelected(false);
            mImageQuality = ImageQuality.HIGH.name
        }
        val positionConfig = mDevice
            ?.configCamera
            ?.positionConfig
            ?.position
            ?: ""
        // Same pattern: only a case-insensitive CEILING_MOUNT match selects ceiling. Any other
        // value selects wall, but mPositionConfig keeps the raw value uppercased.
        if (!TextUtils.isEmpty(positionConfig)) {
            mPositionConfig = positionConfig.uppercase(Locale.getDefault())
            if (PositionConfig.CEILING_MOUNT.name.equals(positionConfig, true)) {
                requireView().findViewById<ImageView?>(R.id.positionConfigCeilingChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.positionConfigWallChoose)?.setSelected(false);
            }
            else {
                requireView().findViewById<ImageView?>(R.id.positionConfigWallChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.positionConfigCeilingChoose)?.setSelected(false);
            }
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.positionConfigWallChoose)?.setSelected(true);
            requireView().findViewById<ImageView?>(R.id.positionConfigCeilingChoose)?.setSelected(false);
            mPositionConfig = PositionConfig.WALL_MOUNT.name
        }
        val videoCodec = mDevice
            ?.configCamera
            ?.videoCodecConfig
            ?.video_codec
            ?: ""
        // Unlike the two settings above, the codec is stored as a canonical name: "h264" in any
        // case gives H264, and every other non-empty value gives H265.
        if (!TextUtils.isEmpty(videoCodec)) {
            if (VideoCodec.H264.name.equals(videoCodec, true)) {
                requireView().findViewById<ImageView?>(R.id.videoCodec264Choose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.videoCodec265Choose)?.setSelected(false);
                mVideoCodec = VideoCodec.H264.name
            }
            else {
                requireView().findViewById<ImageView?>(R.id.videoCodec265Choose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.videoCodec264Choose)?.setSelected(false);
                mVideoCodec = VideoCodec.H265.name
            }
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.videoCodec264Choose)?.setSelected(true);
            requireView().findViewById<ImageView?>(R.id.videoCodec265Choose)?.setSelected(false);
            mVideoCodec = VideoCodec.H264.name
        }
        // Only a case-insensitive "ENABLED" turns the switch on. Empty, "DISABLED" or any other
        // string leaves it off.
        val enNightVision = mDevice
            ?.configCamera
            ?.nightVisionEnConfig
            ?.en_night_vision
            ?: ""
        var enabledNightVision = false
        if (!TextUtils.isEmpty(enNightVision)) {
            enabledNightVision = ConfigEnable.ENABLED.name.equals(enNightVision, true)
        }
        // Assigning isChecked does not go through the click listeners set below, so a redraw sends
        // no command.
        requireView().findViewById<SwitchButton?>(R.id.switchNightVision)?.isChecked = enabledNightVision
        val enRecording = mDevice
            ?.configCamera
            ?.recordingEnConfig
            ?.en_recording
            ?: ""
        var enabledRecording = false
        if (!TextUtils.isEmpty(enRecording)) {
            enabledRecording = ConfigEnable.ENABLED.name.equals(enRecording, true)
        }
        requireView().findViewById<SwitchButton?>(R.id.switchRecording)?.isChecked = enabledRecording
    }


    /**
     * The handler passes no value; buildCameraConfigRequest reads the switch's isChecked when it
     * builds the request.
     */
    private fun setupSwitchNightVision()
    {
        requireView().findViewById<SwitchButton?>(R.id.switchNightVision)?.setOnClickListener {
            // 16: night vision command
            sendConfig(CameraConfigConst.SET_NIGHT_VISION_EN)
        }
    }

    private fun setupSwitchRecording()
    {
        requireView().findViewById<SwitchButton?>(R.id.switchRecording)?.setOnClickListener {
            // 17: recording command
            sendConfig(CameraConfigConst.SET_RECORDING_EN)
        }
    }

    /**
     * The row toggles the list open or closed. Each choice icon acts only if it is not already
     * selected, so tapping the current value sends nothing.
     */
    private fun setupChooseImageQuality()
    {
        requireView().findViewById<ConstraintLayout?>(R.id.imageQuality)?.setOnClickListener {
            // isShown is false while the list is GONE, so the tap opens a closed list and closes
            // an open one.
            val isShowList = !requireView().findViewById<ConstraintLayout>(R.id.listImageQuality).isShown
            showImageQualityList(isShowList)
        }
        // Field and icons are set before sending, so the screen shows the new value at once; a
        // failed send redraws it back from mDevice.
        requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setOnClickListener {
            if (!it.isSelected) {
                mImageQuality = ImageQuality.LOW.name
                requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setSelected(false);
                // 14: image quality command
                sendConfig(CameraConfigConst.SET_IMAGE_QUALITY)
            }
        }
        requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setOnClickListener {
            if (!it.isSelected) {
                mImageQuality = ImageQuality.HIGH.name
                requireView().findViewById<ImageView?>(R.id.qualityHighChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.qualityLowChoose)?.setSelected(false);
                sendConfig(CameraConfigConst.SET_IMAGE_QUALITY)
            }
        }
    }

    private fun setupChooseVideoCodec()
    {
       // Here the toggle is on the arrow icon, whereas for image quality it is on the whole row.
       requireView().findViewById<ImageView?>(R.id.imageVideoCodecNav)?.setOnClickListener {
            val isShowList = !requireView().findViewById<ConstraintLayout>(R.id.listVideoCodec).isShown
            showVideoCodecList(isShowList)
        }
        // Same select-then-send pattern as image quality, on the codec pair.
        requireView().findViewById<ImageView>(R.id.videoCodec264Choose).setOnClickListener {
            if (!it.isSelected) {
                mVideoCodec = VideoCodec.H264.name
                requireView().findViewById<ImageView?>(R.id.videoCodec264Choose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.videoCodec265Choose)?.setSelected(false);
                // 13: video codec command
                sendConfig(CameraConfigConst.SET_VIDEO_CODEC)
            }
        }
        requireView().findViewById<ImageView>(R.id.videoCodec265Choose).setOnClickListener {
            if (!it.isSelected) {
                mVideoCodec = VideoCodec.H265.name
                requireView().findViewById<ImageView?>(R.id.videoCodec265Choose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.videoCodec264Choose)?.setSelected(false);
                sendConfig(CameraConfigConst.SET_VIDEO_CODEC)
            }
        }
    }

    /**
     * Open means the arrow is rotated to -90 and the list is VISIBLE with the drop-down animation;
     * closed means 90 and GONE. Opening one list closes the other two.
     */
    private fun showImageQualityList(isShow: Boolean)
    {
        if (isShow) {
            requireView().findViewById<ImageView?>(R.id.imageQualityNav)?.setRotation(-90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listImageQuality)?.animation = mDropDownAnim
            requireView().findViewById<ConstraintLayout?>(R.id.listImageQuality)?.visibility = View.VISIBLE
            // These nested calls pass false, which never opens anything further, so the mutual
            // closing ends after one level.
            showVideoCodecList(false)
            showPositionConfigList(false)
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.imageQualityNav)?.setRotation(90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listImageQuality)?.visibility = View.GONE
        }
    }

    private fun showVideoCodecList(isShow: Boolean)
    {
        if (isShow) {
            requireView().findViewById<ImageView?>(R.id.imageVideoCodecNav)?.setRotation(-90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listVideoCodec)?.animation = mDropDownAnim
            requireView().findViewById<ConstraintLayout?>(R.id.listVideoCodec)?.visibility = View.VISIBLE
            showImageQualityList(false)
            showPositionConfigList(false)
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.imageVideoCodecNav)?.setRotation(90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listVideoCodec)?.visibility = View.GONE
        }
    }

    /**
     * Position uses the same arrow toggle and select-then-send pattern as the codec.
     */
    private fun setupPositionConfig()
    {
        requireView().findViewById<ImageView?>(R.id.positionConfigNav)?.setOnClickListener {
            val isShowList = !requireView().findViewById<ConstraintLayout>(R.id.listPositionConfig).isShown
            showPositionConfigList(isShowList)
        }
        requireView().findViewById<ImageView>(R.id.positionConfigWallChoose).setOnClickListener {
            if (!it.isSelected) {
                mPositionConfig = PositionConfig.WALL_MOUNT.name
                requireView().findViewById<ImageView?>(R.id.positionConfigWallChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.positionConfigCeilingChoose)?.setSelected(false);
                // 22: mounting position command
                sendConfig(CameraConfigConst.SET_POSITION_CONFIG)
            }
        }
        requireView().findViewById<ImageView>(R.id.positionConfigCeilingChoose).setOnClickListener {
            if (!it.isSelected) {
                mPositionConfig = PositionConfig.CEILING_MOUNT.name
                requireView().findViewById<ImageView?>(R.id.positionConfigCeilingChoose)?.setSelected(true);
                requireView().findViewById<ImageView?>(R.id.positionConfigWallChoose)?.setSelected(false);
                sendConfig(CameraConfigConst.SET_POSITION_CONFIG)
            }
        }
    }

    /**
     * The position counterpart of showImageQualityList, closing the quality and codec lists when
     * it opens.
     */
    private fun showPositionConfigList(isShow: Boolean)
    {
        if (isShow) {
            requireView().findViewById<ImageView?>(R.id.positionConfigNav)?.setRotation(-90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listPositionConfig)?.animation = mDropDownAnim
            requireView().findViewById<ConstraintLayout?>(R.id.listPositionConfig)?.visibility = View.VISIBLE
            showImageQualityList(false)
            showVideoCodecList(false)
        }
        else
        {
            requireView().findViewById<ImageView?>(R.id.positionConfigNav)?.setRotation(90f)
            requireView().findViewById<ConstraintLayout?>(R.id.listPositionConfig)?.visibility = View.GONE
        }
    }

    /**
     * Each sub-screen gets the mDevice held at tap time, added through FragmentUtils with the
     * parent fragment manager.
     */
    private fun transitToConfigMotion()
    {
        FragmentUtils.addFragment(parentFragmentManager,
            CameraConfigMotionFragment.newInstance(mDevice),
            com.mukesh.R.id.content,
            true)
    }

    private fun transitToConfigUpgradeSchedule()
    {
        FragmentUtils.addFragment(parentFragmentManager,
            CameraUpdateScheduleFragment.newInstance(mDevice),
            com.mukesh.R.id.content,
            true)
    }

    private fun transitToConfigCrossLine()
    {
        FragmentUtils.addFragment(parentFragmentManager,
            CameraConfigCrossLineFragment.newInstance(mDevice),
            com.mukesh.R.id.content,
            true)
    }

    private fun transitToConfigVideoEncode()
    {
        FragmentUtils.addFragment(parentFragmentManager,
            CameraConfigVideoEncodeFragment.newInstance(mDevice),
            com.mukesh.R.id.content,
            true)
    }

    /**
     * Maps an event id to a request that carries the device token (possibly null) and a command
     * with exactly one data field set. Example: after choosing 265, mVideoCodec is "H265", giving
     * command SET_VIDEO_CODEC with data video_codec "H265".
     */
    internal fun buildCameraConfigRequest(eventId: Int) : CameraConfigRequest?
    {
        val strDeviceToken = mDevice?.deviceToken
        when(eventId)
        {
            // image quality
            CameraConfigConst.SET_IMAGE_QUALITY -> {
                return CameraConfigRequest(
                    strDeviceToken,
                    CameraConfigCommand(
                        CameraConfigConst.SET_IMAGE_QUALITY,
                        CameraConfigData(image_quality = mImageQuality)
                    )
                )
            }
            // video codec
            CameraConfigConst.SET_VIDEO_CODEC -> {
                return CameraConfigRequest(
                    strDeviceToken,
                    CameraConfigCommand(
                        CameraConfigConst.SET_VIDEO_CODEC,
                        CameraConfigData(video_codec = mVideoCodec)
                    )
                )
            }
            // mounting position
            CameraConfigConst.SET_POSITION_CONFIG -> {
                return CameraConfigRequest(
                    strDeviceToken,
                    CameraConfigCommand(
                        CameraConfigConst.SET_POSITION_CONFIG,
                        CameraConfigData(position = mPositionConfig)
                    )
                )
            }
            // night vision
            CameraConfigConst.SET_NIGHT_VISION_EN -> {
                // The switch has to be in the view when this runs, since findViewById here is not
                // null-checked.
                val enNightVision = if (requireView().findViewById<SwitchButton>(R.id.switchNightVision).isChecked) {
                    ConfigEnable.ENABLED.name
                }
                else {
                    ConfigEnable.DISABLED.name
                }
                return CameraConfigRequest(
                    strDeviceToken,
                    CameraConfigCommand(
                        CameraConfigConst.SET_NIGHT_VISION_EN,
                        CameraConfigData(en_night_vision = enNightVision)
                    )
                )
            }
            // recording
            CameraConfigConst.SET_RECORDING_EN -> {
                val enRecording = if (requireView().findViewById<SwitchButton>(R.id.switchRecording).isChecked) {
                    ConfigEnable.ENABLED.name
                }
                else {
                    ConfigEnable.DISABLED.name
                }
                return CameraConfigRequest(
                    strDeviceToken,
                    CameraConfigCommand(
                        CameraConfigConst.SET_RECORDING_EN,
                        CameraConfigData(en_recording = enRecording)
                    )
                )
            }
            else ->  return null
        }
    }

    /**
     * Does nothing, not even the progress dialog, unless the fragment has an activity and mDevice
     * has a non-empty token. The caller must already have set the field or switch that the request
     * reads.
     */
    internal fun sendConfig(eventId: Int)
    {
        val strDeviceToken = mDevice?.deviceToken
        if ((activity != null) && !TextUtils.isEmpty(strDeviceToken)) {
            // The dialog is shown here and dismissed in the success, error and failure callbacks.
            showProcessDialog()
            launch {
                withContext(Dispatchers.IO) {
                    // The access token is fetched on each call, so a retry after a token refresh
                    // picks up the new token.
                    val strToken = AppTokenManager.getInstance().getAccessToken(context)
                    // A null request leaves the withContext block without making any API call.
                    val request = buildCameraConfigRequest(eventId) ?: return@withContext
                    val call = ApiUtils.getCameraService().sendConfig(strToken, request)
                    ApiCallListener.callApi(
                        activity,
                        call,
                        API_NAME_SET_CONFIG,
                        object : ApiResponseListener<BaseResponse<Any>> {
                            // A refreshed token re-enters sendConfig with the same event id. That
                            // rebuilds the request from the current fields and fetches the token
                            // again.
                            override fun refreshTokenCompleted(strApi: String?) {
                                if (API_NAME_SET_CONFIG == strApi) {
                                    sendConfig(eventId)
                                }
                            }

                            override fun success(
                                strApi: String?,
                                response: BaseResponse<Any>?
                            ) {
                                // Every UI action in these callbacks goes through runOnUiThread,
                                // and is skipped if the fragment has lost its activity by then.
                                activity?.runOnUiThread {
                                    dismissProcessDialog()
                                }
                                if ((response != null) && response.isSuccess()) {
                                    activity?.runOnUiThread {
                                        Toast.makeText(
                                            context,
                                            getString(R.string.camera_update_config_sucessful),
                                            Toast.LENGTH_LONG
                                        )?.show()
                                    }
                                    // Writes back the value taken from the request that was sent,
                                    // not the current field. If any nested config level is null,
                                    // nothing is written for that setting.
                                    when(eventId)
                                    {
                                        CameraConfigConst.SET_IMAGE_QUALITY -> {
                                            mDevice?.configCamera?.imageQualityConfig?.image_quality = request?.command?.data?.image_quality
                                        }
                                        CameraConfigConst.SET_VIDEO_CODEC -> {
                                            mDevice?.configCamera?.videoCodecConfig?.video_codec = request?.command?.data?.video_codec
                                        }
                                        CameraConfigConst.SET_POSITION_CONFIG -> {
                                            mDevice?.configCamera?.positionConfig?.position = request?.command?.data?.position
                                        }
                                        CameraConfigConst.SET_NIGHT_VISION_EN -> {
                                            mDevice?.configCamera?.nightVisionEnConfig?.en_night_vision = request?.command?.data?.en_night_vision
                                        }
                                        CameraConfigConst.SET_RECORDING_EN -> {
                                            mDevice?.configCamera?.recordingEnConfig?.en_recording = request?.command?.data?.en_recording
                                        }
                                    }
                                    // Pushes the updated entity into the shared view model so
                                    // other observers of this device see the new config.
                                    mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                                }
                                else {
                                    // A response that is null or not successful redraws from
                                    // mDevice. That reverts the selection the tap had already
                                    // shown.
                                    activity?.runOnUiThread {
                                        initDefaultCameraConfigValue()
                                    }
                                }
                            }

                            override fun error(
                                strApi: String?,
                                strErrorMessage: String
                            ) {
                                // Transport or API errors show the message and also revert the
                                // controls to mDevice's stored config.
                                activity?.runOnUiThread {
                                    dismissProcessDialog()
                                    showError(strErrorMessage)
                                    initDefaultCameraConfigValue()
                                }
                            }

                            override fun failure(
                                strApi: String?,
                                strFailureMessage: String
                            ) {
                                // Failures are handled exactly like errors: dismiss the dialog,
                                // show the message, redraw from mDevice.
                                activity?.runOnUiThread {
                                    dismissProcessDialog()
                                    showError(strFailureMessage)
                                    initDefaultCameraConfigValue()
                                }
                            }

                        }
                    )
                }
            }
        }
    }
}
