/*
 * Binds EnvParamSetting rows into a RecyclerView with two row kinds: rows whose std is "C" or "F"
 * show a Celsius/Fahrenheit radio group, and all others show a titled item with a radio mark and a
 * divider. getItemViewType picks the kind, setViewHolder inflates the matching layout, and
 * onBindData routes each row to its binder. Tapping an item row makes it the only active entry in
 * the shared item list and redraws everything. Changing the unit group reports "C" or "F" through
 * listenerTemp.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting

class ParamEnvAdapter(val context: Context): BaseAdapter<EnvParamSetting>(context) {

    /**
     * Receives the unit chosen in a header row; while it is null, unit changes go unreported.
     */
    var listenerTemp: TypeTempChoose? = null

    companion object {
        const val TYPE_ITEM = 1
        const val TYPE_CHOOSE = 2
    }

    override fun getItemViewType(position: Int): Int {
        // Falls back to TYPE_ITEM when the item list or the entry at this position is null, so
        // only std values "C" and "F" get the unit row.
        getItems()?.get(position)?.let { item ->
           return when (item.std) {
                "C", "F" -> {
                    TYPE_CHOOSE
                }
                else -> TYPE_ITEM
            }
        }
        return TYPE_ITEM
    }

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_ITEM -> {
                val view =
                    LayoutInflater.from(parent?.context).inflate(R.layout.env_param_item, parent, false)
                ItemViewHolder(view)
            }
            else -> {
                // Every view type other than TYPE_ITEM gets the unit-choice layout.
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.env_param_type_item, parent, false)
                TypeChooseViewHolder(view)
            }
        }
    }

    override fun onBindData(
        holder: RecyclerView.ViewHolder?,
        data: EnvParamSetting,
        position: Int
    ) {
        // The type is recomputed from the position; the casts rely on setViewHolder having built
        // the holder class that matches that type.
        when(getItemViewType(position)) {
            TYPE_CHOOSE -> {
                handleHeaderView(holder as TypeChooseViewHolder?, data, position)
            } else -> {
                handleItemView(holder as ItemViewHolder?, data, position)
            }
        }
    }

    private fun handleItemView(holderRecyclerView: ItemViewHolder?, itemData: EnvParamSetting, position: Int) {
        holderRecyclerView?.title?.text = itemData.paramTitle
        holderRecyclerView?.content?.text = itemData.title
        // isShowSelect only controls whether the radio is shown; INVISIBLE still reserves its
        // space in the layout.
        val checked = itemData.isShowSelect
        holderRecyclerView?.rbCheck?.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        holderRecyclerView?.rbCheck?.isChecked = itemData.isActive
        getItems()?.let { item ->
            if (position == item.size - 1) {
                holderRecyclerView?.underline?.visibility = View.INVISIBLE
            } else {
                holderRecyclerView?.underline?.visibility = View.VISIBLE
            }
        }
    }

    private fun handleHeaderView(holderRecyclerView: TypeChooseViewHolder?, itemData: EnvParamSetting, position: Int) {
        // Any std other than "C", including "F", checks the Fahrenheit button.
        if (itemData.std == "C") {
            // RadioGroup.check can fire the listener set in TypeChooseViewHolder, so binding alone
            // may report a unit to listenerTemp.
            holderRecyclerView?.rgType?.check(R.id.rb_celcius)
        } else {
            holderRecyclerView?.rgType?.check(R.id.rb_fahrenheit)
        }
    }

    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title: TextView? = itemView.findViewById(R.id.title)
        val content: TextView? = itemView.findViewById(R.id.content)
        val rbCheck: AppCompatRadioButton? = itemView.findViewById(R.id.rb_check)

        val underline: View? = itemView.findViewById(R.id.underline)

        init {
            // The whole row is the click target; the update is skipped when rb_check is absent
            // from the layout.
            itemView.setOnClickListener {
                rbCheck?.apply {
                    updateCheckRadio(this@ItemViewHolder.adapterPosition)
                }
            }
        }

        /**
         * Sets isActive only on positionSelected and clears it on every other entry, header rows
         * included, so at most one entry stays active. If adapterPosition is NO_POSITION (-1), no
         * index matches and every entry ends up inactive.
         */
        private fun updateCheckRadio(positionSelected: Int) {
            getItems()?.let { items ->
                for (index in 0 until items.size) {
                    items[index].isActive = index == positionSelected
                }
            }
            // A full refresh is needed so the previously checked row redraws as unchecked.
            notifyDataSetChanged()
        }
    }

    inner class TypeChooseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val rgType: RadioGroup? = itemView.findViewById(R.id.rb_type)

        init {
            // Any checked id other than rb_celcius is reported as "F".
            rgType?.setOnCheckedChangeListener { _, checkedId ->
                listenerTemp?.onTypeChoose(if (checkedId == R.id.rb_celcius) "C" else "F")
            }
        }
    }

    interface TypeTempChoose {
        fun onTypeChoose(type: String)
    }
}
