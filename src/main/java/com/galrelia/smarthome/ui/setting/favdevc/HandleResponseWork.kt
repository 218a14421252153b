/*
 * Builds the device list that FavouriteDeviceFragment shows from its loaded devices, then pushes
 * the result into the fragment's views. handleResponse reads and rewrites fragment state
 * (mDeviceEntities, mTypeDevice, mTabMode). It narrows the list by gateway, then by tab or search
 * mode, name query, device type and home, and then marks devices that were chosen before. View
 * changes go to the UI thread in two posts: first the empty-state message, then the counters,
 * sorting and adapter binding. If the fragment is destroyed by the time filtering ends, no UI post
 * happens.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import android.text.TextUtils
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.DeviceNameType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal class HandleResponseWork(private val fragment: FavouriteDeviceFragment) {
    /**
     * Dispatchers.Unconfined starts the block on the caller's thread, and the body has no
     * suspension point, so all filtering runs there; view updates are posted through
     * runOnUiThread.
     */
    suspend fun handleResponse() = withContext(Dispatchers.Unconfined) {
        if (fragment.mDeviceEntities?.isNotEmpty() == true) {
            val typeDeviceAfterFilter =
                fragment.mTypeFavAdapter?.currentType ?: DeviceNameType.All
            fragment.mTypeDevice = typeDeviceAfterFilter
            // 1: end devices (home tab), 2: physical devices
            fragment.mTabMode = (if (fragment.tabHome.isSelected) 1
            else 2)
            // When the view or search field is missing, the query becomes an empty string and the
            // name filter below is skipped.
            val editSearch =
                fragment.view?.findViewById<SearchEditText>(R.id.searchView)
            var filter = editSearch?.text?.toString()?.trim()?: ""
            // The gateway-filtered list replaces mDeviceEntities, so every later read, including
            // in search mode, works on it; the !! throws if DeviceUtils returns null.
            val devices: MutableList<DeviceEntity> = DeviceUtils.filterDevicesHasGateway(
                fragment.mDeviceEntities
            )!!
            fragment.mDeviceEntities = devices

            // Search mode ignores tabs and takes every device; otherwise the tab picks end devices
            // or physical devices.
            val deviceList: MutableList<DeviceEntity> =
                if (fragment.searchModeEnable) fragment.mDeviceEntities?: mutableListOf()
            else if (fragment.mTabMode == FavouriteDeviceFragment.MODE_END_DEVICE) DeviceUtils.getEndDevice(fragment.mDeviceEntities!!).toMutableList()
                    else DeviceUtils.getPhysicalDevice(
                        fragment.mDeviceEntities!!,
                    )
            fragment.loadNumberDeviceTab()
            // In search mode an empty query gives an empty list, so nothing shows until text is
            // typed.
            var filteredList: MutableList<DeviceEntity>? = if (fragment.searchModeEnable) {
                when (filter) {
                    "" -> mutableListOf()
                    else -> fragment.mDeviceEntities
                }
            } else deviceList
            // Type narrowing applies only outside search mode, and only when a specific type is
            // picked.
            if (fragment.mTypeDevice != DeviceNameType.All
                && !fragment.searchModeEnable
            ) {
                // The name match is a case-insensitive substring test, with StringUtils.unaccent
                // applied to both sides, run on deviceList; for example, the query "lamp" keeps
                // "Living Lamp" but drops "Fan".
                if (!TextUtils.isEmpty(filter)) {
                    filteredList = deviceList.filter {
                        StringUtils.unaccent(
                            it.deviceName.lowercase(Locale.getDefault()),
                        )
                            .contains(
                                StringUtils.unaccent(
                                    filter.lowercase(Locale.getDefault()),
                                ),
                            )
                    }.toMutableList()
                }
                // This narrows either the name matches or, with no query, the whole tab list;
                // DeviceNameType.All cannot reach this point, so the else branch covers the
                // remaining types and keeps the list as it is.
                filteredList = when (fragment.mTypeDevice) {
                    DeviceNameType.Televison -> DeviceUtils.getTelevisionDevices(filteredList!!)
                    DeviceNameType.AirConditioner ->
                        DeviceUtils.getAirConditionerDevices(
                            filteredList!!
                        )

                    DeviceNameType.Lamp -> DeviceUtils.getLampDevices(filteredList!!)
                    DeviceNameType.Sensor -> DeviceUtils.getSensorDevices(filteredList!!)
                    DeviceNameType.Curtain -> DeviceUtils.getCurtainDevices(filteredList!!)
                    DeviceNameType.Switch -> DeviceUtils.getSwitchDevices(
                        filteredList!!
                    )

                    DeviceNameType.Other -> DeviceUtils.getOtherDevices(filteredList!!).toMutableList()
                    else -> filteredList
                }
            } else {
                // In search mode, a non-empty query is matched against the whole gateway-filtered
                // list and replaces the full list chosen above; outside search mode it filters the
                // current tab.
                if (!TextUtils.isEmpty(filter)) {
                    filteredList = deviceList.filter {
                        StringUtils.unaccent(
                            it.deviceName.lowercase(Locale.getDefault()),
                        )
                            .contains(
                                StringUtils.unaccent(
                                    filter.lowercase(Locale.getDefault()),
                                ),
                            )
                    }.toMutableList()
                }
            }
            // keep only devices that belong to the current home, directly or through their area
            val listOfHome = filteredList!!.filter { device ->
                device != null && ((device.areaToken != null && device.areaToken == fragment.mHomeToken) || ((device.area != null) && (device.area?.parentAreaToken
                    ?: null) != null) && (device.area?.parentAreaToken
                        ?: null == fragment.mHomeToken))
            }.toMutableList()
            // This is checked once, after filtering; a destroyed fragment gets no UI posts and no
            // selection marking.
            if (fragment.isDestroyed) {
                return@withContext
            }
            // An empty result clears the adapter and shows the no-device message with the current
            // query.
            fragment.activity?.runOnUiThread {
                if (listOfHome.size <= 0) {
                    fragment.mAdapter?.clear()
                    fragment.showMsgNoDevice(true, filter)
                } else {
                    fragment.showMsgNoDevice(false, filter)
                }
            }
            // Each device's chosen flag is set from whether its deviceToken is in
            // getIdDeviceChosen, before the list is sorted and bound.
            val idChecked = fragment.getIdDeviceChosen()
            listOfHome.forEach(
            ) { deviceEntity: DeviceEntity ->
                deviceEntity.setChoose(
                    idChecked.contains(deviceEntity.deviceToken)
                )
            }
            // This runs after the first runOnUiThread block, so the empty-state message is already
            // applied.
            this@HandleResponseWork.fragment.activity?.runOnUiThread {
                fragment.dismissProcessDialog()
                if (fragment.mDeviceEntities != null) {
                    if (!fragment.searchModeEnable) {
                        // Outside search mode, the header shows the count plus the type name, and
                        // the room line shows chosen over total; for example, 3 devices with
                        // mNumDeviceChoose 2 gives "(<choose>: 2/3 <devices>)".
                        val textView =
                            fragment.view!!.findViewById<TextView>(R.id.txt_device)
                        textView?.text =
                            listOfHome.size
                                .toString() + " " + fragment.getNameTypeDevice(
                                fragment.mTypeDevice,
                                listOfHome.size
                            )
                        val textRoom =
                            fragment.view!!.findViewById<TextView>(R.id.device_room)
                        textRoom?.text =
                            "(" + fragment.getString(R.string.choose) + ": " + fragment.mNumDeviceChoose + "/" + listOfHome.size + " " + fragment.getString(
                                R.string.devices
                            ) + ")"
                    } else {
                        // Only sizes above 1 use the plural; both 0 and 1 use
                        // R.string.device_title.
                        var str = "${listOfHome.size} "
                        str += if (listOfHome.size > 1) fragment.getString(R.string.devices)
                        else fragment.getString(R.string.device_title)
                        val displayTxt = fragment.resources.getString(
                            R.string.search_found,
                            str,
                            ""
                        )
                        // The span starts at the length of search_found formatted with empty
                        // arguments and trimmed, and it runs to the end, so the text beyond that
                        // fixed part is colored colorPrimary.
                        StringUtils.setTextColorSpan(
                            fragment.view!!
                                .findViewById<TextView>(R.id.txt_device),
                            displayTxt,
                            (fragment.resources.getString(
                                R.string.search_found,
                                "",
                                ""
                            )).trim().length,
                            displayTxt.length,
                            fragment.resources.getColor(R.color.colorPrimary)
                        )
                    }
                    fragment.mFirstUpdateChoose = true
                    fragment.setLayoutManager(listOfHome.size)
                    // Chosen devices move to the front; sortByDescending is stable, so each group
                    // keeps its earlier order.
                    listOfHome.sortByDescending { it.isChoose }
                    // The adapter receives a new ArrayList built from listOfHome.
                    fragment.mAdapter?.bindDatas(ArrayList(listOfHome))
                }
            }
        } else {
            // When no devices are loaded at all, this shows the no-device message with an empty
            // query and closes the progress dialog.
            fragment.activity?.runOnUiThread {
                fragment.showMsgNoDevice(true, "")
                fragment.dismissProcessDialog()
            }
        }
    }
}
