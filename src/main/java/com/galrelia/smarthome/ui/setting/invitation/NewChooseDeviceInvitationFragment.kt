package com.galrelia.smarthome.ui.setting.invitation

import android.text.TextUtils
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewChooseDeviceInvitationFragment {
    fun onDeviceChecked(item: DeviceEntity, isChecked: Boolean) {
        // Work is launched off the main thread, but every change to mDevicesSelected and the
        // adapter is posted back with runOnUiThread. If activity is null, those posts are dropped
        // and nothing changes.
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                var listDeviceRefer: MutableList<DeviceEntity>
                val deviceTypeToken = item.getDeviceTypeToken()
                val gatewayUID = item.getConfigurationGatewayClass()?.getUid()
                if (ThingType.IrControl.getType() == deviceTypeToken || ThingType.IrController2.getType() == deviceTypeToken
                ) {
                    // The empty check keeps a null gatewayUID from matching every device whose
                    // bridge_id is also null. With an empty UID this branch changes nothing, and
                    // only the room checkboxes are refreshed.
                    if (!TextUtils.isEmpty(gatewayUID)) {
                        // For IR items, the devices referring to this item are those whose
                        // bridge_id equals the item's gateway uid. They are checked or unchecked
                        // together with the item.
                        listDeviceRefer = mDevicesInHome!!.filter {
                            return@filter gatewayUID ==  it.getConfigurationGatewayClass()?.getBridge_id()
                        }.toMutableList()
                        activity?.runOnUiThread {
                            val isRecyclerViewReallyComputing =
                                !mRclvDevices!!.isComputingLayout
                            // The selection and adapter are only touched when the RecyclerView is
                            // not computing layout. Otherwise the whole toggle is skipped for this
                            // call.
                            if (isRecyclerViewReallyComputing) {
                                listDeviceRefer.add(item)
                                if (isChecked) { // add to inviting devices
                                    for (device in listDeviceRefer) {
                                        // The contains check keeps each device in the selection
                                        // once, even if the item is also among the filtered
                                        // devices.
                                        if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                                device
                                            )
                                        ) {
                                            mDevicesSelected?.add(device)
                                            LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                } else { // remove from inviting device
                                    for (device in listDeviceRefer) {
                                        val result =
                                            mDevicesSelected?.remove(device)
                                        LogUtils.s(
                                            "onDeviceChecked remove device " + device.getDeviceName() + " .Result:" + result
                                        )
                                        // The adapter is notified only for devices that were
                                        // actually in the selection.
                                        if (result == true) {
                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (ThingType.VinsmartSwitch1.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch2.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch2OneWire.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch1OneWire.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch3.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch4.getType() == deviceTypeToken
                ) {
                    // The same null guard applies as for IR items, so an empty gatewayUID does
                    // nothing here.
                    if (!TextUtils.isEmpty(gatewayUID)) {
                        listDeviceRefer = mDevicesInHome!!.filter {
                            // For switches, the related devices are those whose parent_uid equals
                            // the item's gateway uid.
                            return@filter gatewayUID == it.getConfigurationGatewayClass()?.parent_uid
                        }.toMutableList()
                        listDeviceRefer.add(item)
                        // mDevicesInHome is reassigned deduplicated by token before the count
                        // below reads its size. For example, 5 entries holding 4 distinct tokens
                        // report 4.
                        mDevicesInHome = mDevicesInHome!!.distinctBy { it.getToken() }.toMutableList()
                        activity?.runOnUiThread {
                            val isRecyclerViewReallyComputing =
                                !mRclvDevices!!.isComputingLayout
                            if (isRecyclerViewReallyComputing) {
                                if (isChecked) { // add to inviting devices
                                    for (device in listDeviceRefer) {
                                        if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                                device
                                            )
                                        ) {
                                            mDevicesSelected?.add(device)
                                            LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                } else { // remove from inviting device
                                    for (device in listDeviceRefer) {
                                        val result =
                                            mDevicesSelected?.remove(device)
                                        LogUtils.s(
                                            "onDeviceChecked remove device " + device.getDeviceName() + " . Result:" + result
                                        )
                                        if (result == true) {
                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // This runs even when the layout check skipped the toggle, so the
                            // count always reflects the current selection.
                            updateNumberDeviceChoose(
                                mDevicesSelected?.size,
                                mDevicesInHome?.size
                            )
                        }
                    }
                } else {
                    val parentUID = item.getConfigurationGatewayClass()?.parent_uid
                    val bridgeUID = item.getConfigurationGatewayClass()?.bridge_id
                    listDeviceRefer = mDevicesInHome!!.filter {
                        // The empty check stops a null bridgeUID from matching every device with a
                        // null uid.
                        return@filter !TextUtils.isEmpty(bridgeUID) && bridgeUID == it.getConfigurationGatewayClass()?.uid
                    }.toMutableList()

                    if (listDeviceRefer.isEmpty() && !TextUtils.isEmpty(parentUID)) {
                        // Không tìm theo bridge thì tìm theo parent.
                        listDeviceRefer =
                            mDevicesInHome!!.filter {
                                return@filter parentUID == it.getConfigurationGatewayClass()?.uid
                            }.toMutableList()
                    }

                    // The item itself is always appended, so an unmatched device still toggles on
                    // its own.
                    listDeviceRefer.add(item)
                    // Removing the whole group only applies when the item is the last grouped
                    // child left. For example, with three selected children under one parent,
                    // unchecking one leaves the other two selected.
                    mDevicesSelected?.let { selected ->
                        val parentDevice: DeviceEntity? =
                            DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(item, selected)
                        if (parentDevice != null && !isChecked) { // remove from inviting device
                            val listChild: List<DeviceEntity>? =
                                DeviceEntitySearchUtil.getInstance().getListChildDeviceFromParent(parentDevice, selected)
                            if (listChild != null && listChild.size >= 2) { // Bỏ 1 item ra khỏi nhóm.
                                listDeviceRefer.clear()
                                listDeviceRefer.add(item)
                            }
                        }
                    }

                    // The list is deduplicated before the UI block, so the total passed to
                    // updateNumberDeviceChoose counts each token once.
                    mDevicesInHome = mDevicesInHome!!.distinctBy { it.getToken() }.toMutableList()

                    activity?.runOnUiThread {
                        val isRecyclerViewReallyComputing =
                            !mRclvDevices!!.isComputingLayout
                        if (isRecyclerViewReallyComputing) {
                            // Add and remove are not symmetric here. Checking always adds the
                            // whole related group, while unchecking may remove just the item, as
                            // decided above.
                            if (isChecked) { // add to inviting devices
                                for (device in listDeviceRefer) {
                                    if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                            device
                                        )
                                    ) {
                                        LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                        mDevicesSelected?.add(device)
                                        if (mDeviceAdapter != null) {
                                            mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                device.getDeviceToken(),
                                                isChecked
                                            )
                                        }
                                    }
                                }
                            } else { // remove from inviting device
                                for (deviceRemove in listDeviceRefer) {
                                    val result = mDevicesSelected?.remove(deviceRemove)
                                    LogUtils.s(
                                        "onDeviceChecked remove device " + deviceRemove.getDeviceName() + " . Result:" + result
                                    )

                                    if (result == true) {
                                        if (mDeviceAdapter != null) {
                                            mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                deviceRemove.getDeviceToken(),
                                                isChecked
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        updateNumberDeviceChoose(
                            mDevicesSelected?.size,
                            mDevicesInHome?.size
                        )
                    }
                }
                // This runs after every branch, including the ones skipped for an empty gateway
                // UID. It is posted after the toggle block, so on the main thread it runs after
                // that block.
                activity?.runOnUiThread { updateAllCheckboxRoomAndNotify() }
            }
        }
    }
}
