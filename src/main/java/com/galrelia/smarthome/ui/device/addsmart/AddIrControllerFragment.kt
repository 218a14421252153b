/*
 * Lets the user name a set of IR devices and register them as one home device, then pushes MQTT
 * broker settings to the hardware. newInstance packs the IR list and thing type into arguments,
 * which onViewCreated reads back. The add button checks the name against the home's devices
 * observed from DeviceViewModel. It then registers the thing at openHAB when isOpenHabAvailable is
 * true, or at SiteWhere otherwise. Either success leads to processPostData, then
 * handleRequestData, then the MQTT callbacks, and any failure on that path goes to
 * showErrorProcess, which removes the registered thing; only the first IR device's MAC and IP are
 * used.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.galrelia.smarthome.service.model.device.IrDeviceInfo
import com.galrelia.smarthome.service.model.thing.openhab.ConfigStdRequest
import com.galrelia.smarthome.service.smartconfig.IrEstablishImpl
import com.galrelia.smarthome.service.smartconfig.IrEstablishListener
import com.galrelia.smarthome.service.smartconfig.IrEstablishService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.logD
import org.greenrobot.eventbus.EventBus

/**
 * The fragment is the listener for all three services it creates in onCreate: IrEstablishImpl gets
 * it in its constructor, and the two add services get it with each add call.
 */
