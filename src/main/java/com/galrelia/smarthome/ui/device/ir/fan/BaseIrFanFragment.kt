package com.galrelia.smarthome.ui.device.ir.fan

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.PreferencesUtiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * BaseIrFanFragment
 *
 * Base fragment for IR Fan device control.
 * Contains common functionality for all types of IR Fan devices:
 * - Toolbar setup and navigation
 * - Device initialization
 * - API calls
 */
abstract class BaseIrFanFragment : DeviceBaseFragment(), View.OnClickListener {

    companion object {
        /** Number of columns */
        const val NUM_OF_COLUMN = 5
    }

    /** Current fan device being controlled */
    protected var mDeviceFan: DeviceEntity? = null

    /** Master IR device */
    protected var mDeviceIrMaster: DeviceEntity? = null

    /**
     * The fan is reported as this screen's device, not the IR master.
     */
    override fun getDevice(): DeviceEntity? = mDeviceFan

    override fun getDarkMode(): Boolean = isNightMode

    // ========================================================================================
    // Lifecycle
    // ========================================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)

        view.findViewById<ImageView>(R.id.img_back).setOnClickListener(this)

        // The device comes from the "device_data" argument. Without it, mDeviceFan stays null and
        // getDevice() returns null.
        mDeviceFan = arguments?.getSerializable("device_data") as DeviceEntity?

        setupAction(view)
        // initLayout runs before initData, so initData can rely on views and listeners that
        // initLayout has set up. Both run after mDeviceFan is read from the arguments.
        initLayout(view)
        initData()
    }

    // ========================================================================================
    // Toolbar Setup
    // ========================================================================================

    /**
     * Initializes device information in the toolbar.
     *
     * @param view Root view
     * @param device Device to display
     */
    private fun initDevice(view: View, device: DeviceEntity?) {
        // A null device or device name shows an empty title instead of failing.
        setTitle(view, device?.deviceName ?: "")
    }

    // ========================================================================================
    // Abstract Methods (Must be implemented by subclasses)
    // ========================================================================================

    /**
     * Provides the layout resource ID for this fragment.
     *
     * @return Layout resource ID
     */
    abstract fun getLayout(): Int

    /**
     * Initializes UI components and listeners.
     *
     * @param view Root view
     */
    abstract fun initLayout(view: View)

    /**
     * Generates the command for the given view.
     *
     * @param view View that triggered the command
     * @param command Command string to process
     */
    abstract fun generateCommand(view: View?, command: String?)

    /**
     * Initializes data for the fragment.
     */
    abstract fun initData()

    // ========================================================================================
    // Event Handlers
    // ========================================================================================

    /**
     * Handles click events for UI components.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_back -> {
                backFragment(1)
            }

            R.id.img_action -> {
                handleEditAction()
            }
        }
    }

    private fun setupAction(view: View) {
        setupActionDevice()
    }

    // ========================================================================================
    // Command Sending
    // ========================================================================================

    /**
     * Sends a command through the openHAB API when it is configured and available,
     * otherwise (or when that call fails) through the switch path.
     *
     * @param channelName Channel name
     * @param command IR command code
     */
    protected fun doSendCmd(channelName: String, command: String?) {
        // The openHAB route needs both a stored IP and a true result from openHabAvailable().
        // Anything else goes straight to the switch path.
        if (!TextUtils.isEmpty(
                PreferencesUtiles.getSpString(
                    context,
                    "openhab_ip",
                    ""
                )
            ) && openHabAvailable() == true
        ) {
            val call = ApiUtils.getThingService(getServerOpenHabIp())
                .sendCmd(channelName, command)
            ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void> {
                override fun success(strApiName: String, message: Void?) {
                    // Only the openHAB route reaches this hook. Commands sent through doSendCmdSw
                    // never call handleSendCmdSuccess.
                    handleSendCmdSuccess(command)
                }

                // An openHAB error or failure sends the same command once more through the switch
                // path. Each call therefore ends with at most one fallback attempt.
                override fun error(strApiName: String, message: String) {
                    doCallCmdSw(channelName, command)
                }

                override fun failure(strApiName: String, message: String) {
                    doCallCmdSw(channelName, command)
                }

            }, "")
        } else {
            doCallCmdSw(channelName, command)
        }
    }

    /**
     * Runs the switch command on the IO dispatcher in a coroutine.
     *
     * @param channelName Channel name
     * @param command IR command code
     */
    private fun doCallCmdSw(channelName: String, command: String?): Job = launch {
        // doSendCmdSw runs on an IO thread, so implementations must switch back to the main thread
        // before touching views.
        withContext(Dispatchers.IO) {
            doSendCmdSw(channelName, command)
        }
    }

    /**
     * Sends command using Switch API.
     *
     * @param channelName Channel name
     * @param command IR command code
     */
    abstract fun doSendCmdSw(channelName: String?, command: String?)

    /**
     * Handles successful command sending.
     */
    protected fun handleSendCmdSuccess(command: String?) {}
}
