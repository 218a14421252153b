/*
 * Lists sensor kinds and sends a chosen sensor to the right add-device screen. A tap is debounced,
 * then handleConnect picks a path by whether a gateway password is stored. Without one, the V3
 * environment sensor goes straight to permission checks, while other modes wait for an openHAB
 * check; with one, every mode waits for that check. V1/V2 environment sensors open
 * AddCombineIrFragment with a BLE version, V3 launches BleVersion3Activity once location
 * permission and GPS are in place, and the other listed modes go to handleGoScreenAvailOpenHab.
 * When that activity returns OK for CODE_ADD, a MsgAddDevice is posted and backFragment is called
 * with 2 or 3, depending on the flag set through setOpenFromReplaceDevice.
 */
package com.galrelia.smarthome.ui.device.addble

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.add.AddCombineIrFragment
import com.galrelia.smarthome.ui.device.vinswitch.BaseAddSwitchFragment
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PermissionUtil
import org.greenrobot.eventbus.EventBus

class SensorTypeFragment : BaseAddSwitchFragment() {

    /**
     * Kept as a field so the dialog's own confirm and cancel listeners can dismiss it.
     */
    var mTurnOnBleDialog: ChooseDialog? = null

    override fun getName(): String {
        return SensorTypeFragment::class.java.simpleName
    }

    override fun getTitle(): String {
        return getString(R.string.list_sensor)
    }

    /**
     * A tap within TIME_CLICK of the last accepted tap is dropped without updating lastClickTime.
     * elapsedRealtime is monotonic, so changing the wall clock cannot bypass this.
     */
    override fun onItemClick(position: Int) {
        // chong bi click
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        // Plain let, not ?.let, so a missing adapter passes null on. A null info ends in the
        // openHAB check with no matching mode.
        mSensorTypeAdapter?.getItem(position).let {
            handleConnect(it)
        }
    }

    private fun handleConnect(info: SensorTypeInfo?) {
        // Every later branch must dismiss this dialog: the V3 no-gateway path does it directly,
        // and the others do it in the openHAB callbacks.
        showProcessDialog()
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        // Both a null and an empty password count as no gateway.
        if (gatewayPw.isNullOrEmpty()) {
            checkNoGateway(info)
        } else {
            checkHasGateway(info)
        }
    }

    private fun checkNoGateway(info: SensorTypeInfo?) {
        // A null info or mode becomes "", so it falls to the else branch.
        when (info?.mode ?: "") {
            // Without a gateway, the V3 sensor skips the openHAB check entirely.
            SwitchType.VINSMART_EVN_V3.type -> {
                dismissProcessDialog()
                askPermission(info)
            }
            else -> {
                checkOpenHabAvailable(object : IOpenhabConnection {
                    override fun onConnectSuccess() {
                        dismissProcessDialog()
                        when (info?.mode) {
                            SwitchType.VINSMART_EVN.type -> {
                                FragmentUtils.replaceFragment(fragmentManager!!,
                                    AddCombineIrFragment.newInstance(info!!.name, ThingType.SensorEnvironment.name, DeviceUtils.BleVersion.Version1.version),
                                    R.id.content, true)
                            }
                            SwitchType.VINSMART_EVN_V2.type -> {
                                FragmentUtils.replaceFragment(fragmentManager!!,
                                    AddCombineIrFragment.newInstance(info!!.name, ThingType.SensorEnvironment.name, DeviceUtils.BleVersion.Version2.version),
                                    R.id.content, true)
                            }
                            // Any mode matching none of these branches only dismisses the progress
                            // dialog and stays on this list.
                            SwitchType.XIAOMI_OPCL.type, SwitchType.XIAOMI_EVN.type, SwitchType.VINSMART_WATER.type,
                            SwitchType.VINSMART_DOOR.type, SwitchType.VINSMART_MOTION.type, SwitchType.VINSMART_SMOKE.type,
                            SwitchType.XIAOMI_SMOKE.type, SwitchType.XIAOMI_WATER_LEAK.type ->
                                handleGoScreenAvailOpenHab(info)
                        }
                    }

                    // A failed connection goes to the same screen whatever the mode is.
                    override fun onConnectFailed() {
                        dismissProcessDialog()
                        handleGoScreenNotOpenHab()
                    }

                })
            }
        }
    }

