/*
 * Shows a list of smart plug types and, when an entry is tapped or a matching QR result arrives,
 * starts either BLE pairing or a Zigbee scan screen after checking the gateway. onViewCreated
 * fills the adapter and observes the activity-shared QR view model, which routes a smart plug code
 * into onItemClick(0). onItemClick debounces taps, shows the progress dialog and branches on the
 * stored gateway password into checkHasGateway or checkNoGateway. Both branches dismiss the dialog
 * in their connection callbacks. The first entry goes through askPermission to
 * BleVersion3Activity, and later entries go to SwitchZigbeeScanFragment. The openFromRepaceDevice
 * flag, set through setOpenFromReplaceDevice before any tap, changes the back steps taken after
 * each outcome.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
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
import com.galrelia.smarthome.service.model.SmartPlugType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity
import com.galrelia.smarthome.ui.device.vinswitch.SwitchZigbeeScanFragment
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class SmartPlugListFragment : BaseFragment(), View.OnClickListener, ControllerListAdapter.ItemClickListener {
    private var mSensorTypeAdapter: ControllerListAdapter? = null
    private var mListSensorInfo: MutableList<SensorTypeInfo>? = null
    /**
     * Kept in a field so the confirm and cancel callbacks can dismiss the same GPS prompt they
     * belong to.
     */
    internal var mTurnOnBleDialog: ChooseDialog? = null
    /**
     * False unless setOpenFromReplaceDevice(true) is called, and read only when a flow finishes,
     * so it must be set before the user taps an entry.
     */
    private var openFromRepaceDevice: Boolean = false

    /**
     * Scoped to the activity, so a QR result posted by another fragment of the same activity
     * reaches this one; lazy, so it is built only on first access, after attachment, where
     * requireActivity cannot throw.
     */
    private val mQrVm: QrCodeResultViewModel by lazy {
        ViewModelProvider(requireActivity()).get(QrCodeResultViewModel::class.java)
    }

    override fun getName(): String {
        return SmartPlugListFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog text is prepared once here, so onItemClick only has to show it.
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_controller_list, container, false)
        // Returning true consumes every touch, so taps on empty areas do not fall through to views
        // stacked beneath this fragment.
        root.setOnTouchListener { _, _ -> true }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.list_controller))

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        // Set layout manager
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_controller)?.layoutManager = layoutManager
        mSensorTypeAdapter = ControllerListAdapter(requireContext())
        mSensorTypeAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_controller)?.adapter = mSensorTypeAdapter
        // The list must exist before getListSensors, which returns without filling the adapter
        // when it is null.
        mListSensorInfo = ArrayList<SensorTypeInfo>()
        getListSensors()

        // Bound to viewLifecycleOwner, so observation stops with the view; null results and types
        // other than the smart plug type are ignored.
        mQrVm.result?.observe(viewLifecycleOwner, Observer { result ->
            if (result == null) return@Observer
            // A null type becomes an empty string, which isRightFromQrCode rejects.
            val type = result.type ?: ""
            if (!isRightFromQrCode(type)) return@Observer
            // The whole result is saved as JSON under "qrcode" before the match is acted on.
            PreferencesUtiles.setSpString(context, "qrcode", mGson.toJson(result))
            // Handle matching type
            onMatchType(type)
        })
    }

    private fun onMatchType(type: String) {
        when (type) {
            ThingType.SmartPlug.type -> {
                // Behaves as if the first list entry had been tapped, so the click debounce and
                // gateway checks still apply.
                onItemClick(0)
            }
            else -> {}
        }
    }

    private fun isRightFromQrCode(type: String): Boolean {
        return when (type) {
            ThingType.SmartPlug.type -> {
                true
            }
            else -> {
                false
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        mSensorTypeAdapter?.setItemClickListener(null)
        mSensorTypeAdapter = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            else -> {}
        }
    }

    override fun onItemClick(position: Int) {
        // elapsedRealtime is monotonic, so a tap arriving less than TIME_CLICK ms after the last
        // accepted one is dropped, e.g. a second tap just 1 ms short of that gap.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        // Shown before branching; every path that follows dismisses it, either directly or in a
        // connection callback.
        this.showProcessDialog()
        // A null or empty stored gateway password counts as having no gateway.
        if (AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty())
            checkNoGateway(position)
        else
            checkHasGateway(position)
    }

    private fun checkHasGateway(position: Int) {
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                // With a gateway, even the BLE entry waits for a successful connection check,
                // unlike checkNoGateway.
                when (position) {
                    0 -> {
                        askPermission()
                    }
                    1, 2 -> {
                        // The entry's name and mode go to the scan screen, with null replaced by
                        // an empty string.
                        val item = mSensorTypeAdapter?.getItem(position)
                        item?.run {
                            val fragment = SwitchZigbeeScanFragment.newInstance(name ?: "", mode ?: "")
                            fragment.setisReplace(openFromRepaceDevice)
                            // fragmentManager!! throws if the fragment has been detached by the
                            // time the callback arrives.
                            FragmentUtils.addFragment(fragmentManager!!, fragment,
                                com.mukesh.R.id.content, true)
                            // In replace mode this list is also closed after the scan screen has
                            // been added.
                            backFragmentForReplaceFunction()
                        }
                    }
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                // The user is warned and the IP lookup restarts, and in replace mode the list
                // closes.
                handleGoScreenNotOpenHab()
                backFragmentForReplaceFunction()
            }
        })
    }


    private fun checkNoGateway(position: Int) {
        when (position) {
            // Without a gateway, the first entry skips the connection check entirely and goes
            // straight to permissions.
            0 -> {
                dismissProcessDialog()
                askPermission()
                return
            }
        }

        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                when (position) {
                    1, 2 -> {
                        val item = mSensorTypeAdapter?.getItem(position)

                        item?.let {
                            val fragment =
                                SwitchZigbeeScanFragment.newInstance(it.name ?: "", it.mode ?: "")
                            fragment.setisReplace(openFromRepaceDevice)
                            FragmentUtils.addFragment(fragmentManager!!, fragment,
                                com.mukesh.R.id.content, true)
                            backFragmentForReplaceFunction()
                        }

                    }
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                // A detached fragment cannot show the alert, and this early return also skips the
                // replace-mode back step.
                if(activity==null) return
                AppUtils.showAlertMsg(
                    activity as Context, getString(R.string.notification), getString(
                        R.string.must_be_add_gw_to_use
                    )
                )
                backFragmentForReplaceFunction()
            }
        })
    }

    private fun askPermission() {
        val mPermissionUtil = PermissionUtil(this)
        mPermissionUtil.setPermissionResult(object : PermissionUtil.PermissionResult {
            override fun onGrantedAll() {
                // Below Android M the GPS check is skipped; otherwise location must be on, or the
                // settings prompt is shown instead of pairing.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || AppUtils.checkGPSIsOpen(context)) {
                    val intent = Intent(context, BleVersion3Activity::class.java)
                    intent.putExtra("device_name", "Smart Plug")
                    intent.putExtra("device_type", ThingType.SmartPlug.name)
                    intent.putExtra(
                        "ble_version",
                        DeviceUtils.BleVersion.Version3.version
                    )
                    // CODE_ADD lets onActivityResult tell this pairing result apart from the
                    // settings request below.
                    startActivityForResult(intent, CODE_ADD)
                    return
                }
                mTurnOnBleDialog = ChooseDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.gpsNotifyMsg),
                    getString(R.string.go_setting),
                    getString(R.string.cancel)
                )
                if (mTurnOnBleDialog != null) {
                    mTurnOnBleDialog!!.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            mTurnOnBleDialog?.dismiss()
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // Request code 1 is not handled in onActivityResult, so returning from
                            // settings does not restart pairing by itself.
                            startActivityForResult(intent, 1)
                        }

                        override fun onCancel() {
                            mTurnOnBleDialog?.dismiss()
                            // Cancelling the GPS prompt leaves the list entirely.
                            backFragment(1)
                        }
                    })
                }
                if (fragmentManager != null && mTurnOnBleDialog != null) {
                    // Shown only while the fragment still has a manager; the dialog is created
                    // before this check either way.
                    mTurnOnBleDialog!!.show(fragmentManager!!, "")
                }
            }

            // When permissions are not all granted nothing happens and the user stays on the list.
            override fun onError() {}
        })
        // onGrantedAll runs only when all three permissions are granted.
        mPermissionUtil.requestPermission(
            arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        )
    }

    /**
     * Warns that the Zigbee connection is not available and restarts the IP lookup.
     */
    private fun handleGoScreenNotOpenHab() {
        // When detached, neither the warning nor the IP lookup restart happens.
        if(activity==null) return
        AppUtils.showAlertMsg(
            activity as Context, getString(R.string.notification), getString(
                R.string.wng_check_zigbee_connection
            )
        )
        startThreadGetIp()
    }


    /**
     * Builds the two fixed entries with ids 1 and 3, which sit at positions 0 and 1 in the
     * adapter.
     */
    private fun getListSensors() {
        try {
            mListSensorInfo?.let {
                it.add(
                    SensorTypeInfo(
                        1L,
                        SensorTypeInfo.SensorType.Vinsmart,
                        SmartPlugType.SMART_PLUG_V1.type,
                        getString(R.string.vsm_smartplug_wifi),
                        R.drawable.ic_vinsmart_sensor,
                        R.color.vinsmart_red
                ))

                it.add(
                    SensorTypeInfo(
                        3L,
                        SensorTypeInfo.SensorType.Vinsmart,
                        SmartPlugType.VSMART_PLUG.type,
                        getString(R.string.vsm_smartplug_zigbee),
                        R.drawable.ic_vinsmart_sensor,
                        R.color.vinsmart_red
                    )
                )
            } ?: return
            mSensorTypeAdapter?.setDatas(mListSensorInfo!!)
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the opener before the fragment is shown.
     */
    fun setOpenFromReplaceDevice(isOpen: Boolean) {
        openFromRepaceDevice = isOpen
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pairing result from CODE_ADD counts; other codes and cancelled results
        // are ignored apart from super.
        if (resultCode == Activity.RESULT_OK && CODE_ADD == requestCode) {
            // EventBus subscribers are told a device was added before the back steps run.
            EventBus.getDefault().post(MsgAddDevice(true))
            if (openFromRepaceDevice) {
                // Replace mode passes 3 instead of 2 to backFragment.
                backFragment(3)
            } else {
                backFragment(2)
            }
        }
    }

    /**
     * Does nothing outside replace mode; otherwise it waits 100 ms off the main thread, then calls
     * backFragment(1) on Main, so the back step runs only after the current callback has returned.
     */
    internal fun backFragmentForReplaceFunction() {
        if (openFromRepaceDevice) {
            launch {
                withContext(Dispatchers.Default) {
                    Thread.sleep(100)
                    withContext(Dispatchers.Main) {
                        backFragment(1)
                    }
                }
            }
        }
    }

    override fun getDarkMode(): Boolean {
        // Returns false regardless of any app or system setting.
        return false
    }

    companion object {
        /**
         * Matched against requestCode in onActivityResult to recognise the BLE pairing result.
         */
        private const val CODE_ADD = 999
    }
}
