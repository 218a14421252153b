/*
 * Shows scenes in a RecyclerView with a name filter and single-choice selection. addAll fills both
 * the full list and the displayed filtered list. The filter rebuilds the displayed list from the
 * full one. Binding picks each row's icon URL and ticks the checkbox of the row whose id equals
 * the selected scene's id. Tapping a row either selects that scene or clears the selection, then
 * rebinds every row so only one box stays checked.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.PreferencesUtiles

class ActionChooseSceneAdapter(val mContext: Context) :
    RecyclerView.Adapter<ActionChooseSceneAdapter.ModeViewHolder>(), Filterable {

    /**
     * The single selected scene; it is matched against rows by id, not by reference.
     */
    private var mModeSelected: ModeHomeInfo? = null
    private var mModeList: MutableList<ModeHomeInfo> = mutableListOf()
    /**
     * Positions used by getItem, binding and clicks all index this displayed list, never
     * mModeList.
     */
    internal var mModeListFiltered: MutableList<ModeHomeInfo> = mutableListOf()
    private var mImageIcons: List<ImageIcon> = mutableListOf()

    fun addImageIconScenes(data: List<ImageIcon>) {
        this.mImageIcons = data
        notifyDataSetChanged()
    }

    fun addAll(data: List<ModeHomeInfo>) {
        mModeList = data.toMutableList()
        mModeListFiltered = data.toMutableList()
        notifyDataSetChanged()
    }

    fun addModeSelected(data: ModeHomeInfo) {
        this.mModeSelected = data
        notifyDataSetChanged()
    }

    fun getModeSelected(): ModeHomeInfo? {
        return mModeSelected
    }

    /**
     * Returns the same value as getModeSelected, and is exposed to Java callers as modeSelected().
     */
    val modeSelected: ModeHomeInfo?
        @JvmName("modeSelected") get() = mModeSelected

    fun clearAllData() {
        mModeList.clear()
        mModeListFiltered.clear()
        mModeSelected = null
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ModeHomeInfo {
        return mModeListFiltered[position]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query returns mModeList itself, so after publishing, the displayed list
                // is the same object as the full list.
                val filtered: MutableList<ModeHomeInfo> = if (charString.isEmpty()) {
                    mModeList
                } else {
                    val filteredList = ArrayList<ModeHomeInfo>()
                    for (row in mModeList) {
                        // The match is a case-insensitive substring test, so the query "liv" keeps
                        // a scene named "Living Room".
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                mModeListFiltered = filterResults.values as ArrayList<ModeHomeInfo>
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.favourite_mode_item, parent, false)
        return ModeViewHolder(view)

    }

    override fun getItemCount(): Int {
        return mModeListFiltered.size
    }

    override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
        val modeItem = mModeListFiltered[position]
        var url: String? = ""
        // Once icons are loaded and the scene has an imageId, imageUrl is ignored; if no icon id
        // matches, url stays empty.
        if (!mImageIcons.isNullOrEmpty() && !TextUtils.isEmpty(modeItem.imageId)) {
            val imageIcons = mImageIcons.filter { it.id != null && it.id == modeItem.imageId }
            if (imageIcons.isNotEmpty()) {
                val imageIcon = imageIcons[0]
                // The stored "device_icon_type" picks the variant. "1D" gives icon1D, "3D" gives
                // icon3D, and anything else, including the default empty value, gives icon2D.
                url = when (PreferencesUtiles.getSpString(mContext, "device_icon_type", "")) {
                    "1D" -> {
                        imageIcon.icon1D
                    }
                    "3D" -> {
                        imageIcon.icon3D
                    }
                    else -> {
                        imageIcon.icon2D
                    }
                }
            }
        } else if (!TextUtils.isEmpty(modeItem.imageUrl)) {
            url = modeItem.imageUrl
        }
        holder.mModeUrl.setImageURI(url)
        // The tint is applied over every scene icon, whatever its source.
        holder.mModeUrl.setColorFilter(mContext.resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        // Check the box of the selected scene
        holder.mCheckFav.isChecked = mModeSelected != null && modeItem.id == mModeSelected?.id
        holder.mModeName.text = modeItem.name
    }

    inner class ModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mModeName: TextView = itemView.findViewById(R.id.device_name)
        val mCheckFav: CheckBox = itemView.findViewById(R.id.fav_check)
        val mModeUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)

        init {
            itemView.setOnClickListener {
                try {
                    // A tap on an unchecked row at a valid position selects that scene. A tap on
                    // the checked row, or at an out-of-range position, clears the selection.
                    mModeSelected =
                        if (!mCheckFav.isChecked && mModeListFiltered.isNotEmpty() && adapterPosition >= 0 && adapterPosition < mModeListFiltered.size) {
                            mModeListFiltered[adapterPosition]
                        } else {
                            null
                        }
                    // A full rebind is needed because the previously checked row, elsewhere in the
                    // list, must be unticked.
                    notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
