/*
 * Collects a name and serial for an infrared device and registers it with either an openHAB
 * gateway or SiteWhere, chosen by whether a gateway value is stored in AppTokenManager.
 * newInstance packs the controller token, code set, IR type, toggle flag and brand into the
 * arguments. onViewCreated unpacks them, pre-fills a random serial and loads the parent controller
 * entity in the background into mIrDevice. Save runs attemptAddDevice, and doAddDevice then builds
 * a ConfigIrRequest and hands it to one of the two services, which answer through the listener
 * callbacks below. Each success callback opens a confirm dialog that posts MsgAddDevice, while
 * failure callbacks show an alert.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand
import com.galrelia.smarthome.service.model.thing.openhab.ConfigIrRequest
import com.galrelia.smarthome.service.model.thing.openhab.MetadataIr
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

/**
 * Passes itself as the listener for both add services, so it must implement the callbacks of both
 * interfaces even where only one path applies.
 */
class AddIrDeviceFragment : BaseFragment(), View.OnClickListener, AddDeviceOpenhabListener,
    AddDeviceSiteWhereListener {

    /**
     * The string constants are bundle keys shared by newInstance, which writes them, and
     * onViewCreated, which reads them back.
     */
    companion object {
        private const val IR_CONTROLLER_TOKEN = "controller_token"
        private const val DEVICE_IR_INFO = "ir_info"
        private const val CODE_SET = "code_set"
        private const val IR_TYPE = "ir_type"
        private const val TOGGLE = "toggle"
        /**
         * Request code passed to startActivityForResult by the QR icon and matched again in
         * onActivityResult.
         */
        private const val REQUEST_QRCODE_DEVICE = 103
        private const val REQUEST_BARCODE_DEVICE = 104


        /**
         * Stores every value in the arguments bundle rather than in fields, so the values are
         * restored when the system recreates the fragment; the brand object goes in as a
         * Serializable.
         */
        fun newInstance(
            token: String,
            codeSet: String,
            irType: String,
            toggle: Boolean,
            device: InfraredTypeBrand
        ): AddIrDeviceFragment {
            val fragment = AddIrDeviceFragment()
            val data = Bundle().apply {
                putSerializable(DEVICE_IR_INFO, device)
                putString(IR_CONTROLLER_TOKEN, token)
                putString(CODE_SET, codeSet)
                putString(IR_TYPE, irType)
                putBoolean(TOGGLE, toggle)
            }
            fragment.arguments = data
            return fragment
        }
    }

    /**
     * Null until onViewCreated reads the arguments. It supplies brandName for the title and brand
     * and brandCode for the request.
     */
    private var mDeviceController: InfraredTypeBrand? = null
    private var mToggleEnable = false
    /**
     * Set to at least "" whenever arguments exist, because doAddDevice dereferences it with !!.
     */
    private var mCodeSet: String? = null
    /**
     * Lazy, so requireContext is only called on first use, which happens in doAddDevice while the
     * fragment is attached; used only when a gateway value is stored.
     */
    private val mAddDeviceOpenhabService: AddDeviceOpenhabService by lazy {
        AddDeviceOpenhabImpl(requireContext())
    }

    /**
     * Lazy like the openHAB service; used when no gateway value is stored.
     */
    private val mAddDeviceSwService: AddDeviceSiteWhereService by lazy {
        AddDeviceSiteWhereImpl(requireActivity())
    }

    /**
     * Written on an IO thread by setupControllerDevice and read in attemptAddDevice. If saving
     * happens before the lookup finishes, or the lookup yields null, the mac and parent token sent
     * become "".
     */
    internal var mIrDevice: DeviceEntity? = null
    /**
     * Used both in the displayed device name and as ir_type in the request, which uses !! on it.
     */
    private var mIrType: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the progress dialog that doAddDevice shows and the result callbacks dismiss.
        initProgressDialog(getString(R.string.processing), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_irdevice_add, container, false)
    }

    override fun getDarkMode(): Boolean
        = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set up touch listener for non-text box views to hide keyboard.
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            // Returning true consumes the touch after hiding the keyboard.
            true
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_ir_device))
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_save)?.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_test_cmd)?.setOnClickListener(this)
        // Save starts disabled; the TextWatcher in setupEditText enables it once the name has
        // non-blank text.
        view.findViewById<AppCompatButton>(R.id.btn_save).isEnabled = false
        DeviceUtils.setPushDownAnim(view.findViewById<TextView>(R.id.txt_action_info), this)
        setupEditText()
        // The scanner result comes back through onActivityResult and replaces the serial.
        PushDownAnim.setPushDownAnimTo(requireView().findViewById<ImageView>(R.id.add_qr_code))
            .setScale(1, 8.0f)
            .setOnClickListener {
                val intentToScanQRCode =
                    Intent(context, QRCodeScannerActivity::class.java)
                startActivityForResult(intentToScanQRCode, REQUEST_QRCODE_DEVICE)
            }
        arguments?.let {
            mDeviceController = it.getSerializable(DEVICE_IR_INFO) as InfraredTypeBrand
            mIrType = it.getString(IR_TYPE, "")
            mToggleEnable = it.getBoolean(TOGGLE, false)
            val tokenController = it.getString(IR_CONTROLLER_TOKEN, "") ?: ""
            // For example, brandName "BrandA" and mIrType "TV" give the title "BrandA TV".
            val irDeviceName = "${mDeviceController?.brandName} $mIrType"
            mCodeSet = it.getString(CODE_SET, "") ?: ""
            requireView().findViewById<TextView>(R.id.device_name)?.text = irDeviceName
            setupControllerDevice(tokenController)
            // Pre-fills a random 16-character serial so the required serial check passes unless
            // the user clears it.
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(
                DeviceUtils.randomAlphaNumericString(16)
            )
        }

    }

    /**
     * Runs as a coroutine on the fragment's scope and does the lookup on Dispatchers.IO; nothing
     * waits for it, so mIrDevice may still be null when the user taps save.
     */
    private fun setupControllerDevice(tokenController: String) = launch {
        withContext(Dispatchers.IO) {
            val mUserViewModel = ViewModelProvider(this@AddIrDeviceFragment)[DeviceViewModel::class.java]
            mIrDevice = mUserViewModel.getDevice(tokenController)
        }
    }

    /**
     * Needs the inflated view because every lookup goes through requireView, so it is called from
     * onViewCreated.
     */
    private fun setupEditText() {
        // Clear the text when the right drawable is tapped
        requireView().findViewById<SearchEditText>(R.id.device_serial)?.onRightDrawableClicked {
            it.text?.clear()
        }
        requireView().findViewById<SearchEditText>(R.id.edt_device_name)?.onRightDrawableClicked {
            it.text?.clear()
        }
        requireView().findViewById<SearchEditText>(R.id.edt_device_name)?.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Recomputed after every edit from the trimmed name, so "   " keeps save
                    // disabled and " a " enables it.
                    requireView().findViewById<AppCompatButton>(R.id.btn_save).isEnabled =
                        requireView().findViewById<SearchEditText>(R.id.edt_device_name)?.text?.trim()
                            .toString().isNotEmpty()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
        // The name length cap comes from the area_max_length integer resource.
        requireView().findViewById<SearchEditText>(R.id.edt_device_name)
            ?.setMaxLength(resources.getInteger(R.integer.area_max_length))
    }

    /**
     * Taps arriving within TIME_CLICK of the last accepted tap are dropped, and lastClickTime
     * moves only on accepted taps, so rapid double taps cannot start two add requests.
     */
    override fun onClick(v: View?) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_test_cmd -> {
                // The test command button performs the same backFragment(1) as the back button.
                backFragment(1)
            }
            R.id.btn_back -> {
                backToBrand()
            }
            R.id.btn_save -> {
                attemptAddDevice()
            }
            R.id.txt_action_info -> {
                handleShowHideInfo()
            }
        }
    }


    /**
     * Toggles the extra-info section, then reads isShown again after the change, so the label
     * reads hide_information while the section is visible and add_more_info after it is hidden.
     */
    private fun handleShowHideInfo() {
        requireView().findViewById<ConstraintLayout>(R.id.more_info_layout)?.apply {
            visibility =
                if (requireView().findViewById<ConstraintLayout>(R.id.more_info_layout).isShown) View.INVISIBLE else View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.txt_action_info)?.apply {
            text = getString(
                if (requireView().findViewById<ConstraintLayout>(R.id.more_info_layout).isShown) R.string.hide_information else R.string.add_more_info
            )
        }
    }

    private fun backToBrand() {
        backFragment(1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled scan leaves the current serial as it is.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_QRCODE_DEVICE -> {
                    // The activity for result was successful
                    val targetQrCode =
                        data?.getStringExtra("qr_code_result")
                    // A missing extra gives null, which leaves the serial field empty so the
                    // serial check in attemptAddDevice then fails.
                    fillScanInfo("", targetQrCode)
                }
                REQUEST_BARCODE_DEVICE -> {
                    val targetBarCode =
                        data?.getStringExtra("bar_code_result")
                    fillScanInfo("", targetBarCode)
                }
            }
        }
    }

    /**
     * Only the value is used; label is ignored.
     */
    private fun fillScanInfo(label: String, value: String?) {
        requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(value)
    }

    /**
     * Checks the serial first and the name second. When both fail, the name message and focus win
     * because they are assigned last.
     */
    private fun attemptAddDevice() {
        val deviceName = requireView().findViewById<SearchEditText>(R.id.edt_device_name)
            ?.text.toString().trim()
        val deviceSerial = requireView().findViewById<SearchEditText>(R.id.device_serial)
            ?.text.toString().trim()
        var cancel = false
        var focusView: View? = requireView().findViewById<SearchEditText>(R.id.edt_device_name)
        var msgAlert = ""
        // Check for a valid serial, if the user entered one.
        if (TextUtils.isEmpty(deviceSerial)) {
            msgAlert = getString(R.string.error_field_required)
            focusView = requireView().findViewById(R.id.device_serial)
            cancel = true
        }
        // Check for a valid name, if the user entered one.
        if (TextUtils.isEmpty(deviceName)) {
            msgAlert = getString(R.string.device_name_invalid)
            focusView = requireView().findViewById(R.id.edt_device_name)
            cancel = true
        } else if (!VerifyUtils.isMatchingNameRegex(deviceName.trim())) {
            msgAlert = getString(R.string.device_name_not_allow_contain_special_character)
            focusView = requireView().findViewById(R.id.edt_device_name)
            cancel = true
        }
        if (cancel) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification), msgAlert
            )
            focusView?.requestFocus()
        } else {
            // The mac comes from the parent controller's gateway class uid, and both values fall
            // back to "" when mIrDevice or its fields are null.
            val mac = mIrDevice?.configurationGatewayClass?.uid ?: ""
            val parentIrToken = mIrDevice?.deviceToken ?: ""
            doAddDevice(mac, deviceName, deviceSerial, parentIrToken)
        }
    }

    private fun doAddDevice(
        mac: String,
        nameDevice: String,
        serial: String,
        parentIrToken: String
    ) {
        showProcessDialog()
        val brand = mDeviceController?.brand ?: ""
        val brandCode = mDeviceController?.brandCode ?: ""
        // The toggle flag is wrapped in MetadataIr and turned into a JSON string with mGson.
        val metadataIr = MetadataIr(mToggleEnable)
        // The toggle flag is sent twice: as the toggle field and inside this JSON metadata.
        val metadataIrJson = mGson.toJson(metadataIr)

        // The serial fills both hardwareId and hardwareid, and ir_codeset and ir_type rely on the
        // "" defaults set in onViewCreated.
        val configIrRequest = ConfigIrRequest(
            hardwareId = serial,
            hardwareid = serial,
            ir_type = mIrType!!,
            ir_model = brand,
            ir_codeset = mCodeSet!!,
            brandCode = brandCode,
            toggle = mToggleEnable,
            metadata = metadataIrJson
        )

        // An empty stored value selects SiteWhere, which also receives the serial and the parent
        // controller token; a non-empty value selects openHAB, which receives only the request,
        // mac and name.
        val gatewayIp = AppTokenManager.getInstance().getGatewayPw(context) ?: ""
        if (gatewayIp.isEmpty()) {
            mAddDeviceSwService.addIrDeviceToSiteWhere(
                configIrRequest,
                serial,
                nameDevice,
                mac,parentIrToken,
                this
            )
        } else {
            // The IP and thing type are set on the service before addThingToOpenHab is called.
            mAddDeviceOpenhabService.setOpenHabIp()
            mAddDeviceOpenhabService.setThingType(ThingType.IrDevice)
            mAddDeviceOpenhabService.addThingToOpenHab(configIrRequest,mac, nameDevice, this)
        }
    }

    /**
     * Dismisses the progress dialog before showing the success dialog.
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
        // On OK it posts MsgAddDevice with the IR device type to EventBus subscribers, then calls
        // backFragment(4).
        acceptDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                val msgAddDevice = MsgAddDevice(true, ThingType.IrDevice.type)
                EventBus.getDefault().post(msgAddDevice)
                backToDeviceFragment()
            }
        })
        // Shown with the child fragment manager, so the dialog belongs to this fragment.
        acceptDialog.show(childFragmentManager, "Add Device")
    }

    private fun backToDeviceFragment() {
        backFragment(4)
    }

    override fun onDeviceAddOpenHabFailed() {
        // Passes an empty message, so showErrorProcess always picks either the gateway-unreachable
        // text or the retry text.
        showErrorProcess("")
    }

    override fun onDeviceExist() {
        dismissProcessDialog()
        AppUtils.showAlertMsg(
            context, getString(R.string.notification),
            getString(R.string.add_device_302_error)
        )
    }

    override fun onDeviceCannotEditable() {
        dismissProcessDialog()
        AppUtils.showAlertMsg(
            context, getString(R.string.notification),
            getString(R.string.device_cannot_edit)
        )
    }

    override fun onDeviceDeleteSuccess() {

    }

    override fun onDeviceDeleteFail() {

    }

    override fun onDeviceBindFail(errorCode: String) {
        // Only error codes containing "400" or "417" show the 400 message and dismiss the progress
        // dialog.
        if (errorCode.contains("400") || errorCode.contains("417")) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.add_device_400_error)
            )
            dismissProcessDialog()
        }
    }

    /**
     * Dismisses the dialog before the isAdded check, so it closes even when no alert can be shown.
     * With a stored gateway value and the openHAB connection not open it shows
     * cannot_connect_gateway; otherwise it shows msg, or retry_process when msg is null or empty,
     * for example "" with an open connection gives retry_process.
     */
    private fun showErrorProcess(msg: String?) {
        dismissProcessDialog()
        if (!isAdded) return

        activity?.runOnUiThread {
            val service = OpenhabConnectService.getInstance()
            val isConnectOpen = service.isConnectOpen
            val ipGateway = AppTokenManager.getInstance().getGatewayPw(requireContext())

            val messageToDisplay =
                if (!isConnectOpen && ipGateway.isNotEmpty()) {
                    getString(R.string.cannot_connect_gateway)
                } else {
                    if (msg.isNullOrEmpty()) {
                        getString(R.string.retry_process)
                    } else {
                        msg
                    }
                }
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                messageToDisplay
            )
        }

    }

    /**
     * Handled the same way as the other success callbacks; the returned entity is not used.
     */
    override fun onDeviceWifiAddSuccess(deviceEntity: DeviceEntity?) {
        dismissProcessDialog()
        showDialogConfirm()
    }

    override fun onDeviceAddSwSuccess() {
        dismissProcessDialog()
        showDialogConfirm()
    }

    override fun onDeviceAddSwFailed(message: String) {
        // The SiteWhere failure message is passed through, so it is shown unless the
        // gateway-unreachable case applies.
        showErrorProcess(message)
    }
}
