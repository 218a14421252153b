/*
 * Shows a list of modes with a checkbox each, and narrows it by a name search. addAll keeps a
 * master list and a separate filtered copy, and the search filter replaces only the filtered copy;
 * positions, counts and getItem all read that filtered copy. Each row's image comes from the
 * matching icon in the icon list, picked by the stored icon style, or else from the mode's own
 * image URL. A row is checked when a mode with the same id is in the selected list. A tap reports
 * the inverted check state and the position to the listener, but the checkbox changes only when
 * the row is bound again.
 */
package com.galrelia.smarthome.ui.setting.invitation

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
import com.annimon.stream.Stream
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.PreferencesUtiles

class InviteSceneAdapter(val mContext: Context) : RecyclerView.Adapter<InviteSceneAdapter.ModeViewHolder>(),
    Filterable {

    /**
     * Every adapter position indexes this list, not mModeList.
     */
    internal var mModeListFiltered: MutableList<ModeHomeInfo>? = ArrayList()
    private var mModeList: MutableList<ModeHomeInfo> = ArrayList()
    private var mImageIcons: MutableList<ImageIcon> = ArrayList()
    internal var mModeListSelected: MutableList<ModeHomeInfo>? = ArrayList()
    private var mListener: ItemCheckChangeListener? = null

    fun addImageIconScenes(data: MutableList<ImageIcon>) {
        this.mImageIcons = data
        notifyDataSetChanged()
    }

    fun addAll(data: List<ModeHomeInfo>) {
        // Two copies, so later changes to the filtered list do not alter the master list.
        this.mModeList = data.toMutableList()
        this.mModeListFiltered = data.toMutableList()
        notifyDataSetChanged()
    }

    fun addModeSelected(data: List<ModeHomeInfo>) {
        mModeListSelected = data.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Only the selection is emptied; the mode lists stay as they are.
     */
    fun clearAllData() {
        this.mModeListSelected!!.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ModeHomeInfo {
        return mModeListFiltered!![position]
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query hands back mModeList itself, so after publishing, the filtered
                // list and the master list are the same object.
                val filtered: MutableList<ModeHomeInfo> = if (charString.isEmpty()) {
                    mModeList
                } else {
                    val filteredList = ArrayList<ModeHomeInfo>()
                    for (modeInfo in mModeList) {
                        // Matching ignores case and looks for a substring anywhere in the name;
                        // the query "li" keeps both "Living room" and "Night light".
                        if (modeInfo.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(modeInfo)
                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast works because both branches produce an ArrayList, since toMutableList
                // returns one.
                mModeListFiltered = filterResults.values as ArrayList<ModeHomeInfo>
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.favourite_mode_item, parent, false)
        return ModeViewHolder(view)
    }


    override fun getItemCount(): Int {
        return mModeListFiltered!!.size
    }

    override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
        val info = getItem(position)

        var url: String? = ""
        // If icons are loaded and imageId is set but no icon id matches, url stays empty and
        // imageUrl is not tried.
        if (mImageIcons.isNotEmpty() && !TextUtils.isEmpty(info.imageId)) {
            val icons = Stream.of(mImageIcons)
                .filter { imageIcon -> imageIcon.id != null && imageIcon.id == info.imageId }
                .toList()
            if (icons != null && icons.size > 0) {
                val imageIcon = icons[0]
                // The stored icon style picks the image variant; 2D is the fallback
                val deviceIconType =
                    PreferencesUtiles.getSpString(mContext, "device_icon_type", "")

                when (deviceIconType) {
                    "1D" -> {
                        url = imageIcon.icon1D
                    }
                    "3D" -> {
                        url = imageIcon.icon3D
                    }
                    else -> {
                        url = imageIcon.icon2D
                    }
                }

            }
        } else if (!TextUtils.isEmpty(info.imageUrl)) {
            url = info.imageUrl
        }

        // The primary-colour tint is applied on every bind, so recycled rows all look the same.
        holder.mModeUrl.setColorFilter(
            mContext.resources.getColor(R.color.colorPrimary),
            PorterDuff.Mode.SRC_ATOP)
        holder.mModeUrl.setImageURI(url)

        var isFav = false
        // Membership is decided by id equality, so a selected entry only needs the same id to
        // count.
        if (mModeListSelected!!.isNotEmpty()) {
            isFav = mModeListSelected!!.filter { p -> p?.id == info?.id }.toList().isNotEmpty()
        }
        holder.mCheckFav.isChecked = isFav
        holder.mModeName.text = info.name

    }

    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    inner class ModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mModeName: TextView = itemView.findViewById(R.id.device_name)
        val mModeUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mCheckFav: CheckBox = itemView.findViewById(R.id.fav_check)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // This is the state the row would have after the tap; the checkbox itself is
                    // not changed here.
                    val isChecked = !mCheckFav.isChecked
                    // adapterPosition is passed on unchecked, so the listener may receive
                    // RecyclerView.NO_POSITION.
                    if (mListener != null) mListener!!.onItemCheckChange(isChecked, adapterPosition)
                }
            })
        }
    }

    /**
     * The position given to this callback refers to the filtered list, which getItem reads.
     */
    interface ItemCheckChangeListener {
        fun onItemCheckChange(isChecked: Boolean, position: Int)
    }
}
