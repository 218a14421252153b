/*
 * Shows infrared device types as selectable cards with an icon and a name. setDatas replaces the
 * list and redraws every row. Binding picks the icon from a stored preference and highlights the
 * row at mPosSelection. A click reports the holder's position to the listener, and with mustFocus
 * it also recolors that card at once.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.setColorFilterSrcTop

class DeviceIrChooseAdapter(val mContext: Context, val mustFocus: Boolean) :
    RecyclerView.Adapter<DeviceIrChooseAdapter.DeviceViewHolder>() {
    /**
     * Starts as an empty list, so getItemCount returns zero before setDatas is called.
     */
    var mDatas: List<InfraredDeviceType>? = ArrayList()
    /**
     * Index of the highlighted row; -1 matches no position, so no card is highlighted until it is
     * set.
     */
    var mPosSelection = -1
    var mItemClickListener: ItemClickListener? = null
    fun getItem(pos: Int): InfraredDeviceType {
        return mDatas!![pos]
    }

    fun setDatas(datas: List<InfraredDeviceType>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.ir_device_type_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val irComponent = mDatas!![position]
        // Read again on every bind, so a changed preference shows the next time rows are rebound.
        val deviceIconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "")
        // The 2D "on" icon is the default; "1D" picks the on/off icon, "3D" the 3D icon, and any
        // other value keeps 2D.
        var imgType: String? = irComponent.icon2DOn
        if ("1D" == deviceIconType) {
            imgType = irComponent.iconOnOff
        } else if ("3D" == deviceIconType) {
            imgType = irComponent.icon3DOn
        }
        val card = holder.card
        // Recomputed on every bind because recycled holders still carry the state of the row they
        // last showed.
        card.isSelected = position == mPosSelection
        holder.icon.setImageURI(imgType)
        // The selected row gets a white icon on a primary-colored card, and every other row gets
        // the reverse.
        if (position == mPosSelection) {
            holder.icon.setColorFilterSrcTop(
                R.color.white
            )
            holder.cardContainer.setCardBackgroundColor(mContext.resources.getColor(R.color.colorPrimary))
        } else {
            holder.icon.setColorFilterSrcTop(
                R.color.colorPrimary
            )
            holder.cardContainer.setCardBackgroundColor(mContext.resources.getColor(R.color.white))
        }
        holder.name.text = irComponent.typeName
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }

    /**
     * Clears the listener, so later clicks are ignored through the null-safe call in onClick.
     */
    fun removeCallback() {
        mItemClickListener = null
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val icon: SimpleDraweeView
        val name: TextView
        val card: FrameLayout
        val cardContainer: CardView

        init {
            itemView.setOnClickListener(this)
            icon = itemView.findViewById(R.id.img_device_type)
            name = itemView.findViewById(R.id.device_name)
            card = itemView.findViewById(R.id.card)
            cardContainer = itemView.findViewById(R.id.card_container)
        }

        override fun onClick(v: View?) {
            // adapterPosition can be NO_POSITION (-1) when the item was removed but its view is
            // still laid out.
            mItemClickListener?.onItemClick(adapterPosition)
            // Highlights only the clicked card; the other cards keep their colors until they are
            // rebound.
            if (mustFocus) {


                icon.setColorFilterSrcTop(
                    R.color.white
                )
                cardContainer.setCardBackgroundColor(
                    mContext
                        .resources.getColor(R.color.colorPrimary)
                )
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
