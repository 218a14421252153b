/*
 * Lists nearby Wi-Fi access points that look like a camera's own network and, when one is tapped,
 * joins it and moves on to SelectConnectCameraFragment. After the view is created the fragment
 * asks for fine location, makes sure location services are on, then starts a Wi-Fi scan whose
 * broadcast result is filtered into CameraWifiAdapter. A tap goes through itemCameraTypeInfoClick
 * to connectWifiOfCamera, which joins through WifiManager below Android Q and through a
 * NetworkRequest with a WifiNetworkSpecifier from Q on. The scan receiver is released in
 * onDestroyView, and the network callback is released in onDestroy, on a SwitchNetworkEvent, or
 * before a new request.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.event.network.SwitchNetworkEvent
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.android.synthetic.main.fragment_list_camera_wifi.*
import kotlinx.android.synthetic.main.fragment_list_camera_wifi.view.*
import kotlinx.android.synthetic.main.item_camera_wifi.view.*

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen that picks the camera's access point; it receives location permission results from
 * PermissionUtil through onGrantedAll and onError.
 */
class CameraListWifiFragment : BaseCameraFragment<CameraListWifiViewModel>(),
    PermissionUtil.PermissionResult {
    private var adapter: CameraWifiAdapter? = null
    override fun getDarkMode(): Boolean = false
    override fun getLayoutId(): Int = R.layout.fragment_list_camera_wifi

    private var wifiManager: WifiManager? = null
    private var wifiScanReceiver: BroadcastReceiver? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Only one callback is kept; connectWifiOfCamera unregisters the old one before it stores a
     * new one, so at most one network request is pending.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var mCameraDevice: DeviceEntity
    private var macAddress: String = ""
    private var isFromScanQrCode = false
    /**
     * Set once the requested camera network is available; after that, failed scan broadcasts no
     * longer change the empty-state view.
     */
    private var isConnectedCamera = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initProgressDialog(false)
        // The device argument is required: the non-null cast throws if the fragment was not built
        // through newInstance with ARGUMENT_DEVICE.
        mCameraDevice = arguments?.getSerializable("ARGUMENT_DEVICE") as DeviceEntity
        // The MAC is compared later exactly as given, so it has to be colon-free and in the same
        // letter case as the SSID suffix.
        macAddress = arguments?.getString("ARGUMENT_MAC").orEmpty()
        isFromScanQrCode = arguments?.getBoolean("ARGUMENT_FROM_QRCODE", false) == true
        adapter = CameraWifiAdapter(::itemCameraTypeInfoClick)
        view.recyclerCamera?.adapter = adapter
        setupSwipeRefresh(swipeContainer)
        // Scanning starts only after permission is granted and location is on, through
        // onGrantedAll, so the list stays empty until then.
        askPermission()
        action_bar_ic_right?.setSafeOnClickListener {
            selectGuideInstall()
        }
        action_bar_back?.setOnClickListener {
            backFragment(1)
        }
        registerWifiReceiver()
    }

    private fun registerWifiReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        context?.registerReceiver(wifiScanReceiver, intentFilter)
    }
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        )
    }

    /**
     * When location services are off, a dialog offers the system location settings with request
     * code 1, and onActivityResult scans once the user returns. Cancelling leaves this screen
     * instead of scanning.
     */
    override fun onGrantedAll() {
        if (!AppUtils.checkGPSIsOpen(context)) {
            val turnOnLocationDialog: ChooseDialog? = ChooseDialog.newInstance(
                getString(R.string.notification),
                getString(R.string.gpsNotifyMsg),
                getString(R.string.go_setting),
                getString(R.string.cancel)
            )
            turnOnLocationDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    turnOnLocationDialog?.dismiss()
                    val viewIntent =
                        Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                    startActivityForResult(viewIntent, 1)
                }

                override fun onCancel() {
                    turnOnLocationDialog?.dismiss()
                    backFragment(1)
                }
            })

            fragmentManager?.let {
                turnOnLocationDialog?.show(
                    it,
                    ""
                )
            }
        } else {
            scanCameraWifi()
        }
    }

    override fun onError() {
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            getString(R.string.require_location_permission)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the location-settings intent started from the confirm branch of
        // onGrantedAll. If GPS is still off on return, nothing happens.
        if (requestCode == 1) {
            if (AppUtils.checkGPSIsOpen(context))
                scanCameraWifi()
        }
    }

    private fun itemCameraTypeInfoClick(cameraWifi: ScanResult?) {
        cameraWifi?.let {
            connectWifiOfCamera(it.SSID)
        }
    }

    /**
     * A pull-to-refresh goes through the permission check again, so a permission revoked meanwhile
     * is asked for before the rescan.
     */
    override fun onRefresh() {
        super.onRefresh()
        askPermission()
    }
    @SuppressLint("MissingPermission")
    private fun scanCameraWifi() {
        // The WifiManager is looked up lazily on the first scan, and connectWifiOfCamera uses this
        // same instance.
        if (wifiManager == null) {
            wifiManager =
                context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        if (wifiManager?.isWifiEnabled == false) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.camera_config_enable_wifi)
            )
            swipeLayout?.isRefreshing = false
            return
        }
        // The receiver is built on the first scan and then reused. It is set back to null in
        // onDestroyView, so a recreated view builds and registers a new one.
        if (wifiScanReceiver == null) {
           wifiScanReceiver= object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                    // EXTRA_RESULTS_UPDATED false means the system did not produce fresh results.
                    // That case shows the empty view only while no camera network has been joined.
                    if (success) {
                        scanSuccess()
                    } else if(!isConnectedCamera) {
                        // scan failure handling
                        scanFailure()
                    }
                    swipeLayout?.isRefreshing = false
                }
            }
            registerWifiReceiver()
        }
        swipeLayout?.isRefreshing = true
        val success = wifiManager?.startScan() ?: false
        // Hides the spinner after 15 seconds even if no scan broadcast ever arrives.
        swipeLayout?.postDelayed(
            {
                swipeLayout?.isRefreshing = false
            },
            15000
        )
        // startScan can refuse, for example when scans are throttled. The failure path then runs
        // at once instead of waiting for a broadcast.
        if (!success) {
            // scan failure handling
            scanFailure()
            swipeLayout?.isRefreshing = false
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")
    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroyView() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is caught here so the view can still be torn down.
        if (wifiScanReceiver != null) {
            try{
                context?.unregisterReceiver(wifiScanReceiver)
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
            }
            wifiScanReceiver = null
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The network request is tied to the fragment's lifetime, not its view, so the camera
        // connection survives view recreation and is released only here.
        networkCallback?.let {
            connectivityManager?.unregisterNetworkCallback(it)
        }
        networkCallback = null
        super.onDestroy()
    }

    /**
     * Keeps the results whose SSID starts with "VSM_CAM_" and, with whitespace trimmed and colons
     * removed, ends with macAddress. For example "VSM_CAM_AB:CD:EF" becomes "VSM_CAM_ABCDEF",
     * which matches a macAddress of "ABCDEF". A null or empty result list leaves the current list
     * and view unchanged.
     */
    private fun scanSuccess() {
        val results = wifiManager?.scanResults
        Log.i(TAG, "scanSuccess  macAddress: $macAddress result:  ${results?.map { it.SSID }?.joinToString()}")
        if (!results.isNullOrEmpty()) {
            val list = mutableListOf<ScanResult>()
            for (it in results) {
                if (it.SSID.startsWith("VSM_CAM_")) {
                    if (it.SSID.trim().replace(":", "").endsWith(macAddress)) {
                        list.add(it)
                    }
                }
            }
            if (list.isEmpty()) {
                adapter?.clearData()
                no_camera?.visibility = View.VISIBLE
            } else {
                // The filtered list replaces the adapter's contents rather than being appended.
                adapter?.addData(list)
                no_camera?.visibility = View.GONE
            }
        }
    }

    /**
     * Joins the tapped network with a fixed WPA2 passphrase. It navigates after a fixed 2-second
     * wait below Q, and only once the system reports the network available from Q on. If Wi-Fi is
     * off it just shows an alert.
     */
    private fun connectWifiOfCamera(wifiName: String) {
        Log.i(TAG, "connectWifiOfCamera - $wifiName")
        val conf = WifiConfiguration()
        // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double quotes.
        conf.SSID = "\"" + wifiName + "\""
        conf.preSharedKey = "\"" + "1234567890" + "\""
        val netId: Int = wifiManager?.addNetwork(conf) ?: 0
        if (wifiManager?.isWifiEnabled == true) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // addNetwork returns -1 when the configuration is rejected, and the method
                    // then stops before any dialog or disconnect.
                    if (netId == -1) {
                        Log.w(TAG, "addNetwork failed for $wifiName")
                        return
                    }
                    showProcessDialog(false)
                    // Drops the current network first, then enables the new one with
                    // disableOthers=true and reconnects, so the device moves to the camera's
                    // network.
                    wifiManager?.disconnect()
                    wifiManager?.enableNetwork(netId, true)
                    wifiManager?.reconnect()
                    // Runs in the fragment's coroutine scope. The 2-second delay is a fixed wait
                    // and does not confirm that the connection succeeded.
                    launch {
                        delay(2000)
                        dismissProcessDialog()
                        FragmentUtils.replaceFragment(
                            fragmentManager,
                            SelectConnectCameraFragment.newInstance(mCameraDevice,isFromScanQrCode),
                            com.mukesh.R.id.content,
                            true
                        )
                    }
                } else {
                    val specifier: WifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                        .setSsid(wifiName)
                        .setWpa2Passphrase("1234567890")
                        .build()
                    val request: NetworkRequest = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build()

                    networkCallback?.let {
                        connectivityManager?.unregisterNetworkCallback(it)
                    }
                    networkCallback = null
                    // onAvailable sets the flag that silences scan failures, then binds the whole
                    // process to the camera network so app traffic goes there. Only after that
                    // does it replace this screen.
                    networkCallback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            isConnectedCamera = true
                            super.onAvailable(network)
                            connectivityManager?.bindProcessToNetwork(network);
                            FragmentUtils.replaceFragment(
                                fragmentManager,
                                SelectConnectCameraFragment.newInstance(mCameraDevice,isFromScanQrCode),
                                com.mukesh.R.id.content,
                                true
                            )
                        }
                    }
                    // The non-null assertion holds because the callback was assigned just above.
                    // If the user declines the system prompt, onAvailable never fires and the
                    // screen stays.
                    connectivityManager?.requestNetwork(request, networkCallback!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.camera_config_enable_wifi)
            )
        }
    }

    /**
     * Runs when a scan fails. It only logs whatever results the system still holds, and shows the
     * empty view when the adapter has no data.
     */
    private fun scanFailure() {
        // handle failure: new scan did NOT succeed
        // consider using old scan results: these are the OLD results!
        val results = wifiManager?.scanResults
        Log.i(TAG, "scanFailure ${Gson().toJson(results)}")
        no_camera?.let {
            no_camera?.visibility = if (adapter?.getData().isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Delivered on the poster's thread. It releases the camera network request so that another
     * part of the app can switch networks.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: SwitchNetworkEvent) {
        networkCallback?.let {
            connectivityManager?.unregisterNetworkCallback(it)
        }
        networkCallback = null
    }

    /**
     * Shows one row per ScanResult with its SSID. A tap passes the bound result to the listener
     * given to the constructor.
     */
    class CameraWifiAdapter(private val listener: ((ScanResult?) -> Unit)? = null) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var cameras: MutableList<ScanResult> = mutableListOf()

        /**
         * Returns the live backing list, not a copy.
         */
        fun getData(): List<ScanResult> {
            return cameras
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_camera_wifi, parent, false)
            return CameraWifiViewHolder(layoutView)
        }

        override fun getItemCount(): Int {
            return cameras.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CameraWifiViewHolder)
                holder.bindView(cameras[position])
        }

        fun clearData() {
            cameras.clear()
            notifyDataSetChanged()
        }

        /**
         * Keeps a reference to the caller's list rather than copying it, so a later clearData also
         * empties that list.
         */
        fun addData(data: MutableList<ScanResult>?) {
            data?.let {
                cameras = it
                notifyDataSetChanged()
            }
        }

        inner class CameraWifiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Holds the row's current result for the click listener. It is null until bindView
             * runs, and itemCameraTypeInfoClick ignores null.
             */
            var camera: ScanResult? = null

            init {
                itemView.setOnClickListener {
                    listener?.invoke(camera)
                }
            }

            fun bindView(c: ScanResult) {
                camera = c
                itemView.textName.text = c.SSID
            }
        }
    }

    companion object {
        const val TAG = "CameraListWifiFragment"

        /**
         * The bundle keys here must match the ones read in onViewCreated. mac defaults to an empty
         * string when not given.
         */
        fun newInstance(
            deviceEntity: DeviceEntity,
            isFromScanQrCode: Boolean = false,
            mac: String = ""
        ): CameraListWifiFragment {
            val fragment = CameraListWifiFragment()
            val bundle = Bundle()
            bundle.putSerializable("ARGUMENT_DEVICE", deviceEntity)
            bundle.putBoolean("ARGUMENT_FROM_QRCODE", isFromScanQrCode)
            bundle.putString("ARGUMENT_MAC", mac)
            fragment.arguments = bundle
            return fragment
        }
    }
}
