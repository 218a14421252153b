/*
 * Checks or unchecks every home device that belongs to one room, working on the Default
 * dispatcher. The room's token is looked up by position, and each device whose area token matches
 * is passed to onDeviceChecked.
 */
package com.galrelia.smarthome.ui.setting.invitation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChooseDeviceInvitationFragment.onCheckAllDeviceRoomCoroutine(roomPosition : Int, isChecked : Boolean) = withContext(
Dispatchers.Default) {
    // roomPosition indexes mAreaRooms, where GetListRoomResponse puts a placeholder entry at index
    // 0.
    val token = mAreaRooms!![roomPosition].token
    val listDeviceSameRoom =
        mDevicesInHome?.filter { it.areaToken == token }?.toMutableList()
    // A null mDevicesInHome or no matching devices leaves every check state unchanged.
    if (!listDeviceSameRoom.isNullOrEmpty()) {
        listDeviceSameRoom.forEach { deviceEntity ->
            deviceEntity.let { onDeviceChecked(it, isChecked) }
        }
    }
}
