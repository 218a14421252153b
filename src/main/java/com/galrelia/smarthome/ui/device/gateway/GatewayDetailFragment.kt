/*
 * Shows a gateway's detail screen, where the user can delete the gateway or open the reconnect
 * flow. Deletion runs as a chain. A confirm dialog leads to deleteGateway, which sends the current
 * area with the Remove action through updateArea. On success it clears local gateway data and
 * reloads roles. onDeleteSuccess then disconnects MQTT, stops the service and saves the area, and
 * handleSuccess finally removes related devices and leaves the screen. mAreaEntity and
 * mListDevices are filled by LiveData observers in onViewCreated and read later by the delete
 * chain. The reconnect button's visibility follows the MQTT status and MsgCheckConnectGw events,
 * and it stays hidden for admin, member and demo accounts.
 */
package com.galrelia.smarthome.ui.device.gateway

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.event.device.MsgCheckConnectGw
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice
import com.galrelia.smarthome.service.model.GatewayAction
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.view.SafeClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GatewayDetailFragment : DeviceBaseFragment() {

    /**
     * Message text for error code D0045. handleError compares server error strings against it to
     * treat a not-found gateway as already deleted.
     */
    private lateinit var deleteGatewayNotFound: String
    /**
     * Set from the "device_data" argument in onViewCreated and returned to the base class through
     * getDevice.
     */
    private var mGwDetail: DeviceEntity? = null
    /**
     * First parsed from the stored area JSON, then replaced by LiveData emissions. deleteGateway
     * edits it and sends it, and a successful response with data replaces it.
     */
    private var mAreaEntity: AreaEntity? = null
    /**
     * Starts as an empty list in onCreate and is replaced by the device LiveData.
     * deleteDeviceRelate filters it.
     */
    private var mListDevices: List<DeviceEntity>? = null
    /**
     * Lazily created on first use and scoped to this fragment through ViewModelProvider(this).
     */
    private val mAreaViewModel: AreaViewModel? by lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun getDevice(): DeviceEntity? {
        return mGwDetail
    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing), false)
        // Looked up once here so that handleError can do a plain string comparison.
        deleteGatewayNotFound = AppUtilsKotlin.getErrorMessage(
            requireActivity(),
            "D0045"
        )
        mListDevices = arrayListOf()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gateway_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.apply {
            setOnClickListener { backFragment(1) }
        }
        setupActionDevice()

        // Delete only opens a confirmation dialog; no request is sent until the user confirms.
        val button = requireView().findViewById<AppCompatButton?>(R.id.btn_delete)
        DeviceUtils.setPushDownAnim(
            button,
            SafeClickListener {
                this@GatewayDetailFragment.showConfirmDelete()
            })
        val button2 = requireView().findViewById<AppCompatButton?>(R.id.btn_reconnect)
        DeviceUtils.setPushDownAnim(
            button2,
            SafeClickListener {
                // Opens ChooseConnectionGatewayFragment in Reconnect mode in the R.id.content
                // container.
                FragmentUtils.replaceFragment(
                    requireFragmentManager(),
                    ChooseConnectionGatewayFragment.newInstance(DeviceUtils.GatewayCheckMode.Reconnect.mode),
                    R.id.content,
                    true
                )
            })

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Seeded from stored JSON so deleteGateway has an area even before the LiveData emits. A
        // null emission keeps the previous value.
        mAreaEntity = Gson().fromJson(AppTokenManager.getInstance().getArea(context), AreaEntity::class.java)
        mAreaViewModel?.getArea(homeToken)?.observe(viewLifecycleOwner, { entity ->
            entity?.let {
                mAreaEntity = it
            }
        })
        mDeviceViewModel?.getDeviceHome(homeToken)?.observe(viewLifecycleOwner, { list ->
            mListDevices = list
        })
        requireView().findViewById<ImageView>(R.id.img_gateway)?.apply {
            val drw = if (isNightMode) R.drawable.ic_detail_gateway_w else R.drawable.ic_detail_gateway
            setImageResource(drw)
        }
        // The title falls back to the generic gateway string when the device or its name is null.
        mGwDetail = arguments?.getSerializable("device_data") as DeviceEntity?
        setTitle(view, mGwDetail?.deviceName ?: getString(R.string.gateway))
        checkStateGw()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onViewCreated, so for restricted roles both buttons end up
        // hidden whatever checkStateGw set.
        hidingButtonAction()
    }

    private fun checkStateGw() {
        // A false status shows the reconnect button only for non-admin, non-member, non-demo
        // users. A true status always hides it.
        val mQosStatus = MqttStatusService.getStatus()
        requireView().findViewById<AppCompatButton>(R.id.btn_reconnect)?.apply {
            visibility = if (!mQosStatus) {
                if (isDemoAccount || isAdmin || isMember) View.GONE
                else View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private fun showConfirmDelete() {
        val dialog = ChooseDialog.newInstance(
            getString(R.string.delete_gateway),
            getString(R.string.delete_gw_msg)
        )
        dialog.setWarningMsg(getString(R.string.warning_gw_msg))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                deleteGateway()
            }

            override fun onCancel() {}
        })
        dialog.show(requireFragmentManager(), "DeleteConfirm")
    }

    /**
     * Guarded because refreshTokenCompleted can call this again after the fragment has been
     * detached.
     */
    private fun deleteGateway() {
        if (!isAdded) return

        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // The area type is chosen by its parent. For example, an area with parentAreaToken null or
        // "" is sent as area_home, and one with any parent token is sent as area_room.
        if (mAreaEntity?.parentAreaToken.isNullOrEmpty()) {
            mAreaEntity?.areaTypeToken = getString(R.string.area_home)
        } else {
            mAreaEntity?.areaTypeToken = getString(R.string.area_room)
        }
        mAreaEntity?.action = GatewayAction.Remove.action
        // Falls back to the stored gateway password when the area carries no gatewayId.
        if (mAreaEntity?.gatewayId.isNullOrEmpty()) {
            mAreaEntity?.gatewayId = AppTokenManager.getInstance().getGatewayPw(context)
        }
        val area = mAreaEntity
        val call = ApiUtils.getAreaService().updateArea(accessToken, homeToken, area)
        ApiCallListener.callApi(activity, call, API_NAME_DELETE_GATEWAY, object : ApiResponseListener<AreaResponse> {
            // After a token refresh the whole request is rebuilt, so it picks up the new access
            // token. The API name check makes sure only this call is retried.
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_DELETE_GATEWAY == strApiName) {
                    deleteGateway()
                }
            }

            override fun success(strApiName: String?, response: AreaResponse?) {
                // A null response or one with isSuccess false goes to handleError, which shows the
                // default delete error.
                if (response != null && response.isSuccess) {
                    if (response.data != null) {
                        this@GatewayDetailFragment.mAreaEntity = response.data
                    }
                    // Clears the stored gateway password and openhab_ip. Local tables are wiped
                    // and setAccountOpenhab runs only when the application is available.
                    AppTokenManager.getInstance().setGatewayPw(context, "")
                    PreferencesUtiles.setSpString(context, "openhab_ip", "")
                    activity?.application?.let {
                        DeleteTableService.deleteAllTable(it)
                        setAccountOpenhab()
                    }

                    // The MQTT shutdown in onDeleteSuccess starts only after the role list has
                    // been fetched.
                    getListRole({
                        this@GatewayDetailFragment.onDeleteSuccess()
                    }, true)
                } else {
                    handleError()
                }
            }

            override fun error(strApiName: String?, error: String?) { handleError(error) }

            override fun failure(strApiName: String?, message: String?) { handleError() }
        })
    }


    private fun onDeleteSuccess() {
        // launchWhenCreated ties the coroutine to the fragment lifecycle. The IO block stores the
        // area's gatewayId (or "" if none), then disconnects before stopping the service.
        lifecycleScope.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    AppTokenManager.getInstance().setGatewayPw(context, mAreaEntity?.gatewayId ?: "")
                    MQTTServiceCommand.disconnect(requireContext())
                    // Give the MQTT connection time to close before stopping the service
                    delay(4000)
                    this@GatewayDetailFragment.stopDeviceMqttService()
                    withContext(Dispatchers.Main) {
                        // The area is saved on the main thread. handleSuccess is called only from
                        // the completion callback, so the success dialog appears after the save.
                        mAreaViewModel?.updateAreaEntity(mAreaEntity, object : OnExecuteCompleteListener {
                            override fun onExecuteCompleted() {
                                handleSuccess()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Closes the progress dialog opened in deleteGateway; this is the last step of the success
     * path.
     */
    private fun handleSuccess() {
        dismissProcessDialog()
        val dialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.delete_device_successfully), getString(R.string.ok)
        )
        dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                // Related devices are deleted, MsgDeleteDevice is posted and the screen is popped
                // only after the user taps OK.
                this@GatewayDetailFragment.deleteDeviceRelate()
                EventBus.getDefault().post(MsgDeleteDevice(true, ThingType.Gateway.type))
                backFragment(1)
            }
        })
        dialog.show(requireFragmentManager(), "DeleteDevice")
    }

    private fun handleError(error: String? = null) {
        dismissProcessDialog()
        // A not-found error is handled like a finished deletion: stored gateway data and tables
        // are cleared and the user leaves the screen. Here no MQTT shutdown or setAccountOpenhab
        // runs. Any other error shows the server text, or the default message when the text is
        // null or empty.
        if (!error.isNullOrEmpty() && error == deleteGatewayNotFound) {
            AppUtils.showAlertMsg(
                requireContext(), "", "", object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        AppTokenManager.getInstance().setGatewayPw(context, "")
                        PreferencesUtiles.setSpString(context, "openhab_ip", "")
                        activity?.application?.let {
                            DeleteTableService.deleteAllTable(it)
                            getListRole({})
                        }
                        this@GatewayDetailFragment.deleteDeviceRelate()
                        EventBus.getDefault().post(MsgDeleteDevice(true, ThingType.Gateway.type))
                        backFragment(1)
                    }
                })
        } else {
            showError(error ?: getString(R.string.delete_gateway_error))
        }
    }

    /**
     * Runs in GlobalScope, so it is not cancelled when the fragment is popped right after it is
     * called. An empty or null device list returns at once.
     */
    private fun deleteDeviceRelate() = GlobalScope.launch {
        if (mListDevices.isNullOrEmpty()) return@launch

        coroutineScope {
            withContext(Dispatchers.IO) {
                // Keeps only AreaStatus, Coordinator and CoordinatorEmber devices. Each one is
                // passed to callApiDelete with false, one after another on the IO dispatcher.
                val list = this@GatewayDetailFragment.mListDevices?.filter {
                    (it.deviceTypeToken == ThingType.AreaStatus.type || it.deviceTypeToken == ThingType.Coordinator.type || it.deviceTypeToken == ThingType.CoordinatorEmber.type)
                }?.toList()
                if (!list.isNullOrEmpty()) {
                    for (item in list) {
                        callApiDelete(item, false)
                    }
                }
            }
        }
    }

    private fun hidingButtonAction() {
        if (isAdmin || isMember || isDemoAccount) {
            requireView().findViewById<AppCompatButton>(R.id.btn_delete)?.apply {
                visibility = View.GONE
            }
            requireView().findViewById<AppCompatButton>(R.id.btn_reconnect)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * POSTING delivers the event on the thread that posted it. A successful connection hides the
     * reconnect button, and a failed one shows it only for non-restricted roles.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgCheckConnectGw?) {
        if (null == result) return

        if (result.isConnectSuccess) {
            requireView().findViewById<AppCompatButton?>(R.id.btn_reconnect)?.apply {
                visibility = View.GONE
            }
        } else if (!isAdmin && !isMember && !isDemoAccount) {
            requireView().findViewById<AppCompatButton?>(R.id.btn_reconnect)?.apply {
                visibility = View.VISIBLE
            }
        }

        // Records the result in MqttStatusService.status after the button has been updated.
        MqttStatusService.status = result.isConnectSuccess
    }

    companion object {
        /**
         * Passed to callApi as the call's name and matched in refreshTokenCompleted to decide
         * whether to retry.
         */
        const val API_NAME_DELETE_GATEWAY = "DeleteGateway"

        /**
         * Stores the device under "device_data", the key onViewCreated reads back. A null device
         * gives a screen titled with the generic gateway string.
         */
        fun newInstance(device: DeviceEntity?): GatewayDetailFragment {
            val fragment = GatewayDetailFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            fragment.arguments = args
            return fragment
        }
    }
}
