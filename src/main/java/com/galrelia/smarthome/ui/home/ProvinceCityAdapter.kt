/*
 * Shows a list of ProvinceCity entries in a RecyclerView, one name per row, and marks the row
 * whose id equals the stored city id with bold text and the view's selected state. Tapping a row
 * only reports that id to the listener. The highlight moves only when the caller passes the id
 * back through setSelectedCityId, which rebinds every row.
 */
package com.galrelia.smarthome.ui.home

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ProvinceCity

import java.util.ArrayList

class ProvinceCityAdapter constructor(val context: Context?) : RecyclerView.Adapter<ProvinceCityAdapter.CityViewHolder>() {

    private var mContext: Context
    /**
     * Backing list for the rows; addAll swaps in the caller's list object itself rather than
     * copying it.
     */
    private var mDatas: MutableList<ProvinceCity>? = ArrayList()
    /**
     * Id of the highlighted row, compared by equality with each ProvinceCity id in
     * onBindViewHolder.
     */
    private var mCityId = ""
    private var mItemClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onCityChosen(cityId: String)
    }

    fun getSelectedCityId() = mCityId

    fun setSelectedCityId(cityId: String) {
        this.mCityId = cityId
        // Rebinds every row, since neither the previously selected row nor the newly selected one
        // is tracked by position.
        notifyDataSetChanged()
    }

    fun addItemClickListener(itemClickListener: ItemClickListener) {
        this.mItemClickListener = itemClickListener
    }

    fun addAll(datas: List<ProvinceCity>) {
        this.mDatas = datas as MutableList<ProvinceCity>
        notifyDataSetChanged()
    }

    fun clear() {
        mDatas!!.clear()
        notifyDataSetChanged()
    }

    init {
        // The context must be non-null: a null one throws here at construction, and this field is
        // later used to inflate every row.
        mContext = context!!
    }

    class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCityName: TextView = itemView.findViewById<View>(R.id.city_name) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
        return CityViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_province_city, parent, false))
    }

    override fun getItemCount(): Int {
        return mDatas?.size!!
    }

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {

        val provinceCity = mDatas!![position]

        // City Name
        holder.mCityName.text = provinceCity.name
        // Bold text and the selected state come from this one comparison, so both always mark the
        // same row.
        val isSelected = mCityId == provinceCity.id
        if (isSelected) {
            holder.mCityName.typeface = Typeface.DEFAULT_BOLD
        } else {
            holder.mCityName.typeface = Typeface.DEFAULT
        }
        holder.itemView.isSelected = isSelected
        holder.itemView.setOnClickListener {
            // Passes only the id, and a null id throws here; the highlight stays where it is
            // unless the listener calls setSelectedCityId.
            mItemClickListener?.onCityChosen(provinceCity.id!!)
        }

    }
}
