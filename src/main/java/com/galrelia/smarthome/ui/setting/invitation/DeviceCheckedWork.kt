/*
 * Applies one device's check or uncheck in the device picker and spreads it to devices linked
 * through gateway identifiers. The item's type token picks how links are found: IR devices gather
 * devices whose bridge_id equals the item's uid, six switch types gather devices whose parent_uid
 * equals it, and all others look for devices whose uid equals the item's bridge_id or parent_uid.
 * Adapter changes and the selected-count label go through runOnUiThread, while room marks are
 * updated on the thread that calls execute.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.text.TextUtils
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import java.util.stream.Collectors

internal class DeviceCheckedWork(
    private val fragment: ChooseDeviceInvitationFragment,
    private val item: DeviceEntity,
    private val isChecked: Boolean
) {
    fun execute() {
        val deviceTypeToken = item.getDeviceTypeToken()
        var listDeviceRefer: MutableList<DeviceEntity> = ArrayList()
        // Null when the item has no gateway configuration; in the IR and switch branches an empty
        // or null uid makes no adapter change and leaves listDeviceRefer empty.
        val uid = if (item.getConfigurationGatewayClass() != null) item.getConfigurationGatewayClass().getUid() else null
        if ("ir" == deviceTypeToken) {
            if (!TextUtils.isEmpty(uid)) {
                // For example, item uid "g1" picks every device whose bridge_id is "g1", and
                // devices without gateway configuration never match; the item is appended
                // afterwards.
                listDeviceRefer = fragment.mDevicesInHome!!.stream()
                    .filter { device: DeviceEntity ->
                        uid == if (device.getConfigurationGatewayClass() != null) device.getConfigurationGatewayClass().getBridge_id() else null
                    }
                    .collect(Collectors.toList())
                listDeviceRefer.add(item)
                if (fragment.activity != null) {
                    fragment.activity!!.runOnUiThread {
                        // Adapter data is left alone while the RecyclerView computes layout, so
                        // that toggle is dropped; this branch edits mDevicesSelected in place and
                        // never refreshes the count label.
                        if (!fragment.mListDevice!!.isComputingLayout) {
                            if (isChecked) {
                                fragment.mDeviceAdapter!!.addListDeviceChecked(listDeviceRefer)
                                fragment.mDevicesSelected!!.addAll(listDeviceRefer)
                            } else {
                                fragment.mDeviceAdapter!!.removeListDeviceChecked(listDeviceRefer)
                                fragment.mDevicesSelected!!.removeAll<DeviceEntity?>(listDeviceRefer)
                            }
                        }
                    }
                }
            }
        } else if (ThingType.VinsmartSwitch1.type == deviceTypeToken
            || ThingType.VinsmartSwitch2.type == deviceTypeToken || ThingType.VinsmartSwitch2OneWire.type == deviceTypeToken || ThingType.VinsmartSwitch1OneWire.type == deviceTypeToken || ThingType.VinsmartSwitch3.type == deviceTypeToken || ThingType.VinsmartSwitch4.type == deviceTypeToken
        ) {
            if (!TextUtils.isEmpty(uid)) {
                // Switch types match the reverse way: devices whose parent_uid equals the item's
                // uid.
                listDeviceRefer = fragment.mDevicesInHome!!.stream()
                    .filter { device: DeviceEntity -> uid == if (device.getConfigurationGatewayClass() != null) device.getConfigurationGatewayClass().getParent_uid() else null }
                    .collect(Collectors.toList())
                listDeviceRefer.add(item)
                // Taken from the adapter before the posted add or remove runs on the UI thread.
                fragment.mDevicesSelected = fragment.mDeviceAdapter!!.getListDeviceChecked()
                // Keep only the first device for each token
                val tokens = HashSet<Any?>()
                // For tokens [a, b, a] the list becomes [a, b]; its size is the total passed to
                // updateNumberDeviceChoose.
                fragment.mDevicesInHome = fragment.mDevicesInHome!!.stream()
                    .filter { device: DeviceEntity -> tokens.add(device.getToken()) }
                    .collect(Collectors.toList())
                if (fragment.activity != null) {
                    fragment.activity!!.runOnUiThread {
                        if (!fragment.mListDevice!!.isComputingLayout) {
                            if (isChecked) {
                                fragment.mDeviceAdapter!!.addListDeviceChecked(listDeviceRefer)
                            } else {
                                fragment.mDeviceAdapter!!.removeListDeviceChecked(listDeviceRefer)
                            }
                        }
                        // Runs even when the adapter change was skipped during layout.
                        fragment.updateNumberDeviceChoose(
                            fragment.mDevicesSelected?.size,
                            fragment.mDevicesInHome?.size
                        )
                    }
                }
            }
        } else {
            // Other types look upward: devices whose uid equals the item's bridge_id, and an empty
            // bridgeId matches nothing.
            val bridgeId = if (item.getConfigurationGatewayClass() != null) item.getConfigurationGatewayClass().getBridge_id() else null
            val parentUid = if (item.getConfigurationGatewayClass() != null) item.getConfigurationGatewayClass().getParent_uid() else null
            listDeviceRefer = fragment.mDevicesInHome!!.stream()
                .filter { device: DeviceEntity -> !TextUtils.isEmpty(bridgeId) && bridgeId == if (device.getConfigurationGatewayClass() != null) device.getConfigurationGatewayClass().getUid() else null }
                .collect(Collectors.toList())
            // Parent_uid is only a fallback when no bridge match exists; the item is added either
            // way, so this list is never empty.
            if (listDeviceRefer.isEmpty() && !TextUtils.isEmpty(parentUid)) {
                listDeviceRefer = fragment.mDevicesInHome!!.stream()
                    .filter { device: DeviceEntity -> parentUid == if (device.getConfigurationGatewayClass() != null) device.getConfigurationGatewayClass().getUid() else null }
                    .collect(Collectors.toList())
            }
            listDeviceRefer.add(item)
            fragment.mDevicesSelected = fragment.mDeviceAdapter!!.getListDeviceChecked()
            // Keep only the first device for each token
            val tokens = HashSet<Any?>()
            fragment.mDevicesInHome = fragment.mDevicesInHome!!.stream()
                .filter { device: DeviceEntity -> tokens.add(device.getToken()) }
                .collect(Collectors.toList())
            if (fragment.activity != null) {
                fragment.activity!!.runOnUiThread {
                    if (!fragment.mListDevice!!.isComputingLayout) {
                        if (isChecked) {
                            fragment.mDeviceAdapter!!.addListDeviceChecked(listDeviceRefer)
                        } else {
                            fragment.mDeviceAdapter!!.removeListDeviceChecked(listDeviceRefer)
                        }
                    }
                    fragment.updateNumberDeviceChoose(
                        fragment.mDevicesSelected?.size,
                        fragment.mDevicesInHome?.size
                    )
                }
            }
        }
        // Each reference is marked in its room.
        if (!listDeviceRefer.isEmpty()) {
            // Room marks are set here on the calling thread, not the UI thread, for each linked
            // device and the item.
            for (ref in listDeviceRefer) {
                fragment.updateRoomChecked(ref!!, isChecked)
            }
        }
        // The parameterless updateRoomChecked runs last on every path, even when nothing was
        // linked.
        fragment.updateRoomChecked()
    }
}
