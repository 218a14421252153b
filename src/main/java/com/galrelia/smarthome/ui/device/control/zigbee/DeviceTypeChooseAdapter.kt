/*
 * Shows a list of infrared device types, each row with an icon, a name and a checkbox, and lets at
 * most one row be selected at a time. The selection lives in mPosSelected, where -1 means nothing
 * is chosen. The owner fills the list with setDatas and can preselect a row by position or by
 * name. A tap on a row toggles its checkbox, and the checkbox listener then updates the selection
 * on the handler.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType

class DeviceTypeChooseAdapter(val mContext: Context) :
    RecyclerView.Adapter<DeviceTypeChooseAdapter.DeviceViewHolder>() {
    private var mDatas: List<InfraredDeviceType>? = ArrayList()
    /**
     * Index into mDatas of the checked row, or -1 when none is; getItem must not be called with
     * -1.
     */
    var mPosSelected: Int = -1;
    private var mHandler: Handler? = Handler()

    val selectedPos: Int
        get() = mPosSelected

    fun getItem(pos: Int): InfraredDeviceType {
        return mDatas!!.get(pos)
    }

    fun setDatas(datas: List<InfraredDeviceType>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    fun setSelected(pos: Int) {
        mPosSelected = pos
        notifyDataSetChanged()
    }

    /**
     * The first row whose typeName or typeCode equals name wins, e.g. ["Fan","TV"] with "TV" gives
     * 1. If nothing matches, the earlier selection stays as it was.
     */
    fun setSelected(name: String) {
        for (i in 0 until mDatas!!.size) {
            if (mDatas!!.get(i).typeName == name || mDatas!!.get(i).typeCode == name) {
                mPosSelected = i
                break
            }
        }
        notifyDataSetChanged()
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val name: TextView = itemView.findViewById(R.id.device_name)
        val cbxChoose: CheckBox = itemView.findViewById(R.id.value_air_tv)
        private val outerCheck: RelativeLayout = itemView.findViewById(R.id.outer)

        init {
            // The whole row acts as the toggle; the change reaches the selection only through the
            // checkbox listener below.
            outerCheck.setOnClickListener {
                cbxChoose.isChecked = !cbxChoose.isChecked
            }
            cbxChoose.setOnCheckedChangeListener { button, isChecked ->
                // Posted so the list is not refreshed while a bind is in progress
                if (mHandler != null) {
                    mHandler!!.post {
                        // adapterPosition is read when the posted task runs. setSelected refreshes
                        // every row, so the row that was checked before is rebound unchecked.
                        if (isChecked) {
                            mPosSelected = adapterPosition
                            setSelected(mPosSelected)
                        } else {
                            // Only clears the selection when this row held it, and does no
                            // refresh, since only this checkbox changed.
                            if (mPosSelected == adapterPosition)
                                mPosSelected = -1
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.switch_type_choose_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val type = mDatas!![position];
        holder.icon.setImageURI(type.icon2DOn)
        holder.name.text = type.typeName
        // Every bind drives the checkbox from mPosSelected, so recycled views never keep a stale
        // check.
        holder.cbxChoose.isChecked = position == mPosSelected;

    }
}