    /**
     * With a gateway stored, every mode, V3 included, waits for openHAB before routing.
     */
    private fun checkHasGateway(info: SensorTypeInfo?) {
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                when (info?.mode) {
                    SwitchType.VINSMART_EVN.type -> {
                        FragmentUtils.replaceFragment(fragmentManager!!,
                            AddCombineIrFragment.newInstance(info!!.name, ThingType.SensorEnvironment.name, DeviceUtils.BleVersion.Version1.version),
                            R.id.content, true)
                    }
                    SwitchType.VINSMART_EVN_V2.type -> {
                        FragmentUtils.replaceFragment(fragmentManager!!,
                            AddCombineIrFragment.newInstance(
                                info!!.name,
                                ThingType.SensorEnvironment.name,
                                DeviceUtils.BleVersion.Version2.version
                            ),
                            R.id.content, true)
                    }
                    // The progress dialog was already dismissed above, so the permission flow
                    // starts with no dialog showing.
                    SwitchType.VINSMART_EVN_V3.type -> askPermission(info)
                    SwitchType.XIAOMI_OPCL.type, SwitchType.XIAOMI_EVN.type, SwitchType.VINSMART_WATER.type,
                    SwitchType.VINSMART_DOOR.type, SwitchType.VINSMART_MOTION.type, SwitchType.VINSMART_SMOKE.type,
                    SwitchType.XIAOMI_SMOKE.type, SwitchType.XIAOMI_WATER_LEAK.type ->
                        handleGoScreenAvailOpenHab(info)
                }

            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()
            }

        })
    }

    private fun askPermission(info: SensorTypeInfo?) {
        // If either permission is refused, onError does nothing, so the user stays on this list.
        val rq = PermissionUtil(this@SensorTypeFragment)
        rq.setPermissionResult(object : PermissionUtil.PermissionResult {
            override fun onGrantedAll() {
                // Permissions alone do not start the V3 flow; location services must also be on.
                if (!AppUtils.checkGPSIsOpen(context)) {
                    mTurnOnBleDialog = ChooseDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.gpsNotifyMsg), getString(R.string.go_setting),
                        getString(R.string.cancel)
                    )
                    mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            mTurnOnBleDialog?.dismiss()
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // onActivityResult only handles CODE_ADD, so returning from settings
                            // does not resume the flow, and the user must tap the sensor again.
                            startActivityForResult(myIntent, 1)
                        }

                        override fun onCancel() {
                            mTurnOnBleDialog?.dismiss()
                            // Cancelling the GPS prompt also calls backFragment(1).
                            backFragment(1)
                        }
                    })
                    fragmentManager?.let {
                        mTurnOnBleDialog?.show(it, "")
                    }
                } else {
                    // The name falls back to "" when info or its name is null; the type is always
                    // SensorEnvironment and the version is always Version3.
                    val bundle = Intent(context, BleVersion3Activity::class.java)
                    bundle.putExtra("device_name", info?.name ?: "")
                    bundle.putExtra("device_type", ThingType.SensorEnvironment.name)
                    bundle.putExtra("ble_version", DeviceUtils.BleVersion.Version3.version)
                    // CODE_ADD is what onActivityResult matches to finish the add.
                    startActivityForResult(bundle, CODE_ADD)
                }
            }

            override fun onError() {}
        })
        rq.requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    override fun getListSensors() {
        // Appends the door sensor (id 5) and then the motion sensor (id 6), both Vinsmart with the
        // same icon and colour.
        mListSensorInfo?.add(SensorTypeInfo(5, SensorTypeInfo.SensorType.Vinsmart,
            SwitchType.VINSMART_DOOR.type, getString(R.string.vsm_door_sensor),
            R.drawable.ic_vinsmart_sensor, R.color.vinsmart_red))
        mListSensorInfo?.add(SensorTypeInfo(6, SensorTypeInfo.SensorType.Vinsmart,
            SwitchType.VINSMART_MOTION.type, getString(R.string.vsm_motion_sensor),
            R.drawable.ic_vinsmart_sensor, R.color.vinsmart_red))
        // A null list makes the adds above no-ops, and the adapter is left unchanged.
        mListSensorInfo ?: return
        mSensorTypeAdapter?.setDatas(mListSensorInfo!!)
    }

    override fun onMatchType(type: String) {
        // Resolves the scanned QR type to sensor info; an unknown type gets an invalid-data alert
        // instead.
        val info = QrCodeAddDeviceService.getInfoFromType(context, type)
        if (info == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
        } else {
            checkOpenhabAvailable(info)
        }
    }

    override fun isRightFromQrCode(type: String): Boolean {
        // Accepts exactly six ThingType values, including XiaomiLock; any other scanned type is
        // rejected.
        return type == ThingType.SensorEnvironment.type || type == ThingType.VinWaterLeak.type
                || type == ThingType.VinDoorSensor.type || type == ThingType.MotionSensor.type
                || type == ThingType.SmokeSensor.type || type == ThingType.XiaomiLock.type
    }

    /**
     * Set before this fragment is shown; it changes how far onActivityResult goes back after a
     * successful add.
     */
    private var openFromRepaceDevice = false
    fun setOpenFromReplaceDevice(isOpen: Boolean) {
        openFromRepaceDevice = isOpen
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or the settings request code 1, falls through with no effect.
        if (Activity.RESULT_OK == resultCode && CODE_ADD == requestCode) {
            val msgAddDevice = MsgAddDevice(true)
            // The event goes out on the default bus before backFragment is called.
            EventBus.getDefault().post(msgAddDevice)
            // The replace-device path passes 3 to backFragment instead of 2.
            if (openFromRepaceDevice) {
                backFragment(3)
            } else {
                backFragment(2)
            }
        }
    }
}
