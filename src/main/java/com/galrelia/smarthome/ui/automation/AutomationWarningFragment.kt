/*
 * Shows the warning screen for an automation notification: the home's sensor-like devices are
 * listed, the sensors named in the notification are marked, and buttons open a contact list, a
 * camera, or close the screen. newInstance stores the NotificationModel and a flag for whether the
 * screen came from the system notification, and onCreateView reads them back and builds the list
 * adapter. onViewCreated then calls getListDevice, first waiting briefly for device types if none
 * are cached. getListDevice fills mDeviceInHomes (all devices) and mDeviceEntities (sensor-like
 * ones) off the main thread, and handleResponse shows them on the main thread. The camera button
 * searches mDeviceInHomes, so it finds a camera only after a load has finished; an HTTP 401 from
 * the device call logs the user out.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.installations.FirebaseInstallations
import com.galrelia.smarthome.R
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.event.device.MsgOpenCameraFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.model.openid.UserFirebaseRequest
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.chart.BrightnessChartFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment
import com.galrelia.smarthome.ui.device.sensor.SensorBaseFragment
import com.galrelia.smarthome.ui.device.sensor.env.EnvironmentSensorFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.ui.notification.NotificationActivity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.UserPreferencesUtils
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.awaitResponse

/**
 * Receives list row clicks from AutomationWarningDeviceAdapter and clicks from the camera, contact
 * and action views through the same onClick.
 */
