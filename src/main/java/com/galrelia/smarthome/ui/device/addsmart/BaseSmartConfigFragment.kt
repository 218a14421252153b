/*
 * Sends the current Wi-Fi network's SSID and password to a device through EspTouch SmartConfig and
 * hands the results to a subclass. onCreate builds the SmartConfig service, routing success to
 * handleResult and cancel or failure to alerts. onViewCreated requests fine location; once
 * granted, either a location prompt is shown or a broadcast receiver starts tracking Wi-Fi
 * changes, filling the SSID field, storing raw SSID bytes in its tag and enabling the config
 * button. The config button validates input, optionally saves the credentials as JSON in
 * preferences, then starts the scan. mWifiInfo and the SSID tag are written only on the receiver
 * path and read by startConfig.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.util.ByteUtil
import com.espressif.iot.esptouch.util.EspNetUtil
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.device.IrDeviceInfo
import com.galrelia.smarthome.service.model.others.SmartConfigInfo
import com.galrelia.smarthome.service.model.others.WifiSmartInfo
import com.galrelia.smarthome.service.smartconfig.SmartConfigImpl
import com.galrelia.smarthome.service.smartconfig.SmartConfigListener
import com.galrelia.smarthome.service.smartconfig.SmartConfigService
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.ArrayList

/**
 * Base screen for configuring a device onto the current Wi-Fi network with EspTouch SmartConfig.
 */
abstract class BaseSmartConfigFragment : BaseFragment(), PermissionUtil.PermissionResult, View.OnClickListener {

    /**
     * Created empty in onCreate and left for subclasses to fill.
     */
    protected lateinit var mListDevice: MutableList<IrDeviceInfo>
    protected lateinit var mConfirmDialog: AcceptDialog

    companion object {
        const val DEVICE_TYPE = "device_type"
    }

    protected var mThingType: String = ""

    /**
     * Assigned only on a network-state broadcast; startConfig reads its BSSID, so such a broadcast
     * must have arrived before configuration starts, or the lateinit read throws.
     */
    private lateinit var mWifiInfo: WifiInfo
    /**
     * Guards unregisterReceiver so it runs only on a registered receiver; set true in
     * registerBroadcastReceiver.
     */
    private var mReceiverRegistered = false
    private lateinit var mSmartConfigService: SmartConfigService
    /**
     * Kept as a field so the dialog's own listener callbacks can dismiss it; shared by
     * onGrantedAll and checkLocation.
     */
    private var mTurnOnBleDialog: ChooseDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mListDevice = ArrayList()
        // Success results go to the subclass, cancel and failure show alerts, and per-device
        // connection events are ignored.
        mSmartConfigService = SmartConfigImpl(requireActivity() as AppCompatActivity,
            object : SmartConfigListener {
                override fun onCancelTask() {
                    AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cancel_smart_config))
                }

                override fun onConfigSuccess(resultList: MutableList<IEsptouchResult>) {
                    handleResult(resultList)
                }