class AddIrControllerFragment : BaseFragment(), View.OnClickListener, AddDeviceOpenhabListener,
    AddDeviceSiteWhereListener, IrEstablishListener {

    private lateinit var mAdapter: DeviceIrAdapter

    /**
     * Starts empty in onCreate and is replaced from the arguments; the add and post steps index
     * element 0, so it must hold at least one device with a non-null mac and ip before the add
     * button is pressed.
     */
    private lateinit var mListDevice: List<IrDeviceInfo>

    private lateinit var mSmartService: IrEstablishService

    private var isDeviceExist: Boolean = false

    private lateinit var mAddOpenhabService: AddDeviceOpenhabService

    private lateinit var mDeviceViewModel: DeviceViewModel

    /**
     * Filled only by the DeviceViewModel observer in onViewCreated and read by isNameExist.
     */
    private lateinit var mDevices: List<DeviceEntity>
    private lateinit var mAddSwService: AddDeviceSiteWhereService
    /**
     * Set by onDeviceWifiAddSuccess when SiteWhere creates the device; deleteThing uses it to pick
     * the backend to delete from, then clears it.
     */
    private var mDeviceAddedSw: DeviceEntity? = null

    /**
     * Must hold the name of a ThingType constant, because callOpenHab and callSw pass it to
     * ThingType.valueOf, which throws IllegalArgumentException for any other string.
     */
    private var mThingType: String? = ""
    override fun getName(): String {
        return AddIrControllerFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing), false)
        mListDevice = arrayListOf()

        mAddOpenhabService = AddDeviceOpenhabImpl(requireContext())

        mAddSwService = AddDeviceSiteWhereImpl(requireActivity())

        mSmartService = IrEstablishImpl(activity, this)

        // Runs once per fragment creation, before any add; attemptAddDevices and processPostData
        // later branch on isOpenHabAvailable.
        checkOpenHabAvailable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_ir, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_new))
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_add).setOnClickListener(this)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_ir_info).layoutManager =
            layoutManager
        mAdapter = DeviceIrAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_ir_info).adapter = mAdapter
        val token = AppTokenManager.getInstance().getHomeToken(context)

        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The observer is bound to the view lifecycle, and each emission replaces the whole list
        // used for the duplicate-name check.
        mDeviceViewModel.getDeviceHome(token).observe(viewLifecycleOwner, Observer {
            mDevices = it
        })

        arguments?.apply {
            (getParcelableArray(IR_DEVICE)!!.map { it as IrDeviceInfo }.toTypedArray()).also {
                // The fallback is used only when the bundle has no DEVICE_TYPE key; newInstance
                // always writes one.
                mThingType = getString(DEVICE_TYPE, ThingType.SensorEnvironment.type)
                try {
                    setupName("Smart IR")
                    setupIrDevices(it)
                } catch (exception: NullPointerException) {
                    LogUtils.e(exception.message)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mSmartService.disposeTimer()
    }

    private fun setupName(name: String) {
        requireView().findViewById<EditText>(R.id.name_device)?.apply {
            setText(name)
        }
    }

    private fun setupIrDevices(irInfo: Array<IrDeviceInfo>) {
        mListDevice = irInfo.toList()
        mAdapter.setDatas(mListDevice)
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.btn_back) {
            backFragment(1)
        } else if (view?.id == R.id.btn_add) {
            attemptAddDevices(mListDevice)
        }
    }

    private fun attemptAddDevices(irInfo: List<IrDeviceInfo>) {
        // The text is trimmed, so a name of only spaces counts as empty and is rejected.
        val name = requireView().findViewById<EditText>(R.id.name_device)?.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.device_name_invalid)
            )
            return
        }

        if (isNameExist(name)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.device_exist)
            )
            return
        }

        // The progress dialog stays up until a success or failure callback dismisses it.
        showProcessDialog()

        /**Add Openhab**/
        if (isOpenHabAvailable()) {
            callOpenHab(irInfo, name)
            return
        }
        /**Add SW*/
        callSw(irInfo, name)
    }

    private fun callOpenHab(irInfo: List<IrDeviceInfo>, name: String) {
        mAddOpenhabService.setOpenHabIp()
        mAddOpenhabService.setThingType(ThingType.valueOf(mThingType!!))

        // The first device's MAC fills both constructor arguments.
        val configStdRequest = ConfigStdRequest(
            irInfo[0].mac!!,
            irInfo[0].mac!!
        )
        mAddOpenhabService.addThingToOpenHab(
            configStdRequest,
            irInfo[0].mac,
            name,
            this
        )
    }

    private fun callSw(irInfo: List<IrDeviceInfo>, name: String) {
        mAddSwService.setThingType((ThingType.valueOf(mThingType!!)))
        mAddSwService.addThingToSiteWhere(
            irInfo[0].mac, name, AppTokenManager.getInstance().getGatewayPw(
                context
            ), this
        )
    }

    private fun isNameExist(name: String): Boolean {
        // Null names are skipped, and both sides are lowercased, so an existing "Smart IR" rejects
        // a new "smart ir".
        val list =
            mDevices.filter { it?.deviceName != null }.map { it.deviceName.toLowerCase() }
        logD(this, "isNameExist $name")
        return list.contains(name.toLowerCase())
    }

    override fun onDeviceAddOpenHabSuccess() {
        processPostData()
    }

    private fun showDialogConfirm() {
        AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.add_device_success),
            getString(R.string.ok)
        ).apply {
            setConfirmListener(object :
                AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    // The event is posted before navigating back, so subscribers learn that a
                    // device was added.
                    EventBus.getDefault().post(MsgAddDevice(true))
                    backToDeviceFragment()
                }
            })
        }.also {
            it.show(activity?.supportFragmentManager!!, "Add Device")
        }
    }

    private fun backToDeviceFragment() {
        backFragment(4)
    }

    override fun onDeviceAddOpenHabFailed() {
        isDeviceExist = false
        // Routing through showErrorProcess also deletes the thing just registered.
        showErrorProcess("")
    }

    override fun onDeviceExist() {
        isDeviceExist = true
        dismissProcessDialog()
        AppUtils.showAlertMsg(
            context, getString(R.string.notification), getString(
                R.string.add_device_302_error
            )
        )
    }

    override fun onDeviceCannotEditable() {
        isDeviceExist = false
        dismissProcessDialog()
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            getString(R.string.device_cannot_edit)
        )
    }

    override fun onDeviceBindFail(error_code: String) {
        // This is a substring match, so "HTTP 417" shows the alert. Other codes, such as "500",
        // show nothing and leave the progress dialog open.
        if (error_code.contains("400") || error_code.contains("417")) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.add_device_400_error)
            )
            dismissProcessDialog()
        }
    }

    override fun onDeviceDeleteSuccess() {
        isDeviceExist = false
    }

    override fun onDeviceDeleteFail() {
        isDeviceExist = false
    }

    /**
     * Any failure after the add call removes the thing, by the first device's MAC at the gateway or
     * at SiteWhere where it was added there, so a retry starts clean.
     */
    private fun showErrorProcess(msg: String) {
        dismissProcessDialog()
        deleteThing(mListDevice[0].mac!!)
        // With no activity attached the alert is skipped; an empty msg falls back to the retry
        // text.
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                msg.ifEmpty { getString(R.string.retry_process) })
        }
    }

    private fun deleteThing(mac: String) {
        // A recorded SiteWhere device is deleted through the SiteWhere service. Otherwise the
        // thing is deleted from openHAB by MAC, with this fragment receiving onDeviceDeleteSuccess
        // or onDeviceDeleteFail.
        mDeviceAddedSw?.let { mAddSwService.deleteDevice(it) } ?: mAddOpenhabService.deleteThing(mac, this)
        mDeviceAddedSw = null
    }

    override fun onDeviceWifiAddSuccess(device: DeviceEntity?) {
        // The entity is stored only so a later failure can delete it; success continues through
        // onDeviceAddSwSuccess.
        mDeviceAddedSw = device
    }

    override fun onDeviceAddSwSuccess() {
        processPostData()
    }

    override fun onDeviceAddSwFailed(message: String) {
        // showErrorProcess needs context and string resources, so it returns without cleanup if
        // the fragment is detached.
        if (!isAdded) return
        showErrorProcess(message)
    }

    override fun onPostDataSuccess() {
        // The device accepted the settings, so the same IP is handed on; connectMqttSuccess or
        // connectMqttFail ends the flow.
        mSmartService.handleRequestData(mListDevice[0].ip!!)
    }

    override fun onPostDataError() {
        showErrorProcess("")
    }

    override fun connectMqttSuccess() {
        dismissProcessDialog()
        showDialogConfirm()
    }

    override fun connectMqttFail() {
        showErrorProcess("")
    }

    private fun processPostData() {
        // The command has five comma-separated fields: backend flag, broker host, port with the
        // colon stripped, user, and password. With openHAB available it begins
        // "1,openhabianpi,8883,admin,". Otherwise it begins "0,mqtt-broker.example,32123,admin,".
        val commandSend =
            "${if (isOpenHabAvailable()) "1" else "0"},${if (isOpenHabAvailable()) "openhabianpi" else "mqtt-broker.example"},${if (isOpenHabAvailable()) ":8883".replace(":", "") else ":32123".replace(":", "")},admin,MQTT_PASSWORD_PLACEHOLDER"

        /**Post Data Mqtt to Device*/
        // The trailing password is left out of the log
        LogUtils.d("Data Send: ${commandSend.substringBeforeLast(",")}")

        // The reply comes back as onPostDataSuccess or onPostDataError.
        mSmartService.postData(commandSend, mListDevice[0].ip!!)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    companion object {

        private const val IR_DEVICE = "ir_device"
        private const val DEVICE_TYPE = "device_type"

        /**
         * The default type is a ThingType constant name, which is the form valueOf expects later.
         */
        fun newInstance(type: String = ThingType.SensorEnvironment.name, data: List<IrDeviceInfo>) =
            AddIrControllerFragment().apply {
                arguments = Bundle().apply {
                    // The list is stored as a parcelable array, and onViewCreated casts each
                    // element back to IrDeviceInfo.
                    putParcelableArray(IR_DEVICE, data.toTypedArray())
                    putString(DEVICE_TYPE, type)
                }
            }
    }
}
