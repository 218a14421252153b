/*
 * Shows a scrolling settings panel for one camera device and turns user edits to mount position,
 * recording resolution, bitrate, image upload and SD card reformat into calls on an
 * OnConfigureDeviceCameraListener. The constructor inflates the child layout. onFinishInflate then
 * wires the three radio groups and the reformat text. updateUI later binds a DeviceEntity, selects
 * the matching controls and installs the upload switch listener. Each handler forwards a change
 * only when isConnected reports a network; otherwise it puts the control back to the value stored
 * in mDevice and shows a disconnected alert. The shared isUpdateUIAndNoCallback flag stops those
 * programmatic selections from being reported as user changes.
 */
package com.galrelia.smarthome.service.device.camera

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.isConnected
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

/**
 * Built only from XML through the two-argument constructor. setCallback and updateUI must run
 * before the user touches any control, because the handlers read the lateinit fields mListener and
 * mDevice.
 */
class ConfigureDeviceCameraView : ScrollView {
    // While true, radio group changes made by updateUI are not reported to the listener
    private var isUpdateUIAndNoCallback = false

    /**
     * Holds the last device passed to updateUI; the offline handlers read its configCamera to
     * restore the previous selection.
     */
    private lateinit var mDevice: DeviceEntity
    /**
     * Receives every user change that is forwarded; each setCallback call replaces it.
     */
    private lateinit var mListener: OnConfigureDeviceCameraListener

    /**
     * Position arrives as a PositionConfig name, bitrate as a Bitrate.bitrate string and
     * resolution as a CameraConfigConst resolution Int, never as a view id. None of these methods
     * is called when isConnected returns false.
     */
    interface OnConfigureDeviceCameraListener {
        fun onChangePosition(valuePosition: String)
        fun onChangeSpeedTransferData(valueBitRate: String)
        fun onChangeResolution(valueResolution: Int)
        fun onChangeUploadImage(isUploadImage: Boolean)
        fun onReformatSDCard()
    }

