/*
 * Shows a list of devices, each row with a name, an optional room label, an icon and a checkbox,
 * and keeps each row's selected flag in a list of DeviceVHData. resetDatas loads devices, all
 * unselected. A click on a row does not change its state: it reports the opposite of the current
 * flag to the ItemCheckedListener. The listener must then call one of the update methods to store
 * the flag and redraw the row. Icon lookup uses the type lists passed to addListDeviceType and
 * addIconDeviceTypes, and each of those calls redraws every row.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

/**
 * Rows whose device areaToken equals mHomeToken show no room label.
 */
class NewChooseDeviceInvitationAdapter(
    val mContext: Context,
    val mHomeToken: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When null, clicks on rows are ignored.
     */
    private var mListener: ItemCheckedListener? = null

    /**
     * This list is never reassigned here, so the non-null assertions in getItemCount and in
     * binding hold.
     */
    private var mListData: MutableList<DeviceVHData>? = mutableListOf()

    private var mListDeviceType: List<InfraredDeviceType> = listOf()

    private var mIconDeviceTypes: List<IconDeviceType>? = listOf()

    /**
     * Returns the live list, so callers that change it must notify the adapter themselves.
     */
    fun getDatas(): MutableList<DeviceVHData>? = mListData

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DeviceViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.choose_device_item, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindViewListDevice(viewHolder, position)
    }

    override fun getItemCount(): Int = mListData!!.size

    fun clear() {
        mListData?.clear()
        notifyDataSetChanged()
    }

    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    /**
     * Every entry with a matching device token is updated and redrawn. Its index comes from
     * indexOf, which here finds the same instance, because DeviceVHData uses reference equality.
     */
    fun updateItemDataByTokenAndNotify(tokenDevice: String, isSelect: Boolean) {
        mListData?.let { list ->
            list.forEach {
                if (tokenDevice == it.deviceEntity?.deviceToken) {
                    it.isSelect = isSelect
                    notifyItemChanged(list.indexOf(it))
                }
            }
        }
    }

    /**
     * Does no bounds check, so a position outside the list throws.
     */
    fun updateItemDataByPositionAndNotify(position: Int, isSelect: Boolean) {
        mListData?.let {
            it[position].isSelect = isSelect
            notifyItemChanged(position)
        }
    }

    /**
     * Rebuilds the list in place with every device unselected and redraws all rows.
     */
    fun resetDatas(listData: List<DeviceEntity>) {
        mListData?.clear()
        listData.forEach {
            mListData?.add(DeviceVHData(it, false))
        }
        notifyDataSetChanged()
    }

    /**
     * Sets the flag on every device in the given area, then redraws all rows even if none matched.
     */
    fun updateAllDataByTokenAreaAndNotify(areaToken : String,isSelect: Boolean){
        mListData?.let { list ->
            list.forEach {
                if (areaToken == it.deviceEntity?.areaToken) {
                    it.isSelect = isSelect
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Data View Holder
     */
    class DeviceVHData(
        var deviceEntity: DeviceEntity?,
        var isSelect: Boolean,
    )

    /**
     * Fills a recycled holder from the entry at position, so every view property is set on both
     * branches to avoid stale values.
     */
    private fun bindViewListDevice(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = mListData!![position]
        val deviceEntity: DeviceEntity? = data.deviceEntity

        (viewHolder as DeviceViewHolder).apply {
            mDeviceName.text = deviceEntity?.deviceName

            // For example, with mHomeToken "h1", a device in area "h1" hides the room label, while
            // a device in area "r2" shows its area name.
            if (mHomeToken == deviceEntity?.areaToken) {
                mDeviceRoom.visibility = View.GONE
            } else {
                mDeviceRoom.text = deviceEntity?.area?.name
                mDeviceRoom.visibility = View.VISIBLE
            }

            val select = mListData!![position].isSelect
            mDeviceCbx.isChecked = select
            // Unselected rows are drawn at 60% opacity.
            mRoot.alpha = if (select) 1f else 0.6f

            // The icon is resolved from the stored icon-type preference and both type lists.
            if (deviceEntity?.deviceTypeToken != null) {
                DeviceUtils.displayDeviceIcon(
                    PreferencesUtiles.getSpString(
                        mContext, "device_icon_type", ""
                    ),
                    deviceEntity, mListDeviceType, mIconDeviceTypes, mDeviceIcon
                )
            } else {
                // Clears the image so a recycled row does not keep the previous device's icon.
                mDeviceIcon.setImageURI(null as String?)
            }
        }
    }

    /**
     * Throws if the entry at position has a null deviceEntity.
     */
    fun getItemPosition(position: Int): DeviceEntity {
        return mListData!![position].deviceEntity!!
    }

    interface ItemCheckedListener {
        /**
         * isChecked is the requested new state, not a state already applied.
         */
        fun onDeviceChecked(position: Int, isChecked: Boolean)
    }

    fun setChangeSelectListener(listener: ItemCheckedListener) {
        mListener = listener
    }

    /**
     * Device View Holder
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mRoot = itemView.findViewById<MaterialCardView>(R.id.card)
        val mDeviceRoom: TextView = itemView.findViewById(R.id.room_name)
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val mDeviceIcon: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mOuterCheckBox: FrameLayout = itemView.findViewById(R.id.setting)
        var mDeviceCbx: CheckBox = itemView.findViewById(R.id.fav_check)

        init {
            // The whole row and the checkbox frame both go through the same handler.
            itemView.setSafeOnClickListener {
                clickItemAndNotify()
            }

            mOuterCheckBox.setSafeOnClickListener {
                clickItemAndNotify()
            }
        }

        private fun clickItemAndNotify() {
            // adapterPosition is negative while the holder has no current position, for example
            // during removal, so the click is dropped then.
            if (adapterPosition >= 0) {
                mListener?.onDeviceChecked(
                    adapterPosition, !mListData!![adapterPosition].isSelect
                )
            }
        }
    }

}
