/*
 * Lists the IR controllers that can be added and starts pairing either from a tapped row or from a
 * QR-code result shared through an activity-scoped view model. Both paths go through
 * handleConnect, which shows a progress dialog and branches on whether a gateway password is
 * stored. With a password, the openHAB connection must succeed before continuing; without one, row
 * 0 skips that check. Row 0 then asks for permissions, checks GPS and opens BleVersion3Activity. A
 * successful result from that activity posts MsgAddDevice on EventBus and pops fragments off the
 * back stack.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment
import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils.replaceFragment
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.PreferencesUtiles

import org.greenrobot.eventbus.EventBus

class ControllerListFragment : BaseFragment(), View.OnClickListener, ControllerListAdapter.ItemClickListener {
    private lateinit var mListSensorInfo: MutableList<SensorTypeInfo>
    private var mSensorTypeAdapter: ControllerListAdapter? = null

    private var mTurnOnBleDialog: ChooseDialog? = null

    /**
     * Set through setOpenFromReplaceDevice before the screen is used; when true, a failed openHAB
     * check on the gateway path also pops this screen, and a successful add pops three fragments
     * instead of two.
     */
    private var openFromRepaceDevice = false

    /**
     * Taken from the activity's ViewModelProvider, so a scan result posted by another screen in
     * the same activity reaches this fragment.
     */
    private val mQrVm: QrCodeResultViewModel by lazy {
        return@lazy ViewModelProvider(
                requireActivity()
        ).get(QrCodeResultViewModel::class.java)
    }

    override fun getName(): String {
        return ControllerListFragment::class.java.simpleName
    }

    protected override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the progress dialog with the zigbee-connection message; handleConnect shows it,
        // and every branch that follows dismisses it again.
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_controller_list, container, false)

        // Returning true consumes every touch that reaches the root view, so taps on empty areas
        // are not delivered to views lying behind this layout.
        view.setOnTouchListener { v, event -> true }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.list_controller))

        val btnBack: AppCompatImageButton
        btnBack = requireView().findViewById(R.id.btn_back)
        btnBack.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(R.id.list_controller)?.layoutManager = layoutManager
        mSensorTypeAdapter = ControllerListAdapter(requireContext())
        mSensorTypeAdapter!!.setItemClickListener(this)
        val mSensorRecyclerView = requireView().findViewById<RecyclerView>(R.id.list_controller)
        mSensorRecyclerView?.adapter = mSensorTypeAdapter

        // Must run after the adapter is created, because getListSensors hands its list over
        // through mSensorTypeAdapter?.setDatas and would silently skip that step if the adapter
        // were still null.
        getListSensors()

        // Null results and any scan type other than IrController2 are ignored. A matching result
        // is stored as JSON under the "qrcode" preference key and then starts the same flow as
        // tapping row 0.
        mQrVm.result.observe(viewLifecycleOwner, Observer {
            if (it == null)
                return@Observer
            // A missing type is turned into an empty string so the comparisons below can work on a
            // non-null String.
            val scanType = it.type ?: ""
            if (!isRightFromQrCode(scanType))
                return@Observer

            PreferencesUtiles.setSpString(context, "qrcode", mGson.toJson(it))

            onMatchType(scanType)
        })


    }

    /**
     * Only IrController2 is handled, and it is mapped to position 0, the same branch as the first
     * list row.
     */
    private fun onMatchType(scanType: String) {
        when {
            scanType == ThingType.IrController2.type -> {
                handleConnect(0)
            }
        }

    }

    private fun isRightFromQrCode(scanType: String): Boolean {
        return (scanType == ThingType.IrController2.type)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listener stops the adapter from holding a reference to this fragment once
        // it is destroyed.
        if (mSensorTypeAdapter != null) {
            mSensorTypeAdapter!!.setItemClickListener(null)
        }
        mSensorTypeAdapter = null
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_back -> backFragment(1)
            else -> {
            }
        }
    }

    override fun onItemClick(position: Int) {
        // Debounce: a tap is dropped if it arrives less than TIME_CLICK ms after the last accepted
        // tap. For example, with the last tap accepted at elapsed time T, a tap at T + TIME_CLICK
        // - 1 is ignored, while one at T + TIME_CLICK goes through. elapsedRealtime is monotonic,
        // so wall-clock changes do not affect this.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        handleConnect(position)
    }

    private fun handleConnect(position: Int) {
        showProcessDialog()
        // TextUtils.isEmpty is true for both null and "", so either case selects the no-gateway
        // path.
        if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(context))) {
            checkNoGateway(position)
        } else {
            checkHasGateway(position)
        }
    }

    /**
     * After openHAB answers, positions 0 and 2 lead to the permission and BLE flow, and position 1
     * opens AddCombineIrFragment with BLE Version2 in R.id.content. Any other position only
     * dismisses the dialog.
     */
    private fun checkHasGateway(position: Int) {
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                when (position) {
                    0 -> askPermission()
                    1 -> replaceFragment(fragmentManager!!,
                            AddCombineIrFragment.newInstance(
                                    "IR Controller",
                                    ThingType.IrController2.name,
                                    DeviceUtils.BleVersion.Version2.version
                            ),
                            R.id.content,
                            true
                    )
                    2 -> askPermission()
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()

                // When the screen was opened to replace a device, a failed connection also leaves
                // it after the alert is shown.
                if (openFromRepaceDevice) {
                    backFragment(1)
                }
            }
        })
    }


    /**
     * Fine location and external storage are requested together, and the flow continues only from
     * onGrantedAll. onError does nothing, so after a refusal the user simply stays on this list.
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(object : PermissionUtil.PermissionResult {
            override fun onGrantedAll() {
                // kiểm tra GPS có mở hay không?
                if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkGPSIsOpen(context)) {
                    mTurnOnBleDialog = ChooseDialog.newInstance(
                            getString(R.string.notification),
                            getString(R.string.gpsNotifyMsg),
                            getString(R.string.go_setting),
                            getString(R.string.cancel)
                    )
                    mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            mTurnOnBleDialog?.dismiss()
                            val intent1 = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // Request code 1 has no branch in onActivityResult, so returning from
                            // settings does not restart pairing; the user has to tap the row
                            // again.
                            startActivityForResult(intent1, 1)
                        }

                        override fun onCancel() {
                            mTurnOnBleDialog?.dismiss()
                            // Cancelling the GPS prompt leaves this screen by popping one
                            // fragment.
                            backFragment(1)
                        }
                    })

                    fragmentManager?.also {
                        mTurnOnBleDialog?.show(it, "")
                    }
                } else {
                    // These extras tell BleVersion3Activity which device to pair and with which
                    // BLE version. Request code 999 is the one onActivityResult matches to
                    // complete the add.
                    val intentDevice = Intent(context, BleVersion3Activity::class.java)
                    intentDevice.putExtra("device_name", "IR Controller")
                    intentDevice.putExtra("device_type", ThingType.IrController2.name)
                    intentDevice.putExtra("ble_version", DeviceUtils.BleVersion.Version3.version)
                    startActivityForResult(intentDevice, 999)
                }
            }

            override fun onError() {
                // Ignore
            }

        })
        permissionUtil.requestPermission(
                arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        )
    }

    private fun checkNoGateway(position: Int) {
        // Without a stored gateway password, row 0 goes straight to permissions with no openHAB
        // check. Other rows still need openHAB, and any position other than 1 only dismisses the
        // dialog on success.
        if (position == 0) {
            dismissProcessDialog()
            askPermission()
        } else {
            checkOpenHabAvailable(object : IOpenhabConnection {
                override fun onConnectSuccess() {
                    dismissProcessDialog()
                    when (position) {
                        0 -> askPermission()
                        1 -> replaceFragment(fragmentManager!!,
                                AddCombineIrFragment.newInstance(
                                        "IR Controller",
                                        ThingType.IrController2.name,
                                        DeviceUtils.BleVersion.Version2.version
                                ),
                                R.id.content,
                                true
                        )
                    }
                }

                override fun onConnectFailed() {
                    dismissProcessDialog()
                    handleGoScreenNotOpenHab()
                }
            })
        }
    }

    private fun handleGoScreenNotOpenHab() {
        // The alert needs a live activity, so nothing happens once the fragment is detached;
        // otherwise the warning is shown and startThreadGetIp is called.
        if (activity == null) {
            return
        }
        AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.wng_check_zigbee_connection))
        startThreadGetIp()
    }

    //
    // Get list sensors
    //
    private fun getListSensors() {
        // The list is rebuilt from scratch on each call, so repeated calls do not duplicate
        // entries; it holds a single entry, which makes position 0 the only row a tap can produce.
        mListSensorInfo = ArrayList()

        //
        // Sensor Vinsmart
        //
        mListSensorInfo.add(
                SensorTypeInfo(
                        1L,
                        SensorTypeInfo.SensorType.Vinsmart,
                        SwitchType.VINSMART_IR_V3.type,
                        getString(R.string.vsm_ir),
                        R.drawable.ic_vinsmart_sensor,
                        R.color.vinsmart_red
                )
        )

        mSensorTypeAdapter?.setDatas(mListSensorInfo)
    }

    /**
     * Must be called before the screen is used, since the flag is only read later, in the
     * connection-failure and activity-result paths.
     */
    fun setOpenFromReplaceDevice(openFromReplaceDevice: Boolean) {
        this.openFromRepaceDevice = openFromReplaceDevice
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with request code 999 has an effect: it posts MsgAddDevice(true,
        // IrController2 type) to the default EventBus, then pops three fragments when replacing a
        // device and two otherwise. All other codes and results are ignored.
        when {
            resultCode == Activity.RESULT_OK -> {
                when (requestCode) {
                    999 -> {
                        val eventMsgDevice = MsgAddDevice(true, ThingType.IrController2.type)
                        EventBus.getDefault().post(eventMsgDevice)

                        if(openFromRepaceDevice){
                            backFragment(3)
                        }else {
                            backFragment(2)
                        }
                    }
                }
                return
            }
        }
    }
}
