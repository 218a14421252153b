/*
 * Scans for Bluetooth LE devices of one requested kind, lists them, connects to the one picked (or
 * to one matching a stored QR result) and then opens the matching add-device screen. onCreate
 * builds a BleSystemManager and registers a Bluetooth state receiver. onViewCreated reads the
 * arguments and then either asks for location permission or shows the turn-on dialog. A granted
 * permission plus enabled location starts a scan, whose callbacks filter devices by name into the
 * adapter. On a successful connection, the parent fragment, derived type, BLE version and gateway
 * mode decide the next screen.
 */
package com.galrelia.smarthome.ui.device.addble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.balysv.materialripple.MaterialRippleLayout
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.adddevice.QrCodeResult
import com.galrelia.smarthome.service.ble.BleInteractServiceListener
import com.galrelia.smarthome.service.ble.BleScanServiceListener
import com.galrelia.smarthome.service.ble.BleSystemManager
import com.galrelia.smarthome.service.ble.comm.ObserverManager
import com.galrelia.smarthome.service.model.BleType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PermissionUtil

import kotlinx.coroutines.launch

/**
 * The fragment is its own listener for scan and connect callbacks, permission results, button
 * clicks and list item clicks, so all flow control runs through the overrides below.
 */
class SensorScanFragment : BaseFragment(), PermissionUtil.PermissionResult, BleScanServiceListener,
    BleInteractServiceListener, View.OnClickListener, SensorAdapter.ItemClickListener {
    /**
     * Compared in onScanning against ThingType names and the gateway BleType to pick a name
     * filter, and in onConnectSuccess to detect the gateway flow.
     */
    private var mType: String? = null
    private var mSensorAdapter: SensorAdapter? = null
    private var mTurnOnBleDialog: ChooseDialog? = null
    private lateinit var mBleSystemManager: BleSystemManager
    /**
     * Written only by the QR ViewModel observer and read by checkFromQrCode on every scan hit;
     * stays null until the ViewModel emits.
     */
    var mQrCodeData: QrCodeResult? = null
    private var mQrVm: QrCodeResultViewModel? = null
    /**
     * Set to true just before opening the gateway screen, so a later onConnectFail shows no alert;
     * reset to false by each onConnectClick.
     */
    private var isTurnToAddGw = false
    /**
     * Chooses between AddSensorVer2Fragment and AddSensorFragment once a connection succeeds.
     */
    private var mBleVersion = DeviceUtils.BleVersion.Version2.getVersion()
    /**
     * Passed on only to AddGatewayBleFragment.
     */
    private var mSerial = ""

    /**
     * In Reconnect mode the gateway screen is added on top of this one; in any other mode it
     * replaces this one.
     */
    private var mModeConnect = DeviceUtils.GatewayCheckMode.Normal.getMode()

    /**
     * Acts only while the view exists, because updateUI calls requireView. STATE_ON hides the
     * dialog and re-runs the permission path that leads to a scan, STATE_OFF clears the list.
     * Intermediate states and the Int.MIN_VALUE default match neither branch.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action!!
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action && view != null) {
                when (intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                    BluetoothAdapter.STATE_ON -> {
                        updateUI(true)
                        askPermission()
                    }
                    BluetoothAdapter.STATE_OFF -> updateUI(false)
                }
            }
        }
    }

    override fun getName(): String {
        return SensorScanFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed for both constructor arguments, since it implements both BLE
        // listener interfaces.
        mBleSystemManager = BleSystemManager(this, this)
        mBleSystemManager.initConfig(requireActivity().application)
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the activity here and unregistered on the same activity in onDestroy; the
        // two calls must stay paired.
        activity?.registerReceiver(bluetoothReceiver, filter)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_device, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)
            ?.setOnClickListener(this)
        requireView().findViewById<MaterialRippleLayout>(R.id.ripple_scan)?.setOnClickListener(this)
        // Must run before any updateUI(false), which dereferences mTurnOnBleDialog with !!.
        initDialogTurnObBle()
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = layoutManager
        mSensorAdapter =
            SensorAdapter(requireContext())
        mSensorAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device)
            ?.adapter = mSensorAdapter
        // Used only for the title, and only when it is non-empty.
        val sensorName = arguments?.getString(
            SENSOR_NAME,
            ""
        )
        // The getString default covers a missing key, and the elvis covers a null arguments
        // bundle.
        mType = arguments?.getString(SENSOR_TYPE, ThingType.SensorEnvironment.name)
            ?: ThingType.SensorEnvironment.name
        mBleVersion = arguments?.getString(
            BLE_VERSION,
            DeviceUtils.BleVersion.Version2.getVersion()
        ) ?: DeviceUtils.BleVersion.Version2.getVersion()
        mSerial = arguments?.getString(
            SERIAL,
            ""
        ) ?: ""
        mModeConnect = arguments?.getInt(
            MODE_CONNECT,
            DeviceUtils.GatewayCheckMode.Normal.getMode()
        ) ?: DeviceUtils.GatewayCheckMode.Normal.getMode()
        if (!TextUtils.isEmpty(sensorName)) {
            setTitle(view, sensorName!!)
        }
        // On an unsupported device this returns before the QR observer is registered, so no
        // automatic connection can happen.
        if (!BleSystemManager.isDeviceSupport()) {
            Toast.makeText(context, getString(R.string.device_not_support_ble), Toast.LENGTH_LONG)
                .show()
            requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.isEnabled = false
            return
        }
        // With Bluetooth off the permission request waits for the STATE_ON broadcast; the QR
        // observer below is registered either way.
        if (!BleSystemManager.blueToothEnable()) {
            updateUI(false)
        } else {
            askPermission()
        }
        // The ViewModel is scoped to the activity, so a QR result set by another fragment of the
        // same activity is visible here.
        mQrVm = requireActivity().run {
            ViewModelProvider(this).get(QrCodeResultViewModel::class.java)
        }
        // Tied to the view lifecycle; it only stores the latest result, and the next scan hit
        // decides whether it matches a device.
        mQrVm?.result?.observe(viewLifecycleOwner, object : Observer<QrCodeResult?> {
            override fun onChanged(result: QrCodeResult?) {
                mQrCodeData = result
            }
        })
    }

    /**
     * Clears any earlier "no device" message, sets the scan rule with the vendor name, and starts
     * scanning. Results come back through onScanStarted, onScanning and onScanFinished.
     */
    private fun startScan(vendorName: String) {
        requireView().findViewById<TextView>(R.id.msg)?.text = ""
        mBleSystemManager.initRule("", vendorName, "")
        mBleSystemManager.scanDevice()
    }

    /**
     * Confirming only asks the system to enable Bluetooth; the STATE_ON broadcast then drives the
     * rest. Cancelling leaves the scan button hidden.
     */
    private fun initDialogTurnObBle() {
        mTurnOnBleDialog = ChooseDialog.newInstance(
            getString(R.string.turn_on_ble),
            getString(R.string.msg_warn_scan),
            getString(R.string.turn_on),
            getString(R.string.cancel)
        )
        mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                BleSystemManager.enableBluetooth()
            }

            override fun onCancel() {}
        })
    }

    /**
     * With Bluetooth off, the scan button is hidden, the list is emptied and the dialog is shown.
     * The isAdded, isVisible and isRemoving checks stop the same dialog instance from being shown
     * twice.
     */
    private fun updateUI(isBleOn: Boolean) {
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.visibility =
            if (isBleOn) View.VISIBLE else View.INVISIBLE
        if (!isBleOn) {
            mSensorAdapter?.clear()
        }
        if (isBleOn) {
            mTurnOnBleDialog?.dismissAllowingStateLoss()
        } else if (!isDestroyed && !mTurnOnBleDialog!!.isAdded && !mTurnOnBleDialog!!.isVisible && !mTurnOnBleDialog!!.isRemoving) {
            mTurnOnBleDialog?.show(requireFragmentManager(), "TurnOnBLE")
        }
    }

    /**
     * A new PermissionUtil is built on each call; its outcome arrives in onGrantedAll or onError.
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /**
     * Clicks within TIME_CLICK of the last recorded click are dropped. The timestamp is shared
     * with onConnectClick, so a list tap right after a button tap is ignored too.
     */
    override fun onClick(v: View?) {
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_scan, R.id.ripple_scan -> {
                // The button text doubles as scan state: onScanStarted sets stop_scan and
                // onScanFinished sets start_scan. The ripple click reads the same button text.
                if (requireView().findViewById<AppCompatButton>(R.id.btn_scan).text == getString(R.string.start_scan)) {
                    askPermission()
                } else if (requireView().findViewById<AppCompatButton>(R.id.btn_scan).text == getString(
                        R.string.stop_scan
                    )
                ) {
                    BleSystemManager.cancelScan()
                }
            }
        }
    }

    /**
     * Tears down in order: the receiver, any running scan, the manager shutdown and dispose, and
     * finally the adapter callback and reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(bluetoothReceiver)
        BleSystemManager.cancelScan()
        BleSystemManager.shutdown()
        mBleSystemManager.dispose()
        mSensorAdapter?.removeClickCallback()
        mSensorAdapter = null

    }

    /**
     * Used both for list taps and for QR matches, so automatic connects are also debounced.
     * Connecting to an already connected device is skipped, and the scan is cancelled before
     * connecting.
     */
    override fun onConnectClick(device: BleDevice) {
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        isTurnToAddGw = false
        if (!BleSystemManager.isConnectedDevice(device)) {
            BleSystemManager.cancelScan()
            mBleSystemManager.connectDevice(device)
        }
    }

    /**
     * On API 23 and above with location off, a settings prompt is shown instead of scanning.
     * Confirming opens location settings under request code 1, and cancelling leaves this screen.
     */
    override fun onGrantedAll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.checkGPSIsOpen(context)) {
            // The location prompt is kept apart from the Bluetooth dialog held in mTurnOnBleDialog.
            val gpsDialog = ChooseDialog.newInstance(
                getString(R.string.notification),
                getString(R.string.gpsNotifyMsg),
                getString(R.string.go_setting),
                getString(R.string.cancel)
            )
            gpsDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    gpsDialog?.dismiss()
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(
                        intent,
                        1
                    )
                }

                override fun onCancel() {
                    gpsDialog?.dismiss()
                    backFragment(1)
                }
            })
            // Shown only when a fragment manager is present; otherwise nothing appears and no scan
            // starts.
            fragmentManager?.run { gpsDialog?.show(this, "") }
        } else {
            startScan("")
        }
    }

    /**
     * A denied permission only shows an alert; no scan is started.
     */
    override fun onError() {
        AppUtils.showAlertMsg(
            context, getString(R.string
                .notification), getString(R.string.require_location_permission)
        )
    }

    /**
     * On return from location settings, scanning starts only if location is now on; otherwise the
     * screen stays idle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            if (AppUtils.checkGPSIsOpen(context)) {
                startScan("")
            }
        }
    }

    /**
     * Ble Scan Result
     * */

    override fun onScanStarted() {
        // Clears the adapter's scan list from the previous run before redrawing.
        mSensorAdapter?.clearScanDevice()
        mSensorAdapter?.notifyDataSetChanged()
        requireView().findViewById<ProgressBar>(R.id.progress_scan)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.text =
            getString(R.string.stop_scan)
    }


    /**
     * For the three known types, a device with a null name or without the marker is skipped, and
     * any other mType lists every device. Because VIN_NAME_IR1 is "VSM", a name containing
     * "VSM_GW" also passes the IrController2 filter.
     */
    override fun onScanning(device: BleDevice?) {
        val sensorName = device?.name
        // Only list devices whose advertised name matches the requested type
        when (mType) {
            ThingType.SensorEnvironment.name -> {
                if (sensorName == null)
                    return
                if (sensorName.contains(VIN_ENV)) {

                } else {
                    return
                }
            }
            ThingType.IrController2.name -> {
                if (sensorName == null)
                    return
                if (sensorName.contains(VIN_NAME_IR1) || sensorName.contains(VIN_NAME_IR2)) {

                } else {
                    return
                }
            }
            BleType.Gateway.getType() -> {
                if (sensorName == null)
                    return
                if (sensorName.contains(VIN_GW)) {

                } else {
                    return
                }
            }
        }
        // Only reachable with a null device when mType matched none of the filtered types.
        if (device == null) {
            return
        }
        // The full adapter list is re-checked against the QR data after every added device, not
        // just the new one.
        mSensorAdapter?.addDevice(device)
        mSensorAdapter?.notifyDataSetChanged()
        checkFromQrCode(mSensorAdapter?.getBleData())

    }

    /**
     * Runs as a coroutine in the fragment's scope. A match calls handleWhenDeviceMatch, and the
     * no-match callback does nothing.
     */
    private fun checkFromQrCode(list: ArrayList<BleDevice>?) = launch {
        QrCodeAddDeviceService.checkHasQrCodeData(mQrCodeData, list ?: arrayListOf(), {
            handleWhenDeviceMatch(it)
        }, {
        })
    }


    /**
     * Routes through onConnectClick, so the debounce, already-connected check and scan cancel all
     * apply.
     */
    fun handleWhenDeviceMatch(bleDevice: BleDevice) {
        onConnectClick(bleDevice)
    }


    /**
     * Restores the start label so the next click starts a scan, and shows the empty message when
     * the adapter has no items.
     */
    override fun onScanFinished(devices: List<BleDevice?>?) {
        if (!isValidFragment()) return
        requireView().findViewById<ProgressBar>(R.id.progress_scan)?.visibility = View.INVISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.text =
            getString(R.string.start_scan)
        if (mSensorAdapter != null && mSensorAdapter!!.itemCount > 0) {

        } else {
            requireView().findViewById<TextView>(R.id.msg)?.text =
                getString(R.string.no_device_ble_found)
        }
    }

    /**
     * Connect Result
     */


    override fun onStartConnect() {
        // Stays visible until onConnectFail, onConnectSuccess or onDisConnected dismisses it.
        initProgressDialog(getString(R.string.connecting_device))
        showProcessDialog()
    }


    /**
     * The alert is skipped after a move to the gateway screen, where a drop is not reported here.
     */
    override fun onConnectFail(exception: BleException?) {
        dismissProcessDialog()
        if (isTurnToAddGw)
            return
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            getString(R.string.connect_fail)
        )
    }

    /**
     * The type comes from the lowercased name first: Environment gives SensorEnvironment and Ir
     * gives IrController2. Only when neither matches does a gateway mType select the gateway. Any
     * other case keeps SensorEnvironment; for example, a gateway scan whose device name contains
     * the Ir marker is treated as IrController2.
     */
    override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        dismissProcessDialog()
        if (BleSystemManager.isConnectedDevice(bleDevice)) {
            val name = bleDevice?.name?.toLowerCase() ?: ""
            var type = ThingType.SensorEnvironment.name
            when {
                name.contains(BleType.Environment.getType()) -> {
                    type = ThingType.SensorEnvironment.name
                }
                name.contains(BleType.Ir.getType()) -> {
                    type = ThingType.IrController2.name
                }
                mType == BleType.Gateway.getType() -> {
                    type = BleType.Gateway.getType()
                }
            }
            if (bleDevice != null) {
                val parentFragment = parentFragment
                // Inside AddCombineIrFragment the child is swapped by BLE version only, so this
                // path never opens the gateway screen.
                if (parentFragment is AddCombineIrFragment) {
                    if (mBleVersion == DeviceUtils.BleVersion.Version2.getVersion())
                        parentFragment.replaceChildFragment(
                            AddSensorVer2Fragment.newInstance(
                                bleDevice,
                                type
                            )
                        )
                    else
                        parentFragment.replaceChildFragment(
                            AddSensorFragment.newInstance(
                                bleDevice,
                                type
                            )
                        )
                    return
                }
                // The flag is set before navigation so a connection failure arriving afterwards
                // stays silent.
                if (type == BleType.Gateway.getType()) {
                    isTurnToAddGw = true
                    if (mModeConnect == DeviceUtils.GatewayCheckMode.Reconnect.getMode()) {
                        FragmentUtils.addFragment(
                            requireFragmentManager(),
                            AddGatewayBleFragment.newInstance(bleDevice, mSerial, mModeConnect),
                            R.id.content, true
                        )

                    } else {
                        FragmentUtils.replaceFragment(
                            requireFragmentManager(),
                            AddGatewayBleFragment.newInstance(bleDevice, mSerial, mModeConnect),
                            R.id.content,
                            true
                        )
                    }
                    return
                }

                // Every remaining type replaces this screen with the sensor add screen for the
                // configured BLE version.
                if (mBleVersion == DeviceUtils.BleVersion.Version2.getVersion())
                    FragmentUtils.replaceFragment(
                        requireFragmentManager(),
                        AddSensorVer2Fragment.newInstance(bleDevice, type),
                        R.id.content,
                        true
                    )
                else
                    FragmentUtils.replaceFragment(
                        requireFragmentManager(),
                        AddSensorFragment.newInstance(bleDevice, type),
                        R.id.content,
                        true
                    )

            }

        }
    }


    /**
     * Ignored once destroyed. Otherwise the device is removed from the list, and only disconnects
     * not started by the app are forwarded to ObserverManager.
     */
    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        bleDevice: BleDevice?,
        gatt: BluetoothGatt?,
        status: Int
    ) {
        if (!isDestroyed) {
            dismissProcessDialog()
            mSensorAdapter?.removeDevice(bleDevice!!)
            mSensorAdapter?.notifyDataSetChanged()
            if (!isActiveDisConnected) {
                ObserverManager.getInstance().notifyObserver(bleDevice)
            }
        }
    }

    /**
     * This screen always reports light mode.
     */
    override fun getDarkMode(): Boolean
        = false

    /**
     * Argument keys and name markers. onScanning matches the markers case-sensitively, while
     * onConnectSuccess matches lowercased names against BleType values.
     */
    companion object {
        private const val SENSOR_NAME = "sensor_name"
        private const val SERIAL = "serial"
        private const val SENSOR_TYPE = "sensor_type"
        private const val BLE_VERSION = "ble_version"
        private const val MODE_CONNECT = "mode_connect"
        private const val VIN_ENV = "ENV"
        private const val VIN_GW = "VSM_GW"
        private const val VIN_NAME_IR1 = "VSM"
        private const val VIN_NAME_IR2 = "VinSmart-IR"
        /**
         * Serial, version and mode have defaults; every value, default or not, is written into the
         * arguments bundle that onViewCreated reads back.
         */
        fun newInstance(
            name: String,
            type: String,
            serial: String = "",
            version: String = DeviceUtils.BleVersion.Version2.getVersion(),
            mode: Int = DeviceUtils.GatewayCheckMode.Normal.getMode()
        ): SensorScanFragment {
            val sensorScanFragment = SensorScanFragment()
            val bundle = Bundle()
            bundle.putString(SENSOR_NAME, name)
            bundle.putString(SENSOR_TYPE, type)
            bundle.putString(BLE_VERSION, version)
            bundle.putString(SERIAL, serial)
            bundle.putInt(MODE_CONNECT, mode)
            sensorScanFragment.arguments = bundle
            return sensorScanFragment
        }
    }
}
