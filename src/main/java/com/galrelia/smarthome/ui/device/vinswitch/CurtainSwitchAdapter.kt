/*
 * A RecyclerView adapter that shows one row per DeviceEntity, each with a label and a single
 * button. A device with a non-empty token shows its name in bold with an edit button; otherwise
 * the row shows a placeholder message with an add button. On click, the button's current text
 * decides whether the listener's add or edit callback runs. isDemoMode and isMasterDisconnect
 * decide whether the button or the disconnect text is visible. Supply rows with addDevices and
 * register a listener with setItemClickListener.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.view.SafeClickListener
import java.util.ArrayList

class CurtainSwitchAdapter(val mContext: Context, val isDemoMode: Boolean) : RecyclerView.Adapter<CurtainSwitchAdapter.SwitchViewHolder>() {
    /**
     * Starts as an empty list; addDevices replaces the reference with the caller's list rather
     * than copying it.
     */
    private var mDatas: MutableList<DeviceEntity>? = ArrayList()
    private var mItemClickListener: ItemClickListener? = null
    private var mMsgAddDevice = mContext.getString(R.string.switch_add_device)
    /**
     * Read only while binding, so rows already on screen keep their old state until they are
     * rebound, for example after notifyDataSetChanged.
     */
    var isMasterDisconnect = false

    fun addDevices(device: MutableList<DeviceEntity>) {
        mDatas = device
        notifyDataSetChanged()
    }

    fun getItem(position: Int): DeviceEntity {
        return mDatas!![position]
    }

    fun setMsgAddDevice(msg: String) {
        // No notify here, so the new placeholder text appears only on rows bound afterwards.
        this.mMsgAddDevice = msg
    }

    fun getDatas(): List<DeviceEntity>? {
        return mDatas
    }

    fun removeAll() {
        if (mDatas != null) {
            // Clears in place, so the list passed to addDevices is emptied too, not just this
            // adapter's view of it.
            mDatas!!.removeAll(mDatas!!)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.switch_item, parent, false)
        return SwitchViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
        val sensorEntity = mDatas!![position]
        // TextUtils.isEmpty is true for both null and "", so a device with either token counts as
        // not yet added.
        if (!TextUtils.isEmpty(sensorEntity.token)) {
            holder.btnAdd?.background = mContext.resources.getDrawable(R.drawable.generic_gradient, null)
            holder.btnAdd?.text = mContext.resources.getString(R.string.edit_text)
            holder.name?.text = sensorEntity.deviceName
            holder.name?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            holder.btnAdd?.background = mContext.resources.getDrawable(R.drawable.generic_gradient, null)
            holder.btnAdd?.text = mContext.resources.getString(R.string.add)
            holder.name?.text = mMsgAddDevice
            holder.name?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }


        // Demo mode hides both the button and the disconnect text whatever isMasterDisconnect
        // says; otherwise exactly one of the two is shown.
        if (!isDemoMode) {
            if (isMasterDisconnect) {
                holder.btnAdd?.visibility = View.GONE
                holder.txtDisconnect?.visibility = View.VISIBLE
            } else {
                holder.btnAdd?.visibility = View.VISIBLE
                holder.txtDisconnect?.visibility = View.GONE
            }
        } else {
            holder.btnAdd?.visibility = View.GONE
            holder.txtDisconnect?.visibility = View.GONE
        }
    }


    fun setItemClickListener(itemClickListener: CurtainSwitchAdapter.ItemClickListener) {
        this.mItemClickListener = itemClickListener
    }

    fun removeClickCallback() {
        this.mItemClickListener = null
    }

    inner class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView? = itemView.findViewById(R.id.device_name)
        val btnAdd: Button? = itemView.findViewById<AppCompatButton>(R.id.btn_add_home)
        val txtDisconnect: TextView? = itemView.findViewById(R.id.txt_disconnect)

        /**
         * Registered once per holder, but mItemClickListener and adapterPosition are read at click
         * time, so a listener set or removed later is honoured.
         */
        init {

            // The button label decides whether the click adds or edits the device
            DeviceUtils.setPushDownAnim(btnAdd!!, SafeClickListener {
                val text = btnAdd?.text?.toString().orEmpty()
                // Comparing against the localized strings ties routing to the labels set in
                // onBindViewHolder; a label matching neither string triggers no callback.
                if (mContext.resources.getString(R.string.add) == text) {
                    mItemClickListener?.onAddDevice(adapterPosition)
                } else if (mContext.resources.getString(R.string.edit_text) == text) {
                    mItemClickListener?.onEditDevice(adapterPosition)
                }
            })

        }

    }

    interface ItemClickListener {
        fun onAddDevice(position: Int)
        /**
         * The default empty body lets implementers override only onAddDevice.
         */
        fun onEditDevice(position: Int) {}

    }
}
