/*
 * Shows a camera's SD card and cloud storage usage and lets the user switch cloud storage on or
 * off. The companion factory packs the storage type and device into the arguments, and onCreate
 * reads them back. onViewCreated wires the back button and observes the view model's config and
 * loading state. It then sets the access and device tokens and only after that starts the load.
 * Each config emission redraws the whole screen through updateConfigUI, and a toggle goes through
 * saveStorageConfig, which redraws from the last cached config if the save fails.
 */
package com.galrelia.smarthome.ui.device.camera.storage.detail

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.storage.StorageLocation
import com.galrelia.smarthome.ui.device.camera.storage.StorageType
import com.galrelia.smarthome.ui.device.camera.storage.data.CameraConfigData
import com.galrelia.smarthome.ui.device.camera.storage.data.CameraStorageConfig
import com.galrelia.smarthome.ui.widget.ActionBarView
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.appContext
import com.galrelia.smarthome.utils.megabytesToReadable
import com.galrelia.smarthome.utils.setVisibleOrGone

class CameraStorageDetailFragment : BaseCameraFragment<CameraStorageDetailViewModel>() {

    private var storageLocation: StorageLocation = StorageLocation.SD_CARD
    private lateinit var storageType: StorageType
    private lateinit var device: DeviceEntity
    override fun getLayoutId(): Int {
        return R.layout.fragment_camera_storage_detail
    }

    companion object {
        @JvmStatic
        fun newInstance(deviceEntity: DeviceEntity): CameraStorageDetailFragment {
            // The single-argument factory always opens the history variant.
            return newInstance(StorageType.VIDEO_HISTORY, deviceEntity)
        }

        @JvmStatic
        fun newInstance(type: StorageType, deviceEntity: DeviceEntity): CameraStorageDetailFragment {
            return CameraStorageDetailFragment().apply {
                arguments = Bundle().apply {
                    // 0 = streaming, 1 = history
                    putInt(ARG_STORAGE_TYPE, if (type == StorageType.VIDEO_STREAMING) 0 else 1)
                    // The device travels as a Serializable and is cast back to DeviceEntity in
                    // onCreate.
                    putSerializable(ARG_DEVICE, deviceEntity)
                }
            }
        }

        const val TAG = "CameraStorageDetailFragment"
        const val ARG_STORAGE_TYPE = "storage_type"
        const val ARG_DEVICE = "key_device"
        const val FRAGMENT_TAG = "CameraStorageDetailFragment"
        const val CLOUD_STORAGE_ENABLE = true

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // A missing key gives getInt's default 0, so streaming. Null arguments give a null
        // subject, which falls to else, so history.
        storageType = when (args?.getInt(ARG_STORAGE_TYPE, 0)) {
            0 -> { StorageType.VIDEO_STREAMING }
            else -> { StorageType.VIDEO_HISTORY }
        }

        // Requires the fragment to be built through newInstance: with no arguments the null cannot
        // be cast to the non-null DeviceEntity and this throws.
        device = args?.getSerializable(ARG_DEVICE) as DeviceEntity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = getString(R.string.camera_storage_setting)
        val actionBar = requireView().findViewById<ActionBarView>(R.id.titleBar)
        actionBar?.setTitle(title)

        // action bar:
        val actionBarBackIcon: ImageView? = requireView().findViewById(com.galrelia.smarthome.R.id.action_bar_back)
        actionBarBackIcon?.let {
            it.setOnClickListener {
                activity?.onBackPressed()
            }
        }
        viewModel().apply {
            // Every new config value redraws all fields and rebinds the toggle handler with that
            // config captured.
            cameraStorageConfig.observe(this@CameraStorageDetailFragment.viewLifecycleOwner, {
                updateConfigUI(it)
            })
            // The view model's loading flag drives a blocking progress dialog for both load and
            // save.
            configLoading.observe(this@CameraStorageDetailFragment.viewLifecycleOwner, { isLoading ->
                run {
                    if (isLoading) {
                        showProcessDialog(false, false)
                    } else {
                        dismissProcessDialog()
                    }
                }
            })
        }

        // Tokens are set here, before loadStorageConfig below, so the request the view model makes
        // can use them.
        AppTokenManager.getInstance().getAccessToken(appContext).let { accessToken ->
            viewModel().setToken(accessToken, device.deviceToken)
            Log.i(TAG, "onViewCreated: tokens (access, device) set")
        }
        loadStorageConfig()
    }

