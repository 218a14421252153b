/*
 * Shows devices as a list of checkable cards and tracks which of them are selected. The selection
 * lives in mListDataChecked, with a parallel list of tokens in mListChecked that row binding uses
 * to decide each checkbox. Callers push rows with addDatas and change the selection only through
 * the add, set and remove methods; each of these rebuilds the token list and refreshes every row.
 * Tapping a row only flips its checkbox and reports the position and new state to the registered
 * listener, leaving the selection lists unchanged.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.content.Context
import android.text.TextUtils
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
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

class ChooseDeviceInvitationAdapter(val mContext: Context, val mHomeToken: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mCheckedListener: ItemCheckedListener? = null
    private var mListData: MutableList<DeviceEntity>? = mutableListOf()
    private var mListDataChecked: MutableList<DeviceEntity>? = mutableListOf()
    /**
     * Derived from mListDataChecked after every change, so binding matches rows by token rather
     * than by entity equality.
     */
    private var mListChecked: MutableList<String>? = mutableListOf()
    private var mListDeviceType: List<InfraredDeviceType> = mutableListOf()
    private var mIconDeviceTypes: List<IconDeviceType>? = mutableListOf()
    public fun getDatas(): List<DeviceEntity>? {
        return mListData
    }

    /**
     * Empties the list in place; since addDatas keeps the caller's list reference, the caller's
     * list is emptied too.
     */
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
     * Appends each device not already present, using equals for the check, then rebuilds the
     * tokens. An empty input changes nothing and triggers no refresh.
     */
    fun addListDeviceChecked(listData: List<DeviceEntity>) {
        if (listData.isNotEmpty()) {
            listData.forEach { device ->
                if (!mListDataChecked!!.contains(device)) {
                    mListDataChecked!!.add(device)
                }
            }
            mListChecked = mListDataChecked!!.map { it.token }.toMutableList()
            notifyDataSetChanged()
        }
    }

    /**
     * Adopts the given list itself as the selection, so later add and remove calls also change the
     * caller's list. An empty input replaces both lists with fresh empty ones.
     */
    fun setListDeviceChecked(listData: MutableList<DeviceEntity>) {
        if (listData.isNotEmpty()) {
            mListDataChecked = listData
            mListChecked = mListDataChecked!!.map { it.token }.toMutableList()
        } else {
            mListDataChecked = mutableListOf()
            mListChecked = mutableListOf()
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the live selection list, not a copy.
     */
    fun getListDeviceChecked(): MutableList<DeviceEntity> {
        return mListDataChecked!!
    }

    /**
     * After removing the given devices, any removed gateway-like device (infrared or one of the
     * listed switch types) is put back if a device still selected points to it. Example: removing
     * only gateway G with uid "g1" while child C with bridge id "g1" stays selected re-adds G;
     * removing G and C together leaves both out.
     */
    fun removeListDeviceChecked(listData: List<DeviceEntity>) {
        if(listData.isNotEmpty()) {
            mListDataChecked!!.removeAll(listData)
            // When nothing remains selected, no gateway can have a selected child, so the re-check
            // is skipped.
            if (ArrayList(mListDataChecked!!).isNotEmpty()) {
                listData.forEach { device ->
                    if ((device.getDeviceTypeToken() == "ir"
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch1.type
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch2.type
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch2OneWire.type
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch1OneWire.type
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch3.type
                                || device.getDeviceTypeToken() == ThingType.VinsmartSwitch4.type)
                    ) {
                        val deviceTemp = device.getConfigurationGatewayClass()
                        val gatewayId = deviceTemp?.uid
                        if (!TextUtils.isEmpty(gatewayId)) {
                            // Get childrens
                            var childrens = mListDataChecked!!.filter {
                                // Children are matched by bridge id first; parent uid is tried
                                // only when no bridge id matches.
                                gatewayId == it.getConfigurationGatewayClass()?.getBridge_id()
                            }.toMutableList()
                            if (childrens.isNullOrEmpty()) {
                                childrens = mListDataChecked!!.filter {
                                    gatewayId == it.getConfigurationGatewayClass()?.getParent_uid()
                                }.toMutableList()
                            }
                            // Keep the gateway checked while some of its children are still checked
                            if (!childrens.isNullOrEmpty()) {
                                if (!mListDataChecked!!.contains(device)) {
                                    mListDataChecked!!.add(device)
                                }
                            }
                        }
                    }
                }
            }
            mListChecked = mListDataChecked!!.map { it.token }.toMutableList()
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    fun addDatas(listData: MutableList<DeviceEntity>) {
        mListData = listData
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.choose_device_item, viewGroup, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindViewListDevice(viewHolder, position)
    }

    private fun bindViewListDevice(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Positions index mListData directly, so it must not change size without a refresh.
        val deviceEntity: DeviceEntity = mListData!![position]
        (viewHolder as DeviceViewHolder).mDeviceName.text = deviceEntity.getDeviceName()
        // The room label is hidden for devices whose area token equals the home token given to the
        // adapter.
        if (mHomeToken == deviceEntity.getAreaToken()) {
            viewHolder.mDeviceRoom.visibility = View.GONE
        } else {
            viewHolder.mDeviceRoom.setText(deviceEntity.getArea()?.name)
            viewHolder.mDeviceRoom.visibility = View.VISIBLE
        }
        var isCheck: Boolean = false
        if (mListChecked != null) {
            if (!mListChecked.isNullOrEmpty()) {
                isCheck = mListChecked!!.contains(deviceEntity.getToken())
            }
        }
        viewHolder.mDeviceCbx.isChecked = isCheck
        // Unselected rows are dimmed to 60% opacity.
        viewHolder.mRoot.alpha = if (isCheck) 1f else 0.6f
        if (deviceEntity.getDeviceTypeToken() != null) {
            // The icon style is read from preferences at every bind.
            var iconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "")
            DeviceUtils.displayDeviceIcon(
                iconType,
                deviceEntity,
                mListDeviceType,
                mIconDeviceTypes,
                viewHolder.mDeviceIcon
            )
        }
        // Without a listener the tap does nothing, and the checkbox is not toggled. The reported
        // position is the one captured at bind time, and the opacity stays stale until the next
        // refresh.
        viewHolder.itemView.setOnClickListener(View.OnClickListener {
            if (mCheckedListener != null) {
                val check = !viewHolder.mDeviceCbx.isChecked()
                viewHolder.mDeviceCbx.setChecked(check)
                mCheckedListener!!.onDeviceChecked(position, check)
            }
        })
        // The outer frame toggles and reports exactly as a tap on the whole row does.
        viewHolder.mOuterCheckBox.setOnClickListener(View.OnClickListener {
            if (mCheckedListener != null) {
                val check = !viewHolder.mDeviceCbx.isChecked()
                viewHolder.mDeviceCbx.setChecked(check)
                mCheckedListener!!.onDeviceChecked(position, check)
            }
        })
    }

    override fun getItemCount(): Int {
        return mListData!!.size
    }

    /**
     * Returns the row entity at the given index and throws when the index is out of range.
     */
    fun getItemPosition(position: Int): DeviceEntity {
        return mListData!![position]
    }

    /**
     * Receives the row position and the checkbox state after each toggle.
     */
    interface ItemCheckedListener {
        fun onDeviceChecked(position: Int, isChecked: Boolean)
    }

    fun setItemCheckedListener(listener: ItemCheckedListener) {
        mCheckedListener = listener
    }

    /**
     * Looks up the row views once so binding can reuse them.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mDeviceIcon: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val mDeviceRoom: TextView = itemView.findViewById(R.id.room_name)
        val mOuterCheckBox: FrameLayout = itemView.findViewById(R.id.setting)
        var mDeviceCbx: CheckBox = itemView.findViewById(R.id.fav_check)
        val mRoot = itemView.findViewById<MaterialCardView>(R.id.card)
    }

}