class AutomationWarningFragment : BaseFragment(), View.OnClickListener,
    AutomationWarningDeviceAdapter.ItemClickListener {
    private var Model: DeviceViewModel? = null
    private var mRootView: View? = null
    private var mHomeToken: String? = null
    private var mListDevice: RecyclerView? = null
    /**
     * Sensor-like subset of the home's devices, written on the Default dispatcher in getListDevice
     * and read on the main thread by handleResponse.
     */
    var mDeviceEntities: MutableList<DeviceEntity>? = null
    var mDeviceAdapter: AutomationWarningDeviceAdapter? = null
    /**
     * Every device returned by the last successful load; handleDeviceFromServer looks up the
     * camera here.
     */
    var mDeviceInHomes: MutableList<DeviceEntity>? = null
    /**
     * Only the reference is volatile; onViewCreated appends to this list from a background
     * coroutine, and that adds no locking to the list itself.
     */
    @Volatile
    var mDeviceTypes:MutableList<IconDeviceType> = mutableListOf<IconDeviceType>()

    private var mNotifyModel: NotificationModel? = null
    /**
     * Held weakly so this fragment does not keep the camera fragment alive; startCamera reuses it
     * only while it is still reachable.
     */
    private var newCameraFragment: WeakReference<NewCameraFragment>? = null
    /**
     * Chooses the path in startCamera: post an event and close, or add the camera fragment inside
     * NotificationActivity.
     */
    private var openFromNotifySystem = false

    companion object {
        const val FRAGMENT_TAG = "AutomationWarningFragment"
        private const val KEY_NOTIFY_MODEL = "notify_model"
        private const val KEY_OPEN_FROM_NOTIFY_SYSTEM = "KEY_OPEN_FROM_NOTIFY_SYSTEM"
        /**
         * A null openFromNotifySystem is stored as false, and the model is stored with
         * putSerializable, so NotificationModel must be Serializable.
         */
        fun newInstance (notifyModel: NotificationModel, openFromNotifySystem: Boolean? = false): AutomationWarningFragment {
            val fragment = AutomationWarningFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_NOTIFY_MODEL, notifyModel)
            bundle.putBoolean(KEY_OPEN_FROM_NOTIFY_SYSTEM, openFromNotifySystem ?: false)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_automation_warning, container, false)
        initProgressDialog()
        // Returning true consumes every touch on the root, so touches do not pass through to
        // fragments added beneath this one.
        mRootView?.setOnTouchListener { _, _ -> true }

        // getListDevice reads both tokens again itself and does not use this field.
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)

        setMarginStatusBar(mRootView!!, R.id.height_status_bar)

        setTitle(mRootView, getString(R.string.warning))

        // Without arguments mNotifyModel stays null, and the sensors, phones and camera lookups
        // then behave as if those fields were empty.
        if (arguments != null) {
            // The cast expects arguments built by newInstance; a missing model under this key
            // would throw here.
            mNotifyModel = requireArguments().getSerializable(KEY_NOTIFY_MODEL) as NotificationModel
            openFromNotifySystem = requireArguments().getBoolean(KEY_OPEN_FROM_NOTIFY_SYSTEM)
        }

        val cancelBtn = mRootView?.findViewById<View>(R.id.img_cancel)
        cancelBtn?.setOnClickListener {
            backFragment(1)
        }

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mListDevice = mRootView?.findViewById(R.id.list_room)
        mListDevice!!.layoutManager = layoutManager
        // When the icon type cache is empty, init starts loading and mDeviceTypes stays empty;
        // onViewCreated then fills it after a delay.
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        if (mDeviceTypes.isEmpty()) {
            IconDeviceTypeService.initIconDeviceTypes(requireActivity())
        }
        mDeviceAdapter = AutomationWarningDeviceAdapter(context).also { it.setItemClickListener(this) }
        mListDevice!!.adapter = mDeviceAdapter
        // Infrared types go to the adapter before icon types, and only when that list is
        // non-empty.
        val irDeviceTypes = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (irDeviceTypes.isNotEmpty()) {
            mDeviceAdapter?.addListDeviceType(irDeviceTypes)
        }
        mDeviceAdapter?.addIconDeviceTypes(mDeviceTypes)

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.btnCamera)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.skip)
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        )
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btnContact)?.setOnClickListener(this)


        // Devices are loaded at once when types are cached; otherwise both type services are
        // started and the load waits for the delayed block below.
        if(mDeviceTypes.isNotEmpty()) {
            getListDevice()
        } else{
            IconDeviceTypeService.initIconDeviceTypes(requireActivity())
            IrDeviceTypeService.initInfraredDeviceTypes(requireActivity())
            // Runs in the fragment's coroutine scope from BaseFragment; the delay is a fixed wait
            // and does not check whether loading finished.
            launch {
                withContext(Dispatchers.Default) {
                    // give the device type services time to load before reading their lists
                    delay(300)
                    mDeviceTypes.addAll(IconDeviceTypeService.getIconDeviceTypeList())
                    withContext(Dispatchers.Main) {
                        // Runs on the main thread. getListDevice starts its own IO coroutine for
                        // the network call.
                        getListDevice()
                        mDeviceAdapter?.addIconDeviceTypes(mDeviceTypes)
                        mDeviceAdapter?.addListDeviceType(IrDeviceTypeService.getInfraredDeviceTypeList())
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mRootView = null
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the camera fragment so a later attach builds a fresh one.
        newCameraFragment?.clear()
    }


    /**
     * Must run on the main thread because it touches views. The adapter is cleared first so
     * repeated loads do not duplicate rows; with no sensor-like devices it shows textNoDevice and
     * marks nothing. getListDevice only calls this when the server returned devices, so an empty
     * server list leaves the adapter and textNoDevice unchanged.
     */
    fun handleResponse() {
        mDeviceAdapter!!.clear()
        if (mDeviceEntities == null || mDeviceEntities?.isEmpty() == true) {
            requireView().findViewById<TextView>(R.id.textNoDevice).visibility = View.VISIBLE
            return
        }

        // Sorted by name before display, then displayDeviceWarning marks the notified sensors in
        // the rows just added.
        mDeviceEntities = DeviceUtils.sortListDeviceByName(mDeviceEntities!!)
        mDeviceAdapter!!.addDatas(mDeviceEntities)
        displayDeviceWarning()
    }

    /**
     * Does nothing once the fragment is destroyed. It shows the swipe refresh and a progress
     * dialog with a 10000 ms timeout, then on IO asks for assignments from offset 0 with a size of
     * 500 using fresh access and home tokens. Results are enriched with areas and device types
     * before filtering. Failing codes other than 401 show nothing beyond closing the dialog, and
     * exceptions show a system error alert.
     */
    fun getListDevice() {
        if (this.isDestroyed()) return
        getSwipeLayout()?.isRefreshing = true

        //get All Device
        showProcessDialog(false, timeout = 10000L)
        launch(Dispatchers.IO) {
            var call: Call<DeviceEntityResponse>? = null
            var accessToken = AppTokenManager.getInstance().getAccessToken(context)
            var homeToken = AppTokenManager.getInstance().getHomeToken(context)
            call = ApiUtils.getDeviceService().getListAssignments(accessToken, homeToken, 0, 500)
            val baseURL = call.request().url()
            LogUtils.d("URL deviceApi: $baseURL")
            try {
                val res = call.awaitResponse()
                if(res.isSuccessful) {
                    val deviceEntityResponse = res.body()
                    // A missing body or data gives null here, which skips all processing below.
                    val serverDevices = deviceEntityResponse?.data?.assignmentList as MutableList<DeviceEntity>?
                    if (serverDevices != null && serverDevices.isNotEmpty()) {
                        // Area rooms and mDeviceTypes are merged into the server devices before
                        // filtering, so the type tokens tested below are the updated ones.
                        val areas = getListAreaRooms()
                        val listDevices = getUpdateAreaAndDeviceType(serverDevices, areas, mDeviceTypes)
                        if (listDevices != null && listDevices.isNotEmpty()) {
                            launch {
                                withContext(Dispatchers.Default) {
                                    mDeviceInHomes = listDevices.toMutableList()
                                    // A device is kept when its type token contains the Sensor
                                    // type as a substring or equals one of the listed types; for
                                    // example, a token with the Sensor type inside a longer name
                                    // still passes.
                                    mDeviceEntities = listDevices.filter {
                                        (it.deviceTypeToken!!.contains(ThingType.Sensor.getType())
                                                || it.deviceTypeToken == ThingType.XiaomiLock.getType()
                                                || it.deviceTypeToken == ThingType.VinWaterLeak.getType()||
                                        it.deviceTypeToken == ThingType.MotionSensor.getType()||
                                        it.deviceTypeToken == ThingType.SmokeSensor.getType() ||
                                        it.deviceTypeToken == ThingType.LumiMotionSensor.getType() ||
                                        it.deviceTypeToken == ThingType.SensorEnvironment.getType() ||
                                        it.deviceTypeToken == ThingType.VirtualDevice.getType() ||
                                        it.deviceTypeToken == ThingType.VinSmartDimmer.getType() ||
                                        it.deviceTypeToken == ThingType.VinsmartRgbController.getType() ||
                                        it.deviceTypeToken == ThingType.LightPhilips.getType() ||
                                        it.deviceTypeToken == ThingType.LightPhilipsZigbee.getType() ||
                                        it.deviceTypeToken == ThingType.VinsmartSiren.getType())
                                    }.toMutableList()
                                    if (mDeviceEntities != null && mDeviceEntities!!.isNotEmpty()) {
                                        val listActiveSwitch = listDevices.filter { (!TextUtils.isEmpty(it.deviceTypeToken)
                                                && ThingType.VinsmartSwitch1.getType() == it.deviceTypeToken)
                                                || ThingType.VinsmartSwitch2.getType() == it.deviceTypeToken
                                                || ThingType.VinsmartSwitch3.getType() == it.deviceTypeToken
                                                || ThingType.VinsmartSwitch4.getType() == it.deviceTypeToken
                                                || ThingType.SmartPlug.getType() == it.deviceTypeToken
                                                || ThingType.VsmartPlug.getType() == it.deviceTypeToken
                                                || ThingType.XiaomiPlug.getType() == it.deviceTypeToken
                                        }.map { deviceAssigment -> deviceAssigment.configurationGatewayClass.uid }
                                    }
                                }
                                // Called only after both mDeviceInHomes and mDeviceEntities have
                                // been assigned on the Default dispatcher.
                                withContext(Dispatchers.Main) {
                                    handleResponse()
                                }
                            }
                        }
                    }
                } else if (res.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The Firebase token is removed from the server before the alert appears; the
                    // remaining logout steps wait until the user confirms.
                    launch(Dispatchers.Main)  {
                        handleRemoveAllFirebaseServer()
                        AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.message_401),
                            object : SingletonAlertDialog.AlertConfirmListener {
                                override fun onConfirm() {
                                    // Order on confirm: clear preferences, disconnect MQTT, delete
                                    // local tables, close all activities, then open login.
                                    PreferencesUtiles.removeAllPref(requireContext())
                                    MQTTServiceCommand.disconnect(requireContext())
                                    // GlobalScope keeps the table deletion running after this
                                    // fragment and its activity are gone.
                                    GlobalScope.launch(Dispatchers.IO) {
                                        DeleteTableService.deleteAllTable(requireActivity().application)
                                    }
                                    (requireActivity().application as SmartApplication).clearAllActivity()
                                    moveToLogin()
                                }
                            })
                    }
                }
            } catch (ex: Exception) {
                // Network and parsing errors show the alert only while the fragment is still added
                // to an activity.
                LogUtils.e(ex.message)
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.system_error))
                    }
                }
            } finally {
                // The dialog is dismissed in finally so it closes after success, HTTP failure or
                // exception alike.
                withContext(Dispatchers.Main) {
                    dismissProcessDialog()
                }
            }
            // Refreshing stops after the try block, so it also stops after a handled exception.
            withContext(Dispatchers.Main) {
                getSwipeLayout()?.isRefreshing = false
            }
        }
    }


    /**
     * The notification's sensors field is split on commas without trimming, so "a,b" marks "a" and
     * "b", while "a, b" passes " b" with a leading space. A null or empty field marks nothing.
     */
    private fun displayDeviceWarning() {
        val sensorsList = mNotifyModel?.sensors
        if (!TextUtils.isEmpty(sensorsList)) {
            val datas = sensorsList!!.split(",").toCollection(arrayListOf<String>())
            if (datas.isNotEmpty()) {
                mDeviceAdapter!!.addListDeviceWarning(datas)
            }
        }
    }

    /**
     * Contact opens even with no phones, passing an empty list; txt_action, labelled skip, closes
     * this screen; camera shows a no-camera dialog when camera_id is empty and otherwise searches
     * the loaded devices.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnContact -> {
                val listPhone:ArrayList<String>
                val phones = mNotifyModel?.phones
                if(!TextUtils.isEmpty(phones)) {
                    // Phones are split on commas like the sensors field, with no trimming.
                    val listPhoneSplit = phones!!.split(",").toTypedArray()
                    listPhone = listPhoneSplit.toCollection(arrayListOf<String>())
                } else {
                    listPhone = arrayListOf<String>()
                }
                transitToContactWarning(listPhone)
            }
            R.id.txt_action -> backFragment(1)
            R.id.btnCamera -> {
                try {
                    val cameraToken = mNotifyModel?.camera_id
                    if(TextUtils.isEmpty(cameraToken)) {
                        val dialog = AcceptDialog.newInstance(getString(R.string.notification), getString(R.string.auto_no_camera), getString(R.string.close))
                        val fragmentManager = fragmentManager
                        if (fragmentManager != null) {
                            // The dialog is shown only while a fragment manager exists, with an
                            // empty tag.
                            dialog.show(fragmentManager, "")
                        }
                    } else {
                        handleDeviceFromServer(cameraToken)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    private fun transitToContactWarning(listPhone: ArrayList<String>) {
        val contactWarningFragment = ContactWarningFragment.newInstance(listPhone)
        addFragment(contactWarningFragment)
    }

    /**
     * Uses add rather than replace, so this fragment stays beneath the new one; the back stack
     * entry is named after the class so Back pops it, and the same right-side animations play on
     * entering and popping.
     */
    fun addFragment(fragment: Fragment) {
        val fragmentManager = requireFragmentManager()
        val ft = fragmentManager.beginTransaction()
        ft.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_right,
            R.anim.enter_from_right,
            R.anim.exit_to_right
        )
        ft.add(R.id.container, fragment)
        ft.addToBackStack(fragment.javaClass.simpleName)
        ft.commit()
    }

    /**
     * Disables the camera button when the notification has no camera_id. With no loaded devices it
     * reports an invalid device. A given token picks the first device whose deviceToken matches;
     * without a token it picks the first Camera or VsmCamera device.
     */
    private fun handleDeviceFromServer(deviceToken: String?) {
        if (TextUtils.isEmpty(mNotifyModel?.camera_id)) {
            view?.findViewById<AppCompatButton>(R.id.btnCamera)?.isEnabled = false
        }
        if (mDeviceInHomes == null || mDeviceInHomes!!.isEmpty()) {
            handleDeviceCameraFound(null)
            return
        }
        if(deviceToken != null && !TextUtils.isEmpty(deviceToken)) {
            var devices = mDeviceInHomes!!.filter {
                (it?.deviceToken == deviceToken)
            }
            if(devices.isEmpty()) {
                handleDeviceCameraFound(null)
                return
            } else {
                handleDeviceCameraFound(devices[0])
                return
            }
        } else {
            //server not send camera_id
            var devices = mDeviceInHomes!!.filter {
                (it.deviceTypeToken == ThingType.Camera.getType()
                        || it.deviceTypeToken == ThingType.VsmCamera.getType())
            }
            if(devices.isEmpty()) {
                handleDeviceCameraFound(null)
                return
            } else {
                handleDeviceCameraFound(devices[0])
                return
            }
        }
    }


    /**
     * Checks the type again because a token match can hit a non-camera device; for example, a
     * token belonging to a sensor shows the invalid-device alert instead of opening a camera.
     */
    private fun handleDeviceCameraFound(deviceFound: DeviceEntity?) {
        if (deviceFound == null) {
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.device_automation_invalid))
            return
        }
        val deviceTypeToken = deviceFound.deviceTypeToken

        var list = mutableListOf<String>()
        list.add(ThingType.Camera.getType())
        list.add(ThingType.VsmCamera.getType())
        if (!list.contains(deviceTypeToken)) {
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.device_automation_invalid))
        } else {
            startCamera(deviceFound)
        }
    }

    /**
     * Outside the notification flow this screen closes and posts MsgOpenCameraFragment with
     * FRAGMENT_TAG for a subscriber to open the camera. In the notification flow the host must be
     * NotificationActivity, or the cast throws; the flag is set on it and the camera fragment is
     * added into R.id.content under a fixed tag.
     */
    private fun startCamera(deviceFound: DeviceEntity) {
        if(!openFromNotifySystem) {
            backFragment(1)
            EventBus.getDefault().post(MsgOpenCameraFragment(deviceFound, FRAGMENT_TAG))
        }
        else {
            (requireActivity() as NotificationActivity).shouldPostEventBus = true
            // Reuses the weakly held camera fragment if it is still alive; otherwise a new one is
            // created for this device.
            if (newCameraFragment?.get() == null) newCameraFragment =
                WeakReference(NewCameraFragment.newInstance(deviceFound))
            FragmentUtils.addFragment(fragmentManager,
                newCameraFragment?.get() ?: NewCameraFragment.newInstance(deviceFound), R.id.content, true, tag = "NewCameraFragment")
        }
    }


    /**
     * Row clicks from the adapter are ignored; list rows lead nowhere.
     */
    override fun onItemDeviceClick(position: Int) {
    }

    internal fun moveToLogin() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK starts login in a fresh task with no earlier
        // activities left.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Forces an installation token refresh and ignores its result. Without stored user data
     * nothing is sent; otherwise it removes the token for the username ("" when null) and
     * "ANDROID-" plus the Android id. The call runs synchronously on IO in GlobalScope. execute
     * returns on any HTTP status, so the instance id is deleted unless the request itself throws,
     * and all errors are swallowed.
     */
    internal fun handleRemoveAllFirebaseServer() {
        FirebaseInstallations.getInstance().getToken(true)
        val userData = UserPreferencesUtils.getUserData(activity) ?: return
        val username = userData.username?:""

        val userFirebaseRequest =
            UserFirebaseRequest(username, "ANDROID-" + AppUtils.getAndroidId(activity))
        val call = ApiUtils.getUserServiceOauth2().removeFirebaseToken(userFirebaseRequest)
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    call.execute()
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Routes a device to its detail screen by type token: LumiSensorHt as a substring opens the
     * brightness chart, and environment, door-like and water-leak types open their own screens. A
     * null fm does nothing, and other types do nothing. A null device makes the token check throw,
     * which is caught and shown as a system error alert.
     */
    private fun onItemDeviceClick(deviceAssignment: DeviceEntity?, context: Context, fm: FragmentManager?) {
        try {
            val deviceTypeToken = deviceAssignment?.deviceTypeToken

            when {
                fm == null ->{return}
                deviceTypeToken!!.contains(ThingType.LumiSensorHt.getType()) -> {
                    addFragment(BrightnessChartFragment())
                }
                (deviceTypeToken == ThingType.SensorEnvironment.getType()) -> {
                    addFragment(  EnvironmentSensorFragment.newInstance(deviceAssignment!!))
                }

                (deviceTypeToken == ThingType.VinDoorSensor.getType())
                        || (deviceTypeToken == ThingType.SensorMagnet.getType())
                        || (deviceTypeToken == ThingType.XiaomiLock.getType())
                        || (deviceTypeToken == ThingType.MotionSensor.getType())
                        || (deviceTypeToken == ThingType.SmokeSensor.getType())
                        || (deviceTypeToken == ThingType.LumiMotionSensor.getType())
                        || (deviceTypeToken == ThingType.XiaomiSmoke.getType()) -> {
                    // Passes true and openFromNotifySystem so the sensor detail screen knows how
                    // this warning screen was opened.
                    addFragment(SensorDetailFragment.newInstance(deviceAssignment!!, true, openFromNotifySystem))
                }
                (deviceTypeToken == ThingType.VinWaterLeak.getType())
                        || (deviceTypeToken == ThingType.XiaomiWaterLeak.getType()) -> {
                    addFragment(SensorBaseFragment.newInstance(deviceAssignment!!))
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
            AppUtils.showAlertMsg(context, context.getString(R.string.notification),
                context.getString(R.string.system_error)
            )
        }
    }

}