    /**
     * Inflates the children here so that they already exist when onFinishInflate looks them up.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Runs after this view's XML inflation, so these listeners are attached once; updateUI
        // only selects buttons in these groups.
        findViewById<RadioGroup>(R.id.configure_device_layout_rg_position_device)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Skips selections made by updateUI, or by the offline revert below, while the
                // flag is set.
                if (mListener != null && !isUpdateUIAndNoCallback) {
                    // Any id other than the ceiling button maps to WALL_MOUNT, for example the
                    // wall button, or -1 after clearCheck.
                    val valuePosition = when (checkedId) {
                        R.id.configure_device_layout_rb_celling -> CameraConfigConst.PositionConfig.CEILING_MOUNT.name
                        else -> CameraConfigConst.PositionConfig.WALL_MOUNT.name
                    }

                    if (isConnected(context)) {
                        mListener.onChangePosition(valuePosition)
                    } else {
                        findViewById<RadioGroup>(R.id.configure_device_layout_rg_position_device)?.let {
                            // A null stored position becomes an empty string and so selects the
                            // wall button.
                            val valueDevice = mDevice.configCamera?.positionConfig?.position ?: ""
                            // Set around check so the revert does not re-enter this handler, see
                            // offline again and show a second alert. For example, with stored
                            // position WALL_MOUNT, tapping ceiling while offline returns the group
                            // to wall and shows one alert.
                            isUpdateUIAndNoCallback = true
                            it.check(
                                if (valueDevice == CameraConfigConst.PositionConfig.CEILING_MOUNT.name) {
                                    R.id.configure_device_layout_rb_celling
                                } else {
                                    R.id.configure_device_layout_rb_wall
                                }
                            )
                            isUpdateUIAndNoCallback = false
                        }

                        showAlertDismissNetwork()
                    }
                }
            }

        })

        findViewById<RadioGroup>(R.id.configure_device_layout_rg_quality_record)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (mListener != null && !isUpdateUIAndNoCallback) {
                    // Unknown ids fall back to 1080.
                    val valueResolution = when (checkedId) {
                        R.id.configure_device_layout_rb_quality_360 -> CameraConfigConst.RESOLUTION_360
                        R.id.configure_device_layout_rb_quality_720 -> CameraConfigConst.RESOLUTION_720
                        R.id.configure_device_layout_rb_quality_1080 -> CameraConfigConst.RESOLUTION_1080
                        else -> CameraConfigConst.RESOLUTION_1080
                    }

                    if (isConnected(context)) {
                        mListener.onChangeResolution(valueResolution)
                    } else {
                        findViewById<RadioGroup>(R.id.configure_device_layout_rg_quality_record)?.let {
                            // A stored resolution that is null, or is neither 360 nor 720,
                            // restores the 1080 button, the same result updateUI gives.
                            val resolution = mDevice.configCamera?.bitrateConfig?.resolution
                            isUpdateUIAndNoCallback = true
                            it.check(
                                when (resolution) {
                                    CameraConfigConst.RESOLUTION_360 -> R.id.configure_device_layout_rb_quality_360
                                    CameraConfigConst.RESOLUTION_720 -> R.id.configure_device_layout_rb_quality_720
                                    else -> R.id.configure_device_layout_rb_quality_1080
                                }
                            )
                            isUpdateUIAndNoCallback = false
                        }

                        showAlertDismissNetwork()
                    }
                }
            }

        })

        findViewById<RadioGroup>(R.id.configure_device_layout_rg_speed_transfer_data)
            ?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    if (mListener != null && !isUpdateUIAndNoCallback) {
                        // Unmatched ids fall back to the 1.5 Mbps value.
                        val valueBitRate = when (checkedId) {
                            R.id.configure_device_layout_rb_256kb -> CameraConfigConst.Bitrate.b_256Kbps.bitrate
                            R.id.configure_device_layout_rb_512kb -> CameraConfigConst.Bitrate.b_512Kbps.bitrate
                            R.id.configure_device_layout_rb_1Mb -> CameraConfigConst.Bitrate.b_1Mbps.bitrate
                            R.id.configure_device_layout_rb_1_5Mb -> CameraConfigConst.Bitrate.b_1M5Kbps.bitrate
                            else -> CameraConfigConst.Bitrate.b_1M5Kbps.bitrate
                        }

                        if (isConnected(context)) {
                            mListener.onChangeSpeedTransferData(valueBitRate)
                        } else {
                            findViewById<RadioGroup>(R.id.configure_device_layout_rg_speed_transfer_data)?.let {
                                // Restores the stored bitrate with the same mapping updateUI uses,
                                // so a null or unknown value selects the 1.5 Mb button.
                                val bitrate = mDevice.configCamera?.bitrateConfig?.bitrate
                                isUpdateUIAndNoCallback = true
                                it.check(
                                    when (bitrate) {
                                        CameraConfigConst.Bitrate.b_256Kbps.bitrate -> R.id.configure_device_layout_rb_256kb
                                        CameraConfigConst.Bitrate.b_512Kbps.bitrate -> R.id.configure_device_layout_rb_512kb
                                        CameraConfigConst.Bitrate.b_1Mbps.bitrate -> R.id.configure_device_layout_rb_1Mb
                                        CameraConfigConst.Bitrate.b_1M5Kbps.bitrate -> R.id.configure_device_layout_rb_1_5Mb
                                        else -> R.id.configure_device_layout_rb_1_5Mb
                                    }
                                )
                                isUpdateUIAndNoCallback = false
                            }

                            showAlertDismissNetwork()
                        }
                    }
                }

            })

        // Reformat has no selection to roll back, so when offline it only shows the alert.
        findViewById<TextView>(R.id.configure_device_layout_tv_reformat_sd_card)?.setSafeOnClickListener{
            if (mListener != null) {
                if (isConnected(context)) {
                    mListener.onReformatSDCard()
                } else {
                    showAlertDismissNetwork()
                }
            }
        }
    }

    /**
     * Must be called before user input; each call replaces the previous listener.
     */
    fun setCallback(callback: OnConfigureDeviceCameraListener) {
        mListener = callback
    }

