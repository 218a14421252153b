/*
 * Binds a gateway, identified by its serial number, to the current area and then registers it on
 * the openHAB thing service. The serial can be typed, filled from a scanner activity result, or
 * pushed through the activity-scoped QR result ViewModel. Save first sends an area update that
 * marks the gateway as bound. Only a successful 200 response leads to doCreateGateway, which sends
 * the MQTT credentials for the gateway. Every failure goes through handleError, which closes the
 * progress dialog and shows the message.
 */
package com.galrelia.smarthome.ui.device.gateway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import com.clj.fastble.data.BleDevice
import com.thekhaeng.pushdownanim.PushDownAnim
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.GatewayAction
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.device.gw.GateWayRequest
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import org.greenrobot.eventbus.EventBus

class AddGatewayFragment : BaseFragment() {

    private var mArea: AreaEntity? = null

    companion object {
        private const val API_NAME_UPDATE_GATEWAY = "UpdateGateway"
        private const val DEVICE_DATA = "device_data"
        private const val REQUEST_QRCODE_DEVICE = 103
        private const val REQUEST_BARCODE_DEVICE = 104

        /**
         * The scanned BLE device is stored as a parcelable in the fragment arguments under
         * DEVICE_DATA.
         */
        fun newInstance(device: BleDevice): AddGatewayFragment = AddGatewayFragment().apply {
            arguments = Bundle().apply { putParcelable(DEVICE_DATA, device) }
        }
    }
    override fun getDarkMode(): Boolean = false

    /**
     * This ViewModel is scoped to the fragment, so the area is reloaded for each new instance of
     * this screen.
     */
    private val mAreaViewModel by lazy {
        ViewModelProvider(this)[AreaViewModel::class.java]
    }

    /**
     * This ViewModel is scoped to the activity, so a scan result set by another screen of the same
     * activity reaches this fragment through result.
     */
    private val mQrVm by lazy {
        ViewModelProvider(requireActivity())[QrCodeResultViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_gateway, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_gateway))
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        view.findViewById<TextView>(R.id.device_name)?.text = "Homelink's Gateway"
        setupEditText()
        view.findViewById<AppCompatButton>(R.id.btn_save)?.setSafeOnClickListener {
            // The button is disabled to block a second save while this one is being validated and
            // dispatched; attemptCreateGateway turns it back on at its end.
            view.findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = false
            attemptCreateGateway()
        }

        view.findViewById<RelativeLayout>(R.id.rl_qr_code)?.visibility = View.VISIBLE
        PushDownAnim.setPushDownAnimTo(view.findViewById<ImageView>(R.id.add_qr_code))
            .setScale(PushDownAnim.MODE_STATIC_DP, 8f).setOnClickListener {
                // Both scan buttons read and write the same lastClickTime, so a tap on either one
                // within TIME_CLICK of the last accepted tap is dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return@setOnClickListener
                lastClickTime = SystemClock.elapsedRealtime()
                val intent = Intent(context, QRCodeScannerActivity::class.java)
                startActivityForResult(intent, REQUEST_QRCODE_DEVICE)
            }

