/*
 * Lists addable security devices and drives adding one, either from a tapped list row or from a
 * scanned QR code type passed to onMatchType. Both paths meet in handleConnect, which shows a
 * progress dialog and branches on whether a gateway password is stored. Air purifiers go through a
 * location and storage permission request and a location check before the smart config guide
 * activity is opened. Other devices go to the base class's screen navigation. A successful result
 * from the guide posts MsgAddDevice on EventBus and pops two fragments.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.ui.device.AirPurifierSmartConfigGuideActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PermissionUtil

import org.greenrobot.eventbus.EventBus

class SecuritySwitchFragment : BaseAddSwitchFragment() {

    /**
     * Kept as a field so the confirm and cancel listeners, which run later, can dismiss the same
     * dialog they were attached to.
     */
    var mTurnOnBleDialog: ChooseDialog? = null

    override fun getTitle(): String = getString(R.string.list_security)

    override fun isRightFromQrCode(type: String): Boolean {
        // Five QR types are accepted here: one Irobot type, one siren type and three air purifier
        // models.
        return type == ThingType.Irobot.type ||
                type == ThingType.VinsmartSiren.type ||
                type == ThingType.AirPurifier_BA400.type ||
                type == ThingType.AirPurifier_PO600.type ||
                type == ThingType.AirPurifier_PO800.type
    }

    /**
     * Row order defines positions: 0 to 2 are the BA400, PO600 and PO800 purifiers, 3 is a null
     * entry, and 4 is Google Home. Tapping position 3 hands null to handleConnect, which returns
     * without doing anything.
     */
    override fun getListSensors() {
        mListSensorInfo?.add(SensorTypeInfo(
            8L,
            SensorTypeInfo.SensorType.Vinsmart,
            ThingType.AirPurifier_BA400.name,
            getString(R.string.vsm_airpurifier_ba400),
            R.drawable.ic_vinsmart_sensor,
            R.color.vinsmart_red))

        mListSensorInfo?.add(SensorTypeInfo(
            14L,
            SensorTypeInfo.SensorType.Vinsmart,
            ThingType.AirPurifier_PO600.name,
            getString(R.string.vsm_airpurifier_po600),
            R.drawable.ic_vinsmart_sensor,
            R.color.vinsmart_red))

        mListSensorInfo?.add(SensorTypeInfo(
            15L,
            SensorTypeInfo.SensorType.Vinsmart,
            ThingType.AirPurifier_PO800.name,
            getString(R.string.vsm_airpurifier_po800),
            R.drawable.ic_vinsmart_sensor,
            R.color.vinsmart_red))

        (mListSensorInfo as MutableList<SensorTypeInfo?>?)?.add(null)

        mListSensorInfo?.add(SensorTypeInfo(
            6L, SensorTypeInfo.SensorType.Vinsmart,
            SwitchType.GOOGLE_HOME.type,
            "Google Home",
            R.drawable.ic_vinsmart_sensor,
            R.color.vinsmart_red))

        // If the list is null, the safe-call adds above did nothing, so the adapter is left
        // unchanged rather than given an empty list.
        if (mListSensorInfo == null) return

        mSensorTypeAdapter?.setDatas(mListSensorInfo!!)
    }

    override fun onItemClick(position: Int) {
        val itemSelectedInfo: SensorTypeInfo? = mSensorTypeAdapter?.getItem(position)

        handleConnect(itemSelectedInfo)
    }

    private fun handleConnect(itemSelectedInfo: SensorTypeInfo?) {
        // Returning before showProcessDialog means a null row never leaves a progress dialog open.
        if (itemSelectedInfo == null) return

        showProcessDialog()

        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)

        // Only a non-empty stored password picks the gateway path; null and empty both fall
        // through to checkNoGateway.
        if (!TextUtils.isEmpty(gatewayPw)) {
            checkHasGateway(itemSelectedInfo)
        } else {
            checkNoGateway(itemSelectedInfo)
        }
    }

    private fun checkNoGateway(itemSelectedInfo: SensorTypeInfo) {
        // Without a gateway, purifiers skip the openHAB check entirely, and the progress dialog is
        // closed first so it does not cover the permission prompt.
        if (itemSelectedInfo.mode == ThingType.AirPurifier_BA400.name ||
                itemSelectedInfo.mode == ThingType.AirPurifier_PO600.name ||
                itemSelectedInfo.mode == ThingType.AirPurifier_PO800.name) {
            dismissProcessDialog()
            askPermission(itemSelectedInfo.mode, itemSelectedInfo.name ?: "")
            return
        }

        checkOpenhabAvailable(itemSelectedInfo)
    }

    private fun checkHasGateway(info: SensorTypeInfo) {
        // Both callbacks dismiss the progress dialog shown in handleConnect before moving on, so
        // it is closed whichever way the connection turns out.
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()

                if (info.mode == ThingType.AirPurifier_BA400.name ||
                        info.mode == ThingType.AirPurifier_PO600.name ||
                        info.mode == ThingType.AirPurifier_PO800.name) {
                    askPermission(info.mode, info.name ?: "")
                } else {
                    handleGoScreenAvailOpenHab(info)
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()
            }
        })
    }

    private fun askPermission(type: String, name: String) {
        val permissionUtil = PermissionUtil(this)

        permissionUtil.setPermissionResult(object : PermissionUtil.PermissionResult {
            override fun onError() {

            }

            override fun onGrantedAll() {
                // The location check runs only on API 23 and above. On older versions, or with
                // location on, the guide starts at once.
                if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkGPSIsOpen(context)) {
                    mTurnOnBleDialog = ChooseDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.gpsNotifyMsg),
                        getString(R.string.go_setting),
                        getString(R.string.cancel))

                    mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            mTurnOnBleDialog?.dismiss()
                            val gpsOptionsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // The user is sent to system location settings. Nothing here resumes
                            // the guide afterwards, so the user must pick the device again.
                            startActivityForResult(gpsOptionsIntent, 1)
                        }

                        override fun onCancel() {
                            mTurnOnBleDialog?.dismiss()

                            // Cancelling the location prompt pops one fragment off the back stack.
                            backFragment(1)
                        }

                    })

                    fragmentManager?.let {
                        mTurnOnBleDialog?.show(it,"")
                    }
                } else {
                    startAirpurifierGuide(type, name)
                }
            }

        })

        // Both permissions are asked for in one request, and the flow continues only through
        // onGrantedAll.
        val permission = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        permissionUtil.requestPermission(permission)
    }

    internal fun startAirpurifierGuide(type: String, name: String) {
        val intent = Intent(context, AirPurifierSmartConfigGuideActivity::class.java)
        intent.putExtra("device_name", name)
        intent.putExtra("device_type", type)
        // The guide receives the display name, the ThingType name and the version 3 BLE marker as
        // extras.
        intent.putExtra("ble_version", DeviceUtils.BleVersion.Version3.version)

        startActivityForResult(intent, CODE_ADD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for CODE_ADD counts as an added device. Other request codes and
        // cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK && CODE_ADD == requestCode) {
            // AddSuccess
            EventBus.getDefault().post(MsgAddDevice(true))

            // Two fragments are popped after the success event is posted, so subscribers get the
            // event before the screen leaves.
            backFragment(2)
        }
    }

    override fun onMatchType(type: String) {
        // A type with no matching info shows an invalid-data alert. Nothing else happens, because
        // no progress dialog was opened yet.
        val sensorSelectedInfo = QrCodeAddDeviceService.getInfoFromType(context, type)
        if (sensorSelectedInfo == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
        } else {
            handleConnect(sensorSelectedInfo)
        }
    }
}