    /**
     * Binds device and syncs all four controls to its configCamera. When isUpdateUIAndNoCallback
     * is true, the radio selections made here are not reported. When it is false, each check that
     * changes a group's selection runs that group's handler and, if online, reports the stored
     * value to the listener as though the user picked it.
     */
    fun updateUI(isUpdateUIAndNoCallback: Boolean, device: DeviceEntity) {
        this.isUpdateUIAndNoCallback = isUpdateUIAndNoCallback
        mDevice = device

        // A null upload config or flag reads as unchecked. This assignment runs before the new
        // listener below is attached, so only a listener left from an earlier updateUI call sees
        // it, and that listener checks the flag.
        findViewById<SwitchButton>(R.id.configure_device_layout_sb_upload_image)?.isChecked = mDevice.configCamera?.uploadConfig?.image_upload
            ?: false

        // This switch skips changes made while isUpdateUIAndNoCallback is set; offline it resets
        // itself to the stored upload flag, with null read as false.
        findViewById<SwitchButton>(R.id.configure_device_layout_sb_upload_image)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if (!this@ConfigureDeviceCameraView.isUpdateUIAndNoCallback) mListener?.let {
                    if (isConnected(context)) {
                        mListener.onChangeUploadImage(isChecked)
                    } else {
                        this@ConfigureDeviceCameraView.isUpdateUIAndNoCallback = true
                        findViewById<SwitchButton>(R.id.configure_device_layout_sb_upload_image)?.isChecked = mDevice.configCamera?.uploadConfig?.image_upload
                            ?: false
                        this@ConfigureDeviceCameraView.isUpdateUIAndNoCallback = false

                        showAlertDismissNetwork()
                    }
                }
            }
        })

        // Only CEILING_MOUNT selects the ceiling button; any other value, including null, selects
        // wall.
        findViewById<RadioGroup>(R.id.configure_device_layout_rg_position_device)?.let {
            val valueDevice = device.configCamera?.positionConfig?.position ?: ""
            it.check(
                if (valueDevice == CameraConfigConst.PositionConfig.CEILING_MOUNT.name) {
                    R.id.configure_device_layout_rb_celling
                } else {
                    R.id.configure_device_layout_rb_wall
                }
            )
        }

        findViewById<RadioGroup>(R.id.configure_device_layout_rg_quality_record)?.let {
            // A null or unrecognised resolution selects 1080.
            when(device.configCamera?.bitrateConfig?.resolution) {
                CameraConfigConst.RESOLUTION_360 -> {
                    it.check(R.id.configure_device_layout_rb_quality_360)
                }

                CameraConfigConst.RESOLUTION_720 -> {
                    it.check(R.id.configure_device_layout_rb_quality_720)
                }

                CameraConfigConst.RESOLUTION_1080 -> {
                    it.check(R.id.configure_device_layout_rb_quality_1080)
                }

                else -> {
                    it.check(R.id.configure_device_layout_rb_quality_1080)
                }
            }
        }

        // A null or unrecognised bitrate selects the 1.5 Mb button.
        findViewById<RadioGroup>(R.id.configure_device_layout_rg_speed_transfer_data)?.let {
            it.check(when (device.configCamera?.bitrateConfig?.bitrate) {
                CameraConfigConst.Bitrate.b_256Kbps.bitrate -> R.id.configure_device_layout_rb_256kb
                CameraConfigConst.Bitrate.b_512Kbps.bitrate -> R.id.configure_device_layout_rb_512kb
                CameraConfigConst.Bitrate.b_1Mbps.bitrate -> R.id.configure_device_layout_rb_1Mb
                CameraConfigConst.Bitrate.b_1M5Kbps.bitrate -> R.id.configure_device_layout_rb_1_5Mb
                else -> R.id.configure_device_layout_rb_1_5Mb
            })
        }

        // Cleared so that later user changes reach the listener again.
        this.isUpdateUIAndNoCallback = false
    }

    /**
     * Hides the vertical scroll bar and pads all four sides by dimen_20. It then inflates the
     * camera layout with attachToRoot true, so its views become children of this ScrollView.
     */
    private fun initView() {
        context?.let {
            setVerticalScrollBarEnabled(false)
            resources.getDimensionPixelSize(R.dimen.dimen_20).let {
                setPadding(it, it, it, it)
            }

            LayoutInflater.from(it).inflate(R.layout.layout_camera_configure_device, this, true)
        }
    }

    /**
     * Shared by every offline branch; shows the notification title with the internet_disconnected
     * message.
     */
    private fun showAlertDismissNetwork() {
        AppUtils.showAlertMsg(
            context,
            context.getString(R.string.notification),
            context.getString(R.string.internet_disconnected)
        )
    }
}
