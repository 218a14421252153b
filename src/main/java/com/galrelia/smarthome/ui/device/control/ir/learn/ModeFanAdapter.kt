/*
 * A RecyclerView adapter that lists fan modes and keeps their learned state by mode id, apart from
 * the data list. addData replaces the list; updateStateMode marks one mode; updateStateModes
 * replaces the whole learned set. Rows render learned modes white, selected and bold. A click on a
 * learned row goes to learnedListener, and a click on any other row goes to listener, both with
 * the adapter position.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import kotlin.Unit

class ModeFanAdapter(
    private val listener: ((View, Int) -> Unit)?,
    private val learnedListener: ((Int) -> Unit)?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keyed by id.toInt(); get returns false for absent keys, so every mode starts unlearned.
     * Because it is keyed by id, learned state survives addData.
     */
    private val learned: SparseBooleanArray = SparseBooleanArray()

    private var data: List<ModeAirInfo> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.air_mode_item, parent, false)
        return FanViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FanViewHolder) {
            holder.bindView(position)
        }
    }


    /**
     * A null list is ignored and the current rows stay.
     */
    fun addData(modes: List<ModeAirInfo>?) {
        if (modes != null) {
            data = modes
            notifyDataSetChanged()
        }
    }

    /**
     * Marks the mode as learned and redraws only the row whose item equals it.
     */
    fun updateStateMode(mode: ModeAirInfo) {
        learned.put(mode.id.toInt(), true)
        val itemPosition = data.indexOf(mode)
        notifyItemChanged(itemPosition)
    }

    /**
     * Clearing first makes any mode absent from temps show as unlearned again.
     */
    fun updateStateModes(temps: List<ModeAirInfo>) {
        learned.clear()
        temps.forEach { temp -> learned.put(temp.id.toInt(), true) }
        notifyDataSetChanged()
    }

    inner class FanViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private var mBgCard: FrameLayout? = null
        private var mModeImg: ImageView? = null
        private var mModeName: TextView? = null
        var info: ModeAirInfo? = null
        init {
            mBgCard = view.findViewById(R.id.btnSelectTheme)
            mModeImg = view.findViewById(R.id.mode_icon)
            mModeName = view.findViewById(R.id.mode_name)
            DeviceUtils.setPushDownAnim(view = view, listener = this@FanViewHolder)
        }
        fun bindView(pos: Int) {
            info = data[pos]
            info?.let { temp ->
                mModeImg?.setImageResource(temp.resId)
                mModeName?.text = temp.modeName
                // Learned modes get a white icon tint; the others get the primary colour.
                if (learned.get(temp.id.toInt())) {
                    mModeImg?.setColorFilter(
                        itemView.context.resources.getColor(R.color.white),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else {
                    mModeImg?.setColorFilter(
                        itemView.resources.getColor(R.color.colorPrimary),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
                mBgCard?.isSelected = learned.get(temp.id.toInt())
                mModeName?.setTypeface(null, if (learned.get(temp.id.toInt())) Typeface.BOLD else Typeface.NORMAL)
            }
        }

        /**
         * Routing depends on the learned state at click time, so a row switches listeners as soon
         * as it is marked learned.
         */
        override fun onClick(v: View?) {
            info?.let { temp ->
                if (learned.get(temp.id.toInt())) {
                    learnedListener?.invoke(adapterPosition)
                } else {
                    listener?.invoke(itemView, adapterPosition)
                }
            }
        }
    }
}