                override fun onFailed() {
                    AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.failed_smart_config))
                }

                override fun onDeviceConnected(result: IEsptouchResult) {}
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_smart_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener { AppUtils.hideSoftKeyboard(context, view) }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_config).setOnClickListener(this)
        // Permission is requested first; the remembered-password check runs right away and again
        // after every Wi-Fi change.
        askPermission()
        checkWifiRemmembered()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /** Called with the EspTouch results after a successful SmartConfig run. */
    protected abstract fun handleResult(result: MutableList<IEsptouchResult>?)

    override fun onDestroyView() {
        // Resetting the flag here stops onDestroy from unregistering the same receiver a second
        // time.
        if (mReceiverRegistered) {
            activity?.unregisterReceiver(mReceiver)
            mReceiverRegistered = false
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mReceiverRegistered) {
            activity?.unregisterReceiver(mReceiver)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_config -> attemptConfigDevice()
        }
    }

    private fun attemptConfigDevice() {
        // Connection is checked before the fields, and credentials are saved only after both
        // checks pass, so invalid input is never stored.
        if (!validWifiConnected()) return
        if (!isValidWifiNameAndPassword()) return
        if (isRememberWifiPw()) {
            saveWifi()
        }
        startConfig()
    }

    private fun startConfig() {
        // The tag holds the raw SSID bytes set by onWifiChanged; when it is null the typed text is
        // encoded instead.
        val ssidBytes: ByteArray = if (requireView().findViewById<EditText>(R.id.wifi_name)?.tag == null)
            ByteUtil.getBytesByString(requireView().findViewById<EditText>(R.id.wifi_name)?.text.toString())
        else
            (requireView().findViewById<EditText>(R.id.wifi_name)?.tag as ByteArray)
        val password = ByteUtil.getBytesByString(requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString())
        val bssid = EspNetUtil.parseBssid2bytes(mWifiInfo.bssid)
        // The device count is sent as the ASCII text "1", while the timeout is a single raw byte
        // 0x01.
        val deviceCountData = "1".toByteArray()
        val timeoutData = byteArrayOf(0x01)
        val smartConfigInfo = SmartConfigInfo(ssidBytes, password, bssid, deviceCountData, timeoutData)
        // The service must be initialised with the credentials before the scan starts.
        mSmartConfigService.initSmartConfig(smartConfigInfo)
        mSmartConfigService.startScan()
    }

    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // On Android P and later, location toggles also trigger a re-read of the connection, since
        // the SSID shown depends on location being on.
        if (AppUtils.isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        activity?.registerReceiver(mReceiver, filter)
        mReceiverRegistered = true
    }

    override fun onGrantedAll() {
        // On M and later with location off, a prompt is shown instead of registering; the receiver
        // is then registered in onActivityResult after returning from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkGPSIsOpen(context)) {
            mTurnOnBleDialog= ChooseDialog.newInstance(
                getString(R.string.notification), getString(R.string.gpsNotifyMsg),
                getString(R.string.go_setting), getString(R.string.cancel)
            )
            mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    mTurnOnBleDialog?.dismiss()
                    val turnOnLocation = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(turnOnLocation, 1)
                }

                override fun onCancel() {
                    mTurnOnBleDialog?.dismiss()
                    // Declining here leaves the screen, since no receiver was registered and the
                    // SSID could not be filled.
                    backFragment(1)
                }

            })
            fragmentManager?.let { mTurnOnBleDialog?.show(it, "") }
        } else {
            registerBroadcastReceiver()
        }
    }

    override fun onError() {
        AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.require_location_permission))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            // Registers only if location is now on and no receiver exists yet; if location is
            // still off, nothing is registered.
            if (AppUtils.checkGPSIsOpen(context) && !mReceiverRegistered) {
                registerBroadcastReceiver()
            }
        }
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val action = intent.action
            if (action == null) {
                return
            }
            val wifiMgr = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            when (action) {
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    // The WifiInfo carried in the broadcast is preferred, with the manager's
                    // current connection as fallback.
                    mWifiInfo = if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO))
                        intent.getParcelableExtra<WifiInfo>(WifiManager.EXTRA_WIFI_INFO)!!
                    else
                        wifiMgr.connectionInfo
                    onWifiChanged(mWifiInfo)
                }
                // Location changes re-read the current connection without updating mWifiInfo.
                LocationManager.PROVIDERS_CHANGED_ACTION -> onWifiChanged(wifiMgr.connectionInfo)
            }
        }
    }

    private fun onWifiChanged(wifiInfo: WifiInfo?) {
        // Treated as disconnected when the info is null, the network id is -1, or the SSID is the
        // system's "<unknown ssid>" placeholder; the field, tag and button are cleared and any
        // running SmartConfig task is cancelled.
        if (wifiInfo == null || wifiInfo.networkId == -1 || "<unknown ssid>" == wifiInfo.ssid) {
            isConnectedInternet = false
            requireView().findViewById<EditText>(R.id.wifi_name)?.setText("")
            requireView().findViewById<EditText>(R.id.wifi_name)?.tag = null
            requireView().findViewById<AppCompatButton>(R.id.btn_config)?.isEnabled = false
            if (AppUtils.isSDKAtLeastP())
                checkLocation()
            mSmartConfigService.cancelAllTask()
        } else {
            isConnectedInternet = true
            var ssid = wifiInfo.ssid
            // the system may report the SSID wrapped in quotes
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // For example "\"Home\"" becomes Home; an SSID without surrounding quotes is kept
                // as is.
                ssid = ssid.substring(1, ssid.length - 1)
            }
            requireView().findViewById<EditText>(R.id.wifi_name)?.setText(ssid)
            requireView().findViewById<EditText>(R.id.wifi_name)?.tag = ByteUtil.getBytesByString(ssid)
            val ssidBytes = AppUtils.getOriginalSsidBytes(wifiInfo)
            // Overwrites the tag set just above, so startConfig sends the bytes from
            // getOriginalSsidBytes rather than the encoded display text.
            requireView().findViewById<EditText>(R.id.wifi_name)?.tag = ssidBytes
            requireView().findViewById<AppCompatButton>(R.id.btn_config)?.isEnabled = true

            // warn when connected to a 5 GHz network
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val network = wifiInfo.frequency
                // 4901 to 5899 MHz covers the 5 GHz channels: 5180 shows the warning, 2437 does
                // not.
                if (4901 <= network && 5899 >= network) {
                    AppUtils.showAlertMsg(context, getString(R.string.notification),getString(R.string.wifi_5g_message))
                }
            }
        }
        // Rechecked after every change so the password field follows the network now joined.
        checkWifiRemmembered()
    }

    private fun checkLocation() {
        // Shows the same prompt as onGrantedAll, but declining finishes the whole activity rather
        // than going back one fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkGPSIsOpen(context)) {
            mTurnOnBleDialog= ChooseDialog.newInstance(
                getString(R.string.notification), getString(R.string.gpsNotifyMsg),
                getString(R.string.go_setting), getString(R.string.cancel)
            )
            mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    mTurnOnBleDialog?.dismiss()
                    val turnOnLocation = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(turnOnLocation, 1)
                }

                override fun onCancel() {
                    mTurnOnBleDialog?.dismiss()
                    activity?.finish()
                }

            })
            fragmentManager?.let { mTurnOnBleDialog?.show(it, "") }

        }
    }

    /**
     * A stored entry whose name equals the current network name checks the box and fills its
     * password; any other stored name unchecks and clears the field; with nothing stored the UI is
     * left untouched.
     */
    private fun checkWifiRemmembered(){
        val nameWifi = AppUtils.getNameWifi(context)
        val strWifi = PreferencesUtiles.getSpString(context,"wifi_info","")
        if(!TextUtils.isEmpty(strWifi)){
            val gson = Gson()
            val info = gson.fromJson(strWifi, WifiSmartInfo::class.java)
            if(nameWifi == info?.name){
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = true
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText(info.pw)
            }else{
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = false
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText("")
            }
        }
    }


    private fun validWifiConnected() : Boolean{
        // The connection check is queried twice: once for the alert and once for the return value.
        if(!isConnectedInternet()){
            AppUtils.showAlertMsg(context, getString(R.string.notification),getString(R.string.require_connect_wifi))
        }
        return isConnectedInternet()
    }

    private fun isValidWifiNameAndPassword() : Boolean{
        val name = requireView().findViewById<EditText>(R.id.wifi_name)?.text.toString()
        val pw = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        // One alert covers a failure in either the name or the password check.
        val valid =  AppUtils.isWifiNameValid(name) && AppUtils.isPwWifiValid(pw)
        if(!valid){
            AppUtils.showAlertMsg(context, getString(R.string.notification),getString(R.string.invalid_wifi_pw))
        }
        return valid
    }

    private fun isRememberWifiPw() : Boolean{
        try {
            // A missing checkbox counts as not remembering the password.
            return requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)!!.isChecked
        }catch (e: NullPointerException){
            return false
        }
    }

    private fun saveWifi(){
        val name = requireView().findViewById<EditText>(R.id.wifi_name)?.text.toString()
        val pw = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        // The middle field is stored empty, and the single "wifi_info" key is overwritten on each
        // save, so only the last network is remembered.
        val wifiSmartInfo = WifiSmartInfo(name,"",pw)
        val gson = Gson()
        val strWifiInfo = gson.toJson(wifiSmartInfo)
        PreferencesUtiles.setSpString(context,"wifi_info",strWifiInfo)
    }
}