    /**
     * Fills both the SD card and cloud sections from one config. All amounts are in megabytes and
     * are formatted with megabytesToReadable. The cloud controls are gated on the SD card being
     * enabled.
     */
    private fun updateConfigUI(cameraStorageConfig: CameraStorageConfig) {
        val sdcardConfig: CameraConfigData = cameraStorageConfig.sdcardConfig
        requireView()
            .findViewById<TextView>(R.id.cam_sd_card_usage_data_title)
            .text = getString(
                R.string.usage_data,
                sdcardConfig.usedData.megabytesToReadable()
            )
        // Remaining space is total minus used. For example, total 32768 and used 8192 show 24576
        // megabytes remaining of 32768.
        requireView()
            .findViewById<TextView>(R.id.cam_sd_card_usage_data_summary)
            .text = getString(
                R.string.remain_data,
                (sdcardConfig.totalData - sdcardConfig.usedData).megabytesToReadable(),
                sdcardConfig.totalData.megabytesToReadable())

        // ProgressBar takes Int values, so the megabyte amounts are converted. Max 32768 with
        // progress 8192 fills a quarter of the bar.
        requireView()
            .findViewById<ProgressBar>(R.id.cam_sd_card_usage_data_progress)
            .max = (sdcardConfig.totalData).toInt()
        requireView()
            .findViewById<ProgressBar>(R.id.cam_sd_card_usage_data_progress)
            .progress = sdcardConfig.usedData.toInt()

        // availability
        requireView()
            .findViewById<LinearLayout>(R.id.sdcard_available_container)
            .visibility = if (sdcardConfig.isDisable) View.INVISIBLE else View.VISIBLE
        // The container is made INVISIBLE rather than GONE, so it keeps its space while the
        // unavailable label shows in its place.
        requireView()
            .findViewById<TextView>(R.id.sdcard_unavailable)
            .setVisibleOrGone(sdcardConfig.isDisable)
        // cloud storage:
        val cloudConfig: CameraConfigData = cameraStorageConfig.cloudConfig
        requireView()
            .findViewById<TextView>(R.id.cam_cloud_usage_data_title)
            .text = getString(
                R.string.usage_data,
                cloudConfig.usedData.megabytesToReadable())
        requireView().findViewById<TextView>(R.id.cam_cloud_usage_data_summary).text = getString(
            R.string.remain_data,
            (cloudConfig.totalData - cloudConfig.usedData).megabytesToReadable(),
            cloudConfig.totalData.megabytesToReadable())

        // The cloud bar uses the same megabyte scale as the SD card bar.
        requireView().findViewById<ProgressBar>(R.id.cam_cloud_usage_data_progress).max = cloudConfig.totalData.toInt()
        requireView().findViewById<ProgressBar>(R.id.cam_cloud_usage_data_progress).progress = cloudConfig.usedData.toInt()

        // Visibility:
        requireView().findViewById<LinearLayout>(R.id.enable_cloud_storage).alpha = if (sdcardConfig.isEnable) 1.0f else 0.3f
        // The cloud toggle row is dimmed to 0.3 and disabled unless the SD card config is enabled,
        // so it accepts taps only then.
        requireView().findViewById<LinearLayout>(R.id.enable_cloud_storage).isEnabled = sdcardConfig.isEnable

        // Cloud counts as on only when both cloud and SD card are enabled. The dimming, the switch
        // and the status text all use this combined test.
        requireView().findViewById<LinearLayout>(R.id.cloud_storage_info).alpha = if (cloudConfig.isEnable && sdcardConfig.isEnable) 1.0f else 0.3f
        requireView().findViewById<SwitchCompat>(R.id.enable_cloud_storage_switch).isChecked = cloudConfig.isEnable && sdcardConfig.isEnable
        // Skips the switch animation so a state set from code appears at once.
        requireView().findViewById<SwitchCompat>(R.id.enable_cloud_storage_switch).jumpDrawablesToCurrentState()
        requireView().findViewById<TextView>(R.id.cam_cloud_status_text).text = getString(if (cloudConfig.isEnable && sdcardConfig.isEnable) R.string.on else R.string.off)

        // Event handlers:
        requireView().findViewById<LinearLayout>(R.id.enable_cloud_storage)
            .setOnClickListener {
                // The target state is read before toggle(), so isOn is the new value. A switch
                // that was unchecked gives isOn true, and cloud 1 is sent.
                val isOn: Boolean = !requireView().findViewById<SwitchCompat>(R.id.enable_cloud_storage_switch).isChecked
                // Toggling first gives immediate feedback. On failure the UI is redrawn from the
                // cached config, which puts the switch back.
                requireView().findViewById<SwitchCompat>(R.id.enable_cloud_storage_switch).toggle()
                 // The SD card status is sent back unchanged from the captured config; only the
                 // cloud value changes.
                 saveStorageConfig(
                     sdcard = cameraStorageConfig.sdcardConfig.status,
                     cloud = if (isOn) 1 else 0)
            }
        // Content appears only once a config has been drawn.
        requireView().findViewById<LinearLayout>(R.id.content_container)
                     .setVisibleOrGone(true)
    }

    /**
     * On failure, shows the returned message or a fixed fallback text. Confirming leaves the
     * screen, since there is nothing to show.
     */
    private fun loadStorageConfig() {
        viewModel().loadCameraStorageConfig(loadFailed = {
            AppUtils.showAlertMsg(requireContext(),
                getString(R.string.notification),
                it ?: "Loading storage config failed", object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        activity?.onBackPressed()
                    }
                })
        })

    }

    /**
     * Sends the SD card and cloud values as 0/1 style integers. The !! relies on a config having
     * already been loaded, which holds because the toggle handler is bound only inside
     * updateConfigUI.
     */
    private fun saveStorageConfig(sdcard: Int, cloud: Int) {
        viewModel().saveCameraStorageLocation(sdcard = sdcard,
                                              cloud = cloud,
                                              loadFailed = {
            val cameraConfig = viewModel().cameraStorageConfig.value!!
            updateConfigUI(cameraConfig)
            AppUtils.showAlertMsg(
                    requireContext(),
                    getString(R.string.notification),
                    getString(R.string.camera_config_storage_fail),
                    object : SingletonAlertDialog.AlertConfirmListener {
                        // Confirming only acknowledges the alert; the screen stays open with the
                        // restored state.
                        override fun onConfirm() {
                        }
                    })
        })

    }
}
