/*
 * Filters the fragment's device list off the main thread, then shows the result in the adapter and
 * in the count and search-result labels. The filtering runs on Dispatchers.Default, and every view
 * change is posted through runOnUiThread or run under Dispatchers.Main. Which filter applies
 * depends on searchModeEnable, mPositionRoom, mAreaRooms and the search field text.
 * mDeviceEntities is overwritten with the DeviceUtils.filterDevices output first, so later calls
 * start from that reduced list.
 */
package com.galrelia.smarthome.ui.automation

import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ActionDeviceFragment.handleResponse() {
  withContext(Dispatchers.Default) {
    // Stop when the fragment is detached, since getString and requireView need an attached
    // fragment.
    if (!isAdded) {
      return@withContext
    }
    val deviceEntities = mDeviceEntities
    // A null or empty source shows the empty background, a zero count and the no-device message,
    // then stops.
    if (deviceEntities == null || deviceEntities.isEmpty()) {
      activity?.runOnUiThread {
        showBackgroundListDeviceBySituation(true)
        val room = getString(R.string.device_non_plural)
        val mDeviceRoomTextView =
          requireView().findViewById<TextView>(R.id.device_room)
        mDeviceRoomTextView?.text = ("0" + " " + room.lowercase(Locale.getDefault()))
        val mTextSearchView = requireView().findViewById<TextView>(R.id.txt_search_result)
        mTextSearchView?.text = resources.getString(R.string.no_device_found)
      }
      return@withContext
    }
    // Without the search field or its text nothing is filtered and the views stay as they were.
    val searchView = requireView().findViewById<SearchEditText>(R.id.searchView) ?: return@withContext
    val searchText = searchView.text?.toString()?.trim() ?: return@withContext

    // The !! throws if filterDevices returns null.
    mDeviceEntities = DeviceUtils.filterDevices(mDeviceEntities)!!

    var filter: MutableList<DeviceEntity>? = mDeviceEntities
    when {
      //check if manual search mode is enabled
      (searchModeEnable) -> {
        val toLowerCase = searchText.lowercase(Locale.getDefault())
        // The isNotEmpty check makes an empty query return no devices in manual search mode.
        filter = mDeviceEntities?.filter { (it.deviceName?.lowercase(Locale.getDefault())?.contains(toLowerCase) == true) && searchText.isNotEmpty() }?.toMutableList()
      }
      (mPositionRoom == 0) -> filter = mDeviceEntities?.filter { it.deviceName != null }?.toMutableList()
      else -> {
        // Other room positions match without accents, and an empty query matches every device
        // because contains("") is true.
        filter = mDeviceEntities?.filter {
          val deviceNameWithoutAccent = StringUtils.unaccent(it.deviceName?.lowercase(Locale.getDefault()))
          deviceNameWithoutAccent.contains(StringUtils.unaccent(searchText.lowercase(Locale.getDefault())))
        }?.toMutableList()
        // Restrict to the chosen area only when the position indexes into mAreaRooms; otherwise
        // only the text filter applies.
        if (mPositionRoom < mAreaRooms!!.size) {
          val finalArea = mAreaRooms!![mPositionRoom]
          filter = filter?.filter { it.areaToken == finalArea.token }?.toMutableList()
        }
      }
    }
    val finalList = filter
    if (!this@handleResponse.isDestroyed && finalList != null) {
      activity?.runOnUiThread {
        val numberDevice: Int
        if (finalList.isEmpty()) {
          //show lost ic
          numberDevice = 0
          mAdapter?.clearAllData()
          showBackgroundListDeviceBySituation(true)
        } else {
          showBackgroundListDeviceBySituation(false)
          val sortListDeviceByName = DeviceUtils.sortListDeviceByName(finalList)
          numberDevice = sortListDeviceByName.size
          mAdapter?.addDatas(sortListDeviceByName)
        }
        // Plural only above one, so counts of 0 and 1 both use device_non_plural.
        val room = if (numberDevice > 1) getString(R.string.device) else getString(R.string.device_non_plural)
        val searchResult = resources.getString(R.string.search_found, "$numberDevice $room", "")

        val mDeviceRoomTextView = requireView().findViewById<TextView>(R.id.device_room)
        if (mDeviceRoomTextView != null) {
          mDeviceRoomTextView.text = numberDevice.toString() + " " + room.lowercase(Locale.getDefault())
        }
        if (numberDevice > 0) {
          val mTextSearchView = requireView().findViewById<TextView>(R.id.txt_search_result)
          // Formatting search_found with blank arguments yields its fixed text, and that text's
          // trimmed length is where the coloured span starts.
          val searchResultPrefix = resources.getString(R.string.search_found, "", "")
          StringUtils.setTextColorSpan(mTextSearchView, searchResult, searchResultPrefix.trim().length, searchResult.length - 1, resources.getColor(R.color.colorPrimary))
        } else {
          val mTextSearchView =
            requireView().findViewById<TextView>(R.id.txt_search_result)
          // With zero matches, an empty query asks for keywords and a non-empty one reports that
          // no device was found.
          mTextSearchView?.text = resources.getString(if (searchText.isEmpty()) R.string.please_enter_search_keywords else R.string.no_device_found)
        }
      }
      LogUtils.d("handleResponse END")
    } else {
      withContext(Dispatchers.Main) {
        if (isAdded) {
          val mDeviceRoomTextView = view?.findViewById<TextView>(R.id.device_room)
          mDeviceRoomTextView?.text = "0 " + getString(R.string.devices)
        }
      }
    }
  }
}
