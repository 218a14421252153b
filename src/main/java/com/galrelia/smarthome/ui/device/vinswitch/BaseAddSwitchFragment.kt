/*
 * Base screen for choosing a switch or sensor type to add, either by tapping a list row or from a
 * scanned QR code result shared through an activity-scoped view model. Subclasses supply the title
 * and the accepted QR types, and fill mListSensorInfo and the adapter in getListSensors. Both
 * paths meet in checkOpenhabAvailable, which needs a stored gateway password and IP and then
 * probes the openHAB connection behind a progress dialog. On success it opens
 * SwitchZigbeeScanFragment with the chosen name, mode and thing type plus the isReplace flag. On
 * failure it shows an alert and calls startThreadGetIp.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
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
import com.galrelia.smarthome.service.adddevice.IQrCodeMatchService
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.device.addble.SensorTypeAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

abstract class BaseAddSwitchFragment : BaseFragment(),
    View.OnClickListener,
    SensorTypeAdapter.ItemClickListener,
    IQrCodeMatchService {
    /**
     * Subclasses add entries in getListSensors. It is recreated empty in onViewCreated just before
     * that call, so each new view starts from an empty list.
     */
    protected var mListSensorInfo: MutableList<SensorTypeInfo>? = null
    protected var mSensorTypeAdapter: SensorTypeAdapter? = null
    /**
     * Scoped to the activity, so a result set from another screen of the same activity reaches
     * this fragment; it is created on first access.
     */
    private val mQrVm: QrCodeResultViewModel by lazy {
        ViewModelProvider(requireActivity()).get(QrCodeResultViewModel::class.java)
    }


    companion object {
        const val CODE_ADD = 999
    }

    /**
     * Handed on to SwitchZigbeeScanFragment, so setIsReplace must run before a type is chosen.
     */
    private var isReplace: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the dialog text shown later by showProcessDialog while the connection check
        // runs.
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_sensor_type, container, false)
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // underneath.
        view.setOnTouchListener { _, _ -> true}
        return view
    }

    abstract fun getTitle(): String
    abstract fun getListSensors()
    abstract fun isRightFromQrCode(type: String): Boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view,getTitle())
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)

        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_sensor_type)?.layoutManager = linearLayoutManager
        mSensorTypeAdapter = SensorTypeAdapter(requireContext())
        mSensorTypeAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_sensor_type)?.adapter = mSensorTypeAdapter
        // The adapter and the empty list must exist before getListSensors, which adds to the list
        // and passes it to the adapter.
        mListSensorInfo = mutableListOf()

        getListSensors()
        // LiveData hands a new observer its latest value, so a result set before this view existed
        // is processed right away.
        mQrVm?.result?.observe(viewLifecycleOwner, Observer {
            it?: return@Observer
            // A missing type becomes "", which a subclass rejects unless it accepts that value.
            val type = it?.type ?: ""
            if (!isRightFromQrCode(type)) {
                return@Observer
            }
            // The whole result is stored as JSON under "qrcode" before matching starts.
            PreferencesUtiles.setSpString(context, "qrcode", mGson.toJson(it))
            onMatchType(type)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the listener and the adapter so they do not outlive the destroyed view.
        mSensorTypeAdapter?.setItemClickListener(null)
        mSensorTypeAdapter = null
    }

    override fun getDarkMode(): Boolean = false
    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.btn_back-> backFragment(1)
        }
    }

    override fun onItemClick(position: Int) {
        // ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return
            lastClickTime = SystemClock.elapsedRealtime()

        // A null item falls through to checkOpenhabAvailable, which shows a device-not-exist
        // error.
        val info = mSensorTypeAdapter?.getItem(position)
        Log.d(getName(), "onItemClick position:${position}; mode:${info?.mode}; thingType: ${info?.thingType }; type: ${info?.type }; name:${info?.name}")

        checkOpenhabAvailable(info)
    }

    /**
     * The checks run in order: null info, then gateway password, then IP. Only when all three pass
     * is the asynchronous connection probe started.
     */
    open fun checkOpenhabAvailable(info: SensorTypeInfo?) {
        if (info == null) {
            showError(getString(R.string.device_not_exist))
            return
        }
        val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val openhabPw = AppTokenManager.getInstance().getGatewayPw(context)
        // Because the password is checked first, a missing password only alerts and does not start
        // the IP lookup.
        if (TextUtils.isEmpty(openhabPw)) {
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.must_be_add_gw_to_use))
            return
        }
        // With no stored IP, the user is alerted and startThreadGetIp is started; the user has to
        // choose the type again afterwards.
        if (TextUtils.isEmpty(ip)) {
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.add_gateway_and_restart))
            startThreadGetIp()
            return
        }
        // Both callbacks dismiss this dialog before navigating or alerting.
        showProcessDialog()
        checkOpenHabAvailable(object: IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                handleGoScreenAvailOpenHab(info)
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()

            }
        })
    }

    /**
     * Null name, mode or thingType are passed as "".
     */
    protected fun handleGoScreenAvailOpenHab(info: SensorTypeInfo) {
        Log.d(getName(), "handleGoScreenAvailOpenHab name:${info.name}; mode:${info.mode}; thingType:${info.thingType }")
        FragmentUtils.addFragment(
            fragmentManager, SwitchZigbeeScanFragment.newInstance(
                info.name?:"", info.mode ?: "", info.thingType ?: ""
            ).also {
                it.setisReplace(isReplace)
            }, com.mukesh.R.id.content, true
        )
    }

    protected fun handleGoScreenNotOpenHab() {
        // getString needs an attached fragment, so a result that arrives after detaching is
        // dropped.
        if (activity == null) {
            return
        }
        AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.wng_check_zigbee_connection))
        startThreadGetIp()
    }

    override fun onMatchType(type: String) {

        // Maps the QR type to a SensorTypeInfo; when it returns null, a data-invalid alert is
        // shown and nothing else happens.
        val info = QrCodeAddDeviceService.getInfoFromType(context, type)
        if (info == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
        } else {
            checkOpenhabAvailable(info)
        }
    }

    fun setIsReplace(isReplace: Boolean) {
        this.isReplace = isReplace
    }


}
