/*
 * Lists the devices of lstData as selectable cards in one of two layouts chosen by typeUi: named
 * rows in the multi-switch mode, or icon cards with a switch image otherwise. One selected index
 * is highlighted by tinting its icon white and marking its card selected, and setSelectPosition
 * rebinds only the rows that change. Icons are drawn by DeviceUtils from the stored icon type
 * string plus two type lists that callers may supply later, each supply rebinding every row. Taps
 * report the row's adapter position to the listener given at construction.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.recycler

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.plan.PlanFragment
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference

class DeviceRecyclerAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {
    /**
     * Starts at 0, so the first row is shown selected until the caller picks another.
     */
    private var selectPosition: Int = 0
    private var mIconDeviceTypes: List<IconDeviceType>? = null
    private var lstData: List<DeviceEntity>
    /**
     * Held weakly; once the context is gone, curtain labels and icon tinting are skipped for rows
     * bound afterwards.
     */
    private val mContext: WeakReference<Context>
    /**
     * Only its size is read, to choose between two-, three- and four-image sets for the switch
     * picture.
     */
    private var lstSwitch = emptyList<String>()
    /**
     * Read once at construction, so a later change to the stored preference reaches this adapter
     * only when it is rebuilt.
     */
    private val deviceIconType: String

    var typeUi: PlanFragment.TYPE_UI
    private var mListDeviceType: List<InfraredDeviceType>? = null
    private var mItemClickListener: ItemClickListener? = null
    /**
     * Remembers the last highlighted row so setSelectPosition can redraw it without the highlight.
     */
    private var oldSelectPosition = selectPosition


    private var ic_sw_2_left = R.drawable.ic_switch_2_left
    private var ic_sw_2_right = R.drawable.ic_switch_2_right

    private var ic_sw_3_1 = R.drawable.ic_switch_3_1
    private var ic_sw_3_2 = R.drawable.ic_switch_3_2
    private var ic_sw_3_3 = R.drawable.ic_switch_3_3

    private var ic_sw_4_1 = R.drawable.ic_switch_4_1
    private var ic_sw_4_2 = R.drawable.ic_switch_4_2
    private var ic_sw_4_3 = R.drawable.ic_switch_4_3
    private var ic_sw_4_4 = R.drawable.ic_switch_4_4

    /**
     * The listener is required here and used by every holder's click handler.
     */
    constructor(context: Context, mlstData: List<DeviceEntity>, typeUi: PlanFragment.TYPE_UI, mItemClickListener: ItemClickListener) {
        this.lstData = mlstData
        this.mContext = WeakReference(context)
        this.typeUi = typeUi
        this.mItemClickListener = mItemClickListener
        this.deviceIconType = PreferencesUtiles.getSpString(mContext.get(), "device_icon_type", "")
    }

    /**
     * viewType is ignored; the layout depends only on typeUi, which onBindViewHolder also reads to
     * cast the holder, so both must see the same typeUi value.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return if (typeUi == PlanFragment.TYPE_UI.FRAGMENT_TYPE_MULTI_SWITCH) {
            SwitchistItem(LayoutInflater.from(parent.context).inflate(R.layout.item_switch_plan_recycler, parent, false))
        } else DeviceListItem(LayoutInflater.from(parent.context).inflate(R.layout.item_device_plan_recycler, parent, false))
    }

    override fun getItemCount(): Int {
        return lstData.size
    }

    /**
     * Rebinds every row, since any device icon may depend on these types.
     */
    fun addListDeviceTypes(deviceTypes: List<InfraredDeviceType>?) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        this.mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    /**
     * Moving from row 0 to row 2 rebinds rows 0 and 2 and then records 2 as the old row; picking
     * the current row again rebinds it twice with no visible change.
     */
    fun setSelectPosition(newSelectPosition: Int) {
        selectPosition = newSelectPosition
        notifyItemChanged(oldSelectPosition)
        notifyItemChanged(selectPosition)
        oldSelectPosition = selectPosition
    }

    /**
     * Calls no notify method, so the new size shows only on rows bound afterwards; set it before
     * the list first draws or notify the adapter yourself.
     */
    fun setListSwitch(lst: List<String>) {
        lstSwitch = lst
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // Indexes by the holder's adapter position rather than the position argument.
        val entity = lstData[holder.adapterPosition]
        if (typeUi == PlanFragment.TYPE_UI.FRAGMENT_TYPE_MULTI_SWITCH) {
            val item = holder as SwitchistItem
            // The three curtain types listed here share one generic curtain label instead of their
            // own names; if the context is gone, the label becomes the text "null".
            val deviceName: String = if (entity.deviceTypeToken == ThingType.Curtain2LayerNew.type || entity.deviceTypeToken == ThingType.Curtain1New.type || entity.deviceTypeToken == ThingType.Curtain1.type) mContext.get()?.getString(R.string.curtain).toString() else entity.deviceName
            // Rows are numbered from one, so the second row of a curtain reads as the curtain
            // label followed by 2.
            item.mDeviceName.text = deviceName + " " + (item.adapterPosition + 1)
            selectItem(item.adapterPosition == selectPosition, item.mDeviceImg, item.mCard, entity)
        } else {
            val item = holder as DeviceListItem
            displaySwitchImage(item.imgSwitch, item.adapterPosition)
            selectItem(item.adapterPosition == selectPosition, item.mDeviceImg, item.mCard, entity)
        }
    }

    /**
     * A selected row gets a white tint and a selected card; any other row gets colorPrimary. The
     * tint is set after DeviceUtils loads the icon, so it colours whatever that call put in the
     * view.
     */
    private fun selectItem(select: Boolean, img: SimpleDraweeView, card: View, data: DeviceEntity) {
        val imgColor = if (select) R.color.white else R.color.colorPrimary
        DeviceUtils.displayDeviceIcon(deviceIconType, data, mListDeviceType, mIconDeviceTypes, img, select)
        card.isSelected = select
        mContext.get()?.resources?.apply {
            img.setColorFilter(getColor(imgColor), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Three or four entries pick the matching image set; any other size, empty included, falls
     * back to the two-image set.
     */
    private fun displaySwitchImage(img: ImageView, position: Int) {
        when (lstSwitch.size) {
            3 -> {
                displaySwitch3(img, position)
            }
            4 -> {
                displaySwitch4(img, position)
            }
            else -> {
                displaySwitch2(img, position)
            }
        }
    }

    /**
     * Row 0 shows the left image; every other row, including any past the second, shows the right
     * one.
     */
    private fun displaySwitch2(img: ImageView, position: Int) {
        if (position == 0) {
            img.setImageResource(ic_sw_2_left)
        } else {
            img.setImageResource(ic_sw_2_right)
        }
    }

    /**
     * Rows 1 and 2 get the second and third images; row 0 and any row beyond 2 get the first.
     */
    private fun displaySwitch3(img: ImageView, position: Int) {
        when (position) {
            1 -> {
                img.setImageResource(ic_sw_3_2)
            }
            2 -> {
                img.setImageResource(ic_sw_3_3)
            }
            else -> {
                img.setImageResource(ic_sw_3_1)
            }
        }
    }

    /**
     * Rows 1 to 3 map to images two to four; row 0 and any later row get the first image.
     */
    private fun displaySwitch4(img: ImageView, position: Int) {
        when (position) {
            1 -> {
                img.setImageResource(ic_sw_4_2)
            }
            2 -> {
                img.setImageResource(ic_sw_4_3)
            }
            3 -> {
                img.setImageResource(ic_sw_4_4)
            }
            else -> {
                img.setImageResource(ic_sw_4_1)
            }
        }
    }

    /**
     * Holder for the icon-card layout; its switch image is filled in by displaySwitchImage during
     * binding.
     */
    inner class DeviceListItem : androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val mCard: View
        val mDeviceImg: SimpleDraweeView
        val imgSwitch: ImageView

        constructor(itemView: View) : super(itemView) {
            mCard = itemView.findViewById(R.id.card)
            mDeviceImg = itemView.findViewById(R.id.img_device)
            imgSwitch = itemView.findViewById(R.id.img_switch)
            // Reads adapterPosition at tap time, so the listener gets the row's current place in
            // the list.
            itemView.setOnClickListener { mItemClickListener?.onItemClick(adapterPosition) }
        }
    }

    /**
     * Holder for the multi-switch layout, which shows a text label in place of the switch image.
     */
    inner class SwitchistItem : androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val mCard: View
        val mDeviceImg: SimpleDraweeView
        val mDeviceName: TextView

        constructor(itemView: View) : super(itemView) {
            mCard = itemView.findViewById(R.id.card)
            mDeviceImg = itemView.findViewById(R.id.img_device)
            mDeviceName = itemView.findViewById(R.id.device_name)
            itemView.setOnClickListener { mItemClickListener?.onItemClick(adapterPosition) }
        }
    }
}
