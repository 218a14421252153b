/*
 * Provides the shared add-device screen for virtual devices, while subclasses supply initData and
 * doSaveDevice. onViewCreated inflates a common form, wires the back, save, choose-type and
 * show-info controls, the QR scanner and the text-clearing icons, then calls initData and starts
 * caching the home's device list. Both add-device services report back through the listener
 * methods here. Every success path ends in one non-cancelable confirmation dialog that posts an
 * add-device event on the default EventBus and pops the back stack. Each failure path dismisses
 * the progress dialog and shows an alert on the UI thread.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.thekhaeng.pushdownanim.PushDownAnim
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabListener
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereListener
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereService
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.control.ir.IrChooseTypeFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import com.galrelia.smarthome.utils.view.SearchEditText

import org.greenrobot.eventbus.EventBus

abstract class BaseAddVirtualDevice : BaseFragment(), View.OnClickListener,
    AddDeviceOpenhabListener, AddDeviceSiteWhereListener {

    /**
     * Lazy, so requireContext runs on first use rather than at construction, when the fragment is
     * not yet attached and the call would throw.
     */
    protected val mAddDeviceOpenhabService: AddDeviceOpenhabService by lazy {
        AddDeviceOpenhabImpl(requireContext())
    }

    protected val mAddDeviceSwService: AddDeviceSiteWhereService by lazy {
        // Also lazy, for the same reason: requireActivity would throw if called before the
        // fragment is attached to an activity.
        AddDeviceSiteWhereImpl(requireActivity())
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    protected var mParentUid: String? = null

    protected var mItemName: String? = null

    protected var mParentThingToken: String? = null

    /**
     * Stays empty until the user picks a type, and is handed to the chooser as the current choice.
     */
    protected var mIrType: String = ""

    /**
     * Stays null until the observer delivers a non-empty list; a later empty or null emission
     * keeps the previous list.
     */
    protected var mListDevice: List<DeviceEntity>? = null

    /**
     * Scoped to this fragment, so the view model lives as long as this screen's fragment.
     */
    protected val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so the progress dialog already exists when the service callbacks
        // later dismiss it.
        initProgressDialog(getString(R.string.processing), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_irdevice_add, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap anywhere on the root view that no child consumes hides the soft keyboard.
        view.setSafeOnClickListener {
            AppUtils.hideSoftKeyboard(context, view)
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_device_title))
        requireView().findViewById<TextView>(R.id.device_name)?.text =
            getString(R.string.choose_device_type)
        requireView().findViewById<AppCompatButton>(R.id.btn_test_cmd)?.text =
            getString(R.string.choose)
        // The reused test-command button is relabelled "choose" and opens the type chooser through
        // onClick.
        requireView().findViewById<AppCompatButton>(R.id.btn_test_cmd)?.setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.setOnClickListener(this)
        requireView().findViewById<SearchEditText>(R.id.edt_device_name)
            ?.onRightDrawableClicked { it.text?.clear() }
        requireView().findViewById<SearchEditText>(R.id.device_serial)
            ?.onRightDrawableClicked { it.text?.clear() }
        // The name field's length limit comes from an integer resource, so changing that resource
        // changes the limit.
        requireView().findViewById<SearchEditText>(R.id.edt_device_name)
            ?.setMaxLength(resources.getInteger(R.integer.area_max_length))
        DeviceUtils.setPushDownAnim(
            requireView().findViewById<TextView>(R.id.txt_action_info),
            this
        )
        PushDownAnim.setPushDownAnimTo(requireView().findViewById<ImageView>(R.id.add_qr_code))
            .setScale(1, 8F)
            .setOnClickListener {
                val intent = Intent(context, QRCodeScannerActivity::class.java)
                // The scanned text comes back in onActivityResult under REQUEST_QRCODE_DEVICE.
                startActivityForResult(intent, REQUEST_QRCODE_DEVICE)
            }
        // Called only after the views are wired, so subclass code can look up and fill them.
        initData()
        // If getDeviceHome returns null, nothing is observed. Binding to viewLifecycleOwner stops
        // updates when the view is destroyed.
        mDeviceViewModel.getDeviceHome(AppTokenManager.getInstance().getHomeToken(context))
            ?.observe(viewLifecycleOwner, Observer {
                if (it != null && it.isNotEmpty()) {
                    mListDevice = it
                }
            })
    }

    abstract fun initData()

    override fun onClick(v: View?) {
        // Debounce: a click is dropped when less than TIME_CLICK milliseconds have passed since
        // the last accepted one. For example, with clicks at 1000 and 1050, the second is ignored
        // if TIME_CLICK is larger than 50.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        when (v?.id) {
            // Pops one fragment, the same depth the switch subclass uses after a successful save.
            R.id.btn_back -> backFragment(1)
            R.id.btn_save -> {
                doSaveDevice()
            }
            R.id.btn_test_cmd -> {
                showDialogChooseType()
            }
            R.id.txt_action_info -> {
                handleShowHideInfo()
            }
        }
    }

    abstract fun doSaveDevice()

    /**
     * Toggles the extra-info section. The label is chosen after the toggle, so once the section is
     * shown it reads "hide information". isShown is also false when an ancestor is hidden.
     */
    private fun handleShowHideInfo() {
        requireView().findViewById<ConstraintLayout>(R.id.more_info_layout)
            ?.apply {
                visibility =
                    if (requireView().findViewById<ConstraintLayout>(R.id.more_info_layout)
                            .isShown
                    ) View.INVISIBLE else View.VISIBLE
            }
        requireView().findViewById<TextView>(R.id.txt_action_info)?.apply {
            text = getString(
                if (requireView().findViewById<ConstraintLayout>(R.id.more_info_layout).isShown)
                    R.string.hide_information
                else
                    R.string.add_more_info
            )
        }
    }

    /**
     * Opens the chooser preselected with mIrType. The callback updates both the visible label and
     * mIrType, so reopening the chooser shows the latest pick.
     */
    private fun showDialogChooseType() {
        val fragment = IrChooseTypeFragment.newInstance(mIrType)
        fragment.setListener(object : IrChooseTypeFragment.ItemTypeChooseListener {
            override fun onTypeChosen(type: String) {
                requireView().findViewById<TextView>(R.id.txt_type_device)?.text = type
                mIrType = type
            }
        })
        FragmentUtils.addFragment(requireFragmentManager(), fragment, com.mukesh.R.id.content, true)
    }

    /**
     * Only the serial is written into the serial field; a null serial leaves the field empty.
     */
    private fun fillScanInfo(name: String, serial: String?) {
        requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(serial)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or failed scans are ignored. Each request code reads its result from its own
        // extra key.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_QRCODE_DEVICE -> {
                    fillScanInfo(
                        "",
                        data?.getStringExtra("qr_code_result")
                    )
                }
                REQUEST_BARCODE_DEVICE -> {
                    fillScanInfo(
                        "",
                        data?.getStringExtra("bar_code_result")
                    )
                }
            }
        }
    }

    /**
     * Both service success callbacks share this path: dismiss the progress dialog, then confirm.
     */
    override fun onDeviceAddOpenHabSuccess() {
        dismissProcessDialog()
        showDialogConfirm()
    }

    private fun showDialogConfirm() {
        val acceptDialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.add_device_success),
            getString(R.string.ok)
        )
        // Not cancelable, so the user must press OK, which is the only path that posts the event
        // and navigates.
        acceptDialog.setCancelable(false)
        acceptDialog.setConfirmListener {
            // Listeners get a success flag together with the virtual-device type.
            EventBus.getDefault()
                .post(MsgAddDevice(true, ThingType.VirtualDevice.type))
            // The switch subclass pops one level; every other subclass pops two levels through
            // directToDevice.
            if (this@BaseAddVirtualDevice is AddVirtualSwitchFragment) {
                backFragment(1)
            } else {
                directToDevice()
            }
        }
        acceptDialog.show(activity?.supportFragmentManager!!, "Add Device")
    }

    private fun directToDevice() {
        backFragment(2)
    }

    override fun onDeviceAddOpenHabFailed() {
        // The empty message makes showErrorProcess fall back to the generic retry text.
        showErrorProcess("")
    }

    override fun onDeviceExist() {
        dismissProcessDialog()
        // Posted to the UI thread so the alert is shown properly whichever thread the service
        // calls back on.
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.device_exist)
            )
        }
    }

    override fun onDeviceCannotEditable() {
        dismissProcessDialog()
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.device_cannot_edit)
            )
        }
    }

    /**
     * Both delete callbacks are required by the listener interface and do nothing here.
     */
    override fun onDeviceDeleteSuccess() {
        // extend only.
    }

    override fun onDeviceDeleteFail() {
        // extend only.
    }

    override fun onDeviceAddSwSuccess() {
        dismissProcessDialog()
        showDialogConfirm()
    }

    override fun onDeviceAddSwFailed(message: String) {
        showErrorProcess(message)
    }

    /**
     * A null or empty error shows retry_process instead. For example, onDeviceAddSwFailed("") and
     * onDeviceAddOpenHabFailed both end up showing the retry text.
     */
    private fun showErrorProcess(error: String?) {
        dismissProcessDialog()
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                if (!error.isNullOrEmpty())
                    error
                else
                    getString(R.string.retry_process)
            )
        }
    }

    companion object {
        /**
         * The two request codes tell the scanner results apart in onActivityResult.
         */
        const val REQUEST_QRCODE_DEVICE = 103
        const val REQUEST_BARCODE_DEVICE = 104
        const val PARENT_UID = "parent_uid"
        const val ITEM_NAME = "item_name"
        const val PARENT_THING_TOKEN = "parentToken"
        const val DEVICE_DATA = "device_data"
    }
}
