/*
 * Shows the remote-control screen for an infrared television and turns key presses into IR
 * commands sent over the fragment's channel. initTvLayout builds a two-page pager (main menu, then
 * number pad). generateCommand tags each command with a fresh UUID kept in lstClientId.
 * showDeviceStatus parses incoming messages off the main thread, removes echoed ids and reports
 * unsupported commands. For RegisterDevice messages it also derives the TV's and the IR master's
 * connection state, then updates the UI on the main thread. lstClientId is shared between the
 * calling thread and Dispatchers.Default, so every access locks on it.
 */
package com.galrelia.smarthome.ui.device.ir.television

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.SetupType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class IrTelevisionFragment : BaseTelevisionFragment() {
    /**
     * Created in onCreate and null before that, which is why every call on it uses ?.
     */
    private var mTvService: ICommandService? = null
    private var clientId: String? = null
    /**
     * Ids of commands still awaiting a reply; each is added once when sent and removed by its
     * first echoed reply or by a failed send.
     */
    private var lstClientId: HashSet<String> = HashSet()
    /**
     * Empty until onCreate loads the string resource; shown when a reply to one of this fragment's
     * own commands carries no values.
     */
    protected var errorMessageNotSupport: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTvService = TelevisionService()
        errorMessageNotSupport = resources.getString(R.string.command_not_support)
    }

    override fun initTvLayout(view: View?) {
        // Page order matters: onPageSelected treats position 0 as the main menu page.
        mListFragment = ArrayList<Fragment>()
        mListFragment!!.add(MainMenuTvFragment.newInstance(SetupType.Normal.getType()))
        mListFragment!!.add(TvNumberFragment.newInstance(SetupType.Normal.getType()))
        mViewPager = view?.findViewById(R.id.fragment_container)
        mPagerAdapter = TvPagerAdapter(childFragmentManager, mListFragment)
        mViewPager!!.adapter = mPagerAdapter

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                val imageView =
                    this@IrTelevisionFragment.view!!.findViewById<ImageView>(R.id.btn_change_mode)
                if (imageView != null) {
                    // The icon shows the mode the user can switch to: the number icon on the menu
                    // page (0), the control icon on any other page.
                    imageView.setImageResource(
                        if (position == 0) R.drawable.ic_mode_tv_number
                        else R.drawable.ic_mode_tv_control
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun doSendCmdSw(keyNameData: String, keyIfAnyDataUrl: String) {
        // Sends the key through the service's API path together with the current device and the
        // device list, not through the IR channel.
        mTvService?.doSendCmdViaApi(
            activity,
            keyNameData,
            keyIfAnyDataUrl,
            device,
            mListDevice
        )
    }

    public override fun generateCommand(v: View?, command: String) {
        // Nothing is sent and no id is registered while the TV is shown as disconnected.
        if (isTvDisconnected) return
        try {
            // Cleared first so the catch block removes only an id registered by this call.
            clientId = null
            // Any missing configuration field is passed on as an empty string.
            val code = device?.configurationGatewayClass?.uid ?: ""
            val codeSet = device?.configurationGatewayClass?.ir_codeset ?: ""
            val type = device?.configurationGatewayClass?.ir_type ?: ""
            val brandCode =
                AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "brandCode") ?: ""
            val host =
                PreferencesUtiles.getSpString(
                    context,
                    "openhab_ip",
                    ""
                )
            val check = OpenhabConnectService.getInstance().isConnectOpen
            // The id is registered before sending, so a reply that arrives quickly can still be
            // matched in showDeviceStatus.
            clientId = UUID.randomUUID().toString()
            synchronized(lstClientId) { lstClientId.add(clientId!!) }
            // If mTvService is null, an empty command string is sent.
            val commandSV =
                mTvService?.generateCommandIr(
                    code,
                    codeSet,
                    command,
                    type,
                    brandCode,
                    clientId
                ) ?: ""
            // A null mChannelLink throws here; the catch then drops the pending id and logs the
            // failure.
            doSendCmd(mChannelLink!!, commandSV)
        } catch (e: Exception) {
            clientId?.let { id -> synchronized(lstClientId) { lstClientId.remove(id) } }
            LogUtils.e("Failed to send command: " + e.message)
        }
    }

    override fun onDeviceOtherDisplayValue(m: MqttMsgInfo?) {
        // Every other-display message goes through the background status parser.
        showDeviceStatus(m)
    }

    override fun onDisplayValueRefreshSW(m: MqttMsgInfo?) {
        if (isAdded) {
            // Only the IR master's stored status fields are updated here, and only when the
            // fragment is attached, the message's thing_token matches the master's token and
            // getEnvState returns a state; the screen is not redrawn.
            if (mDeviceIrMaster != null && mDeviceIrMaster!!.deviceToken != null && mRefreshService != null && m != null) {
                if (mDeviceIrMaster!!.deviceToken == m.thing_token) {
                    val state = mRefreshService?.getEnvState(m)
                    if (state != null) {
                        mDeviceIrMaster!!.statusRealFromMQTT = state.statusRealFromMQTT
                        mDeviceIrMaster!!.subStatus = state.subStatusForTypeOther
                        mDeviceIrMaster!!.subValue = state.subValueForTypeRefreshAll
                    }
                }
            }
        }
    }

    /**
     * Returns the launched Job; parsing runs on Dispatchers.Default, and UI calls switch back to
     * Main.
     */
    private fun showDeviceStatus(m: MqttMsgInfo?): Job = launch {
        if (m == null) return@launch
        withContext(Dispatchers.Default) {
            var isDisconnectedValue = false
            val typeMsg = DeviceUtils.getTypeMeasureOrState(m)
            val valuesHash = m.valuesHash ?: return@withContext
            var keyValue = ""
            // Key of the IR command entry in the message values
            val keyObject = valuesHash.keys.firstOrNull { it.contains("_ircommand") } ?: ""
            val value =
                mGson.fromJson(valuesHash[keyObject] as String?, AirData.Value::class.java)
            val clientIdLog = value?.clientId ?: ""
            // remove returns true only for an id this fragment sent and has not yet seen, so the
            // error appears at most once per command and duplicate replies are ignored.
            if (synchronized(lstClientId) { lstClientId.remove(clientIdLog) }) {
                if (value?.values == null) {
                    showError(errorMessageNotSupport)
                    return@withContext
                }
            }
            // Only RegisterDevice messages change the connection display.
            if (typeMsg == "RegisterDevice") {
                val deviceToken = device?.deviceToken ?: ""
                keyValue = deviceToken
                if (m.thing_token == keyValue) {
                    // When the activity state cannot be read, the whole update is abandoned.
                    val isActive = DeviceUtils.isDeviceActive(m) ?: return@withContext
                    isDisconnectedValue = !isActive
                }
                // A master without a token makes the TV count as disconnected.
                var keyValue2 = mDeviceIrMaster?.deviceToken ?: ""
                if (!TextUtils.isEmpty(keyValue2)) {
                    if (m.thing_token == keyValue2) {
                        val isActive = DeviceUtils.isDeviceActive(m) ?: return@withContext
                        mDeviceIrMaster?.isDisconnected = !isActive
                    }
                } else {
                    isDisconnectedValue = true
                }
                // Priority: firmware update, then master disconnected, then the TV's own state.
                // Example: master connected and the message marks the TV inactive gives
                // showDisconnectState(true); a message only about the master leaves
                // isDisconnectedValue false.
                withContext(Dispatchers.Main) {
                    val isMasterDisconnected = mDeviceIrMaster?.isDisconnected ?: false
                    if (mDeviceIrMaster != null && mDeviceIrMaster!!.isFirmUpdating) {
                        showUpdatingState(true)
                    } else if (isMasterDisconnected) {
                        showDisconnectState(true)
                    } else {
                        showDisconnectState(isDisconnectedValue)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Stores the device under "device_data" in the fragment arguments.
         */
        fun newInstance(device: DeviceEntity): IrTelevisionFragment {
            val instance = IrTelevisionFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            instance.arguments = args
            return instance
        }
    }
}