        view.findViewById<RelativeLayout>(R.id.rl_bar_code)?.visibility = View.VISIBLE
        PushDownAnim.setPushDownAnimTo(view.findViewById<ImageView>(R.id.add_bar_code))
            .setScale(PushDownAnim.MODE_STATIC_DP, 8f).setOnClickListener {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return@setOnClickListener
                lastClickTime = SystemClock.elapsedRealtime()
                val intent = Intent(context, QRCodeScannerActivity::class.java)
                startActivityForResult(intent, REQUEST_BARCODE_DEVICE)
            }
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // mArea stays null until this LiveData emits, and until then attemptCreateGateway returns
        // without sending any request.
        mAreaViewModel?.getArea(homeToken)
            ?.observe(viewLifecycleOwner) { area -> mArea = area }
        mQrVm?.result
            ?.observe(viewLifecycleOwner, { qr ->
                qr ?: return@observe
                // Results of other thing types are ignored, so a non-gateway scan never overwrites
                // the serial field.
                if (qr.type != ThingType.Gateway.type) return@observe
                view.findViewById<SearchEditText>(R.id.device_serial)?.setText(qr.serial.orEmpty())
            })
    }

    private fun setupEditText() {
        requireView().findViewById<SearchEditText>(R.id.device_serial)?.apply {
            hint = getString(R.string.serial_number)
            onRightDrawableClicked { it.text?.clear() }
        }
    }

    private fun attemptCreateGateway() {
        val serialNumber =
            (requireView().findViewById<SearchEditText>(R.id.device_serial))?.text.toString()
                .trim()

        // when(true) picks the first branch whose condition is true: a blank serial shows a field
        // error, and anything else goes on to the area update.
        when (true) {
            TextUtils.isEmpty(serialNumber) -> {
                val errStr = getString(R.string.field_cannot_blank, getString(R.string.serial_number))
                with(requireView().findViewById<SearchEditText>(R.id.device_serial)) {
                    showError(errStr)
                    this?.requestFocus()
                }
            }
            else -> {
                // This return leaves the whole function, not only the when branch.
                mArea ?: return
                doUpdateGateway(serialNumber)
            }
        }
        // This runs once the request has been dispatched, not when it finishes; the progress
        // dialog shown in doUpdateGateway covers the call in the meantime.
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = true
    }
    private fun doCreateGateway(serial: String) {
        // Removing the colon from ":32123" gives "32123", which is sent as the code field of the
        // gateway request.
        val code: String = ":32123".replace(":", "")
        val account = context?.let {
            AppUtilsKotlin.getAccountMqttServer(
                mGson, it
            )
        }
        val isSsl = MqttConfigService.getInstance().config.isSSl
        // These fall back to empty strings when there is no context or no stored MQTT account.
        var isMqttU = account?.mqttU ?: ""
        var isMqttP = account?.mqttP ?: ""
        // Without SSL the gateway uses the openHAB credentials instead of the MQTT account
        if (!isSsl) {
            isMqttU = AppTokenManager.getInstance().getOpenHabUser(context)
        }
        if (!isSsl) {
            isMqttP = AppTokenManager.getInstance().getOpenHabPw(context)
        }
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val homeName = AppTokenManager.getInstance().getHomeName(context)
        val gateWayRequest =
            GateWayRequest(
                serial,
                "mqtt-dmp.gateway.example",
                code,
                isMqttU,
                isMqttP,
                homeToken,
                homeName
            )

        // serverOpenHabIp selects the openHAB server that receives the createThingSw call.
        val apiService = ApiUtils.getThingService(serverOpenHabIp)
        val call = apiService.createThingSw(gateWayRequest)
        ApiCallListener.callApi(
            activity,
            call,
            "CreateGwSiteWhere",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String?, response: Void?) {
                    dismissProcessDialog()
                    // Clearing the shared result keeps the observer in onViewCreated from
                    // refilling an old serial the next time this screen opens.
                    mQrVm?.result?.value = null
                    OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
                    // The serial number itself is stored as the gateway password.
                    AppTokenManager.getInstance().setGatewayPw(context, serial)
                    val successDialog = AcceptDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.add_gateway_success),
                        getString(R.string.ok)
                    )
                    successDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            val event = MsgAddDevice(true)
                            EventBus.getDefault().post(event)
                            // The confirm button posts MsgAddDevice(true) before going back, so
                            // listeners receive the event before the screen is left. It passes 2
                            // to backFragment, whereas the back button passes 1.
                            backFragment(2)
                        }
                    })
                    successDialog.show(fragmentManager!!, "SuccessGateway")
                    mAreaViewModel?.updateAreaEntity(mArea, null)
                }

                override fun error(strApiName: String?, error: String?) {
                    // A failure in this second call shows its message, but the area update sent
                    // before it is not rolled back.
                    handleError(error!!)
                }

                override fun failure(strApiName: String?, message: String?) {
                    handleError(message!!)
                }
            })
    }

    /**
     * This is the first of two calls. The area is changed in place and sent, and doCreateGateway
     * runs only from its success callback.
     */
    private fun doUpdateGateway(serial: String) {
        showProcessDialog()
        val accountToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // mArea is changed in memory before the request. If the call fails, it keeps the new
        // gateway id, type token and action.
        mArea?.setGatewayId(serial)

//        With Area is Home
        if (TextUtils.isEmpty(mArea?.parentAreaToken)) {
            mArea?.setAreaTypeToken(getString(R.string.area_home))
        } else {
            //        With Area is Room
            mArea?.setAreaTypeToken(getString(R.string.area_room))
        }
        mArea?.setAction(GatewayAction.Bind.action)
        val call = ApiUtils.getAreaService().updateArea(accountToken, homeToken, mArea)
        ApiCallListener.callApi(
            activity, call,
            API_NAME_UPDATE_GATEWAY,
            object : ApiResponseListener<AreaResponse?> {
                override fun success(strApiName: String?, response: AreaResponse?) {
                    // There are three cases. Success with code 200 goes on to create the gateway.
                    // Success with any other code, for example 400, shows the server message or an
                    // empty string. A null response or isSuccess false shows the server message,
                    // or service_error when there is none.
                    if (response != null && response.isSuccess && response.code == 200) {
                        doCreateGateway(serial)
                    } else if (response != null && response.isSuccess && response.code != 200) {
                        handleError(response.message ?: "")
                    } else {
                        handleError(
                            response?.message ?: getString(R.string.service_error)
                        )
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    if(serial.isEmpty()) return else handleError(error!!)
                }

                override fun failure(strApiName: String?, message: String?) {
                    if(serial.isEmpty()) return else handleError(message!!)
                }
            })
    }

    /**
     * This is the shared error path for both API calls, so the progress dialog opened by
     * doUpdateGateway is always dismissed before the error is shown.
     */
    private fun handleError(msg: String) {
        dismissProcessDialog()
        showError(msg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan leaves the serial field as it was.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Each request code reads its own extra key: "qr_code_result" for QR scans and
                // "bar_code_result" for bar code scans.
                REQUEST_QRCODE_DEVICE -> fillScanInfo(data?.getStringExtra("qr_code_result"))
                REQUEST_BARCODE_DEVICE -> fillScanInfo(data?.getStringExtra("bar_code_result"))
            }
        }
    }

    /**
     * A missing extra passes null here, which empties the field, and a later save then fails with
     * the blank-serial error.
     */
    private fun fillScanInfo(serial: String?) {
        requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(serial)
    }
}
