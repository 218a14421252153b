/*
 * Builds a bottom sheet menu of actions for one device, shows it, and reports the user's pick to
 * the ActionListener given to the constructor. The public entry point only forwards to showMenu.
 * Items are added in a fixed order: config, edit name, change location, remove from room, delete.
 * Every item except edit name depends on the device type, its area or the room list.
 */
package com.galrelia.smarthome.ui.device

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayoutListener

class DevicePopupPresenter(val listener: ActionListener) {

    companion object {
        const val ACTION_EDIT_NAME_DEVICE = 1
        const val ACTION_DELETE_DEVICE = 2
        const val ACTION_LOCATION_CHANGE_DEVICE = 3
        const val ACTION_REMOVE_DEVICE = 4
        const val ACTION_CONFIG_DEVICE = 5
        const val ACTION_REMOVE_FAV_DEVICE = 6
    }

    interface ActionListener {
        /**
         * Receives the value handed to onItemClick, along with the device the menu was opened for.
         */
        fun onActionClick(actionId: Int, device: DeviceEntity)
    }

    fun showAndHandleMenuDevice(
        context: Context,
        iconHeader: Drawable,
        iconUrl: String?,
        titleHeader: String,
        desHeader: String,
        device: DeviceEntity?,
        listAreaRooms: List<AreaEntity>?
    ) {
        showMenu(context, iconHeader, iconUrl, titleHeader, desHeader, device, listAreaRooms)
    }

    private fun showMenu(
        context: Context,
        iconHeader: Drawable,
        iconUrl: String?,
        titleHeader: String,
        desHeader: String,
        device: DeviceEntity?,
        listAreaRooms: List<AreaEntity>?
    ) {
        // With a null device, no sheet is built and the listener is never called.
        if (device == null) {
            return
        }
        // A missing type token becomes an empty string, used both in the gateway checks below and
        // in the log line.
        val deviceType = device.deviceTypeToken ?: ""
        val bottomMenuLayout: BottomMenuLayout = BottomMenuLayout.newInstance().apply {
            val arrOptionPairs = arrayListOf<BottomMenuItem>()

            // The config entry comes first, but only for devices that DeviceUtils reports as
            // configurable, and never for a gateway.
            if (DeviceUtils.isConfigDevice(device) && deviceType != ThingType.Gateway.type) {
                arrOptionPairs.add(
                    AppUtilsKotlin.createMenuItem(
                        context.resources.getDrawable(R.drawable.ic_config_switch),
                        context.resources.getString(R.string.config_switch_device),
                        false,
                        0,
                        ACTION_CONFIG_DEVICE
                    )
                )
            }

            // Edit name is added for every device, so a gateway's menu holds only this item.
            arrOptionPairs.add(
                AppUtilsKotlin.createMenuItem(
                    context.resources.getDrawable(R.drawable.ic_quick_edit),
                    context.resources.getString(R.string.edit_name),
                    false,
                    0,
                    ACTION_EDIT_NAME_DEVICE
                )
            )

            // Change location needs at least one entry in listAreaRooms; a null or empty list
            // hides it.
            if (!listAreaRooms.isNullOrEmpty() && deviceType != ThingType.Gateway.type) {
                arrOptionPairs.add(
                    AppUtilsKotlin.createMenuItem(
                        context.resources.getDrawable(R.drawable.ic_location_gray),
                        context.resources.getString(R.string.change_location),
                        false,
                        0,
                        ACTION_LOCATION_CHANGE_DEVICE
                    )
                )
            }

            Log.i(
                "DevicePopupPresenter",
                "showMenu - deviceType: " + deviceType +
                    " - area: " + (device.area?.areaTypeToken ?: "") +
                    " - room: " + (device.area?.name ?: "") +
                    " -  name: " + (device.deviceName ?: "")
            )

            // Remove from room appears only when the device's area has the type token "room"; no
            // area, or any other area type, skips it.
            if (device.area != null && device.area?.areaTypeToken?.isNotEmpty() == true &&
                device.area?.areaTypeToken == "room"
            ) {
                if (deviceType != ThingType.Gateway.type) {
                    arrOptionPairs.add(
                        AppUtilsKotlin.createMenuItem(
                            context.resources.getDrawable(R.drawable.ic_quick_remove),
                            context.resources.getString(R.string.remove_device_from_room),
                            false, 0,
                            ACTION_REMOVE_DEVICE
                        )
                    )
                }
            }

            // Delete forever is added last, with the red colour flag set, and is left out for
            // gateways.
            if (deviceType != ThingType.Gateway.type) {
                arrOptionPairs.add(
                    AppUtilsKotlin.createMenuItem(
                        context.resources.getDrawable(R.drawable.ic_quick_delete),
                        context.resources.getString(R.string.delete_device_forever),
                        true, R.color.red,
                        ACTION_DELETE_DEVICE
                    )
                )
            }
            // For example, a configurable non-gateway device in a room, with rooms to choose from,
            // gets five items: config, edit name, change location, remove from room and delete.
            setLayoutType(BottomMenuLayout.LAYOUT_TYPE.HEADER_WITH_DESCRIPTION)
                .setIconHeader(iconHeader)
                .setIconHeader(iconUrl)
                .setTitleHeader(titleHeader)
                .setDescriptionHeader(desHeader)
                .setMenu(*arrOptionPairs.toTypedArray())
                .setInteractListener(object : BottomMenuLayoutListener {
                    // itemIndex is passed on unchanged as actionId, and then the sheet dismisses
                    // itself.
                    override fun onItemClick(itemIndex: Int) {
                        listener.onActionClick(itemIndex, device)
                        dismiss()
                    }
                })
        }
        // The context must be an AppCompatActivity, because this cast throws ClassCastException
        // for any other Context.
        bottomMenuLayout.show((context as AppCompatActivity).supportFragmentManager, "")
    }
}
