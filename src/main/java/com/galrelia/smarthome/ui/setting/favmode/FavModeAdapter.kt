/*
 * Shows modes as favourite-mode cards in a RecyclerView, with name search and a tap that toggles
 * each card's favourite check. addAll sets both the full list and the shown list. The Filter
 * narrows the full list, and publishResults swaps the result into the shown list. That shown list
 * drives getItemCount, getItem and binding. Each card's icon is looked up in the image icons from
 * addImageIconScenes by imageId, in a variant picked by a stored preference. Check toggles are
 * debounced through one lastClickTime shared by every holder and reported to the listener.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.StringUtils

class FavModeAdapter(val mContext: Context, val mIsDemoMode: Boolean) :
    RecyclerView.Adapter<FavModeAdapter.ModeViewHolder>(), Filterable {

    /**
     * Full unfiltered list; every search starts from it.
     */
    private var mModeList: List<ModeHomeInfo>? = ArrayList()
    /**
     * Currently shown subset; positions passed to getItem, binding and the listener index into
     * this list, not into mModeList.
     */
    private var mModeListFiltered: List<ModeHomeInfo>? = ArrayList()
    private var mImageIcons: MutableList<ImageIcon> = ArrayList()
    internal var mListener: ItemCheckChangeListener? = null
    /**
     * Time of the last accepted toggle; shared across all cards, so a fast second tap on any card
     * is ignored.
     */
    internal var lastClickTime: Long = 0

    /**
     * Both fields point at the same list, so any earlier search result is dropped until the filter
     * runs again.
     */
    fun addAll(data: List<ModeHomeInfo>) {
        mModeList = data
        mModeListFiltered = data
        notifyDataSetChanged()
    }

    /**
     * Returns a new copy of the full list, not the filtered one, so callers cannot change the
     * adapter's list through it.
     */
    fun getData(): List<ModeHomeInfo>? {
        return mModeList?.toMutableList()
    }

    // The forms that Kotlin callers use
    val data: MutableList<ModeHomeInfo>?
        @JvmName("data") get() = mModeList?.toMutableList()

    fun setData(data: List<ModeHomeInfo>) = addAll(data)

    /**
     * Icon URLs are resolved at bind time, so every row is redrawn to pick up the new icons.
     */
    fun addImageIconScenes(data: MutableList<ImageIcon>) {
        mImageIcons = data
        notifyDataSetChanged()
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) give null; positions past the end
     * of the filtered list throw.
     */
    fun getItem(position: Int): ModeHomeInfo? {
        return if (position >= 0) {
            mModeListFiltered!![position]
        } else null

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query shows the whole list again, as the same object as mModeList.
                val filtered: List<ModeHomeInfo>? = if (charString.isEmpty()) {
                    mModeList
                } else {
                    val filteredList = ArrayList<ModeHomeInfo>()
                    for (row in mModeList!!) {
                        // accent- and case-insensitive match on the mode name
                        if (StringUtils.unaccent(row.getName().toLowerCase())
                                .contains(StringUtils.unaccent(charString.toLowerCase()))
                        ) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: Filter.FilterResults
            ) {
                // The listener gets the match count before the rows are redrawn.
                mModeListFiltered = filterResults.values as ArrayList<ModeHomeInfo>
                if (mListener != null) {
                    mListener!!.onSearchResult(mModeListFiltered!!.size)
                }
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

    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    override fun onBindViewHolder(
        modeViewHolder: ModeViewHolder,
        position: Int
    ) {
        val mode = mModeListFiltered!![position]
        var url: String? = ""
        // If icons are loaded and the mode has an imageId, the first icon with an equal id wins.
        // If none matches, url stays empty and imageUrl is not tried. imageUrl is used only when
        // there are no icons or no imageId.
        if (mImageIcons.size > 0 && !TextUtils.isEmpty(mode.imageId)) {
            val imageIcons =
                Stream.of(mImageIcons).filter { imageIcon -> imageIcon.id != null && imageIcon.id == mode.imageId }
                    .toList()
            if (imageIcons != null && imageIcons.size > 0) {
                val icon = imageIcons[0]

                // The "1D" preference gives icon1D and "3D" gives icon3D; an unset or any other
                // value falls back to icon2D.
                when (PreferencesUtiles.getSpString(mContext, "device_icon_type", "")) {
                    "1D" -> url = icon.icon1D
                    "3D" -> url = icon.icon3D
                    else -> url = icon.icon2D
                }
            }
        } else if (!TextUtils.isEmpty(mode.imageUrl)) {
            url = mode.imageUrl
        }
        modeViewHolder.mModeUrl.setImageURI(url)
        // The green tint is laid over the image whatever its source, including an empty url.
        modeViewHolder.mModeUrl.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP)
        modeViewHolder.mCheckFav.isChecked = mode.isChoose
        modeViewHolder.mModeName.text = mode.name

        // Chosen modes get a white card and the rest a gray one, following isChoose from the
        // model.
        modeViewHolder.cardV.setCardBackgroundColor(
            if (mode.isChoose)
                mContext.resources.getColor(R.color.white)
            else
                mContext.resources.getColor(R.color.dashboard_item_gray)
        )

        // Demo mode never shows the sync indicator.
        if (mIsDemoMode) {
            modeViewHolder.mSynchronizing.visibility = View.INVISIBLE
        } else {
            // Failure wins over pending: a mode with state "FAIL" and isPending true shows the
            // fail icon.
            if ("FAIL" == mode.state || "DEVICE_FAILED" == mode.state) {
                modeViewHolder.mSynchronizing.visibility = View.VISIBLE
                modeViewHolder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail)
            } else {
                if (mode.isPending) {
                    modeViewHolder.mSynchronizing.visibility = View.VISIBLE
                    modeViewHolder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing)
                } else {
                    modeViewHolder.mSynchronizing.visibility = View.INVISIBLE
                }
            }
        }

    }

    /**
     * Looks up the card's views once per holder and wires the tap that toggles the favourite
     * check.
     */
    inner class ModeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mModeName: TextView
        private val mOuterCheckBox: FrameLayout
        val mCheckFav: CheckBox
        val mModeUrl: SimpleDraweeView
        var cardV: MaterialCardView
        val mSynchronizing: AppCompatImageView

        init {
            cardV = itemView.findViewById<View>(R.id.card) as MaterialCardView
            mModeName = itemView.findViewById<View>(R.id.device_name) as TextView
            mOuterCheckBox = itemView.findViewById<View>(R.id.setting) as FrameLayout
            mCheckFav = itemView.findViewById<View>(R.id.fav_check) as CheckBox
            mModeUrl = itemView.findViewById<View>(R.id.img_device) as SimpleDraweeView
            mSynchronizing = itemView.findViewById<View>(R.id.icon_synchronized) as AppCompatImageView

            // A tap anywhere on the card goes through the checkbox frame's handler, so both paths
            // share the same debounce.
            itemView.setOnClickListener { mOuterCheckBox.performClick() }
            mOuterCheckBox.setOnClickListener {
                // elapsedRealtime is in milliseconds and is compared with TIME_CLICK; a tap too
                // soon after the last accepted one does nothing.
                if (SystemClock.elapsedRealtime() - lastClickTime < BaseFragment.TIME_CLICK) {
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()

                // Only the CheckBox flips here; the mode's isChoose and the card colour stay as
                // they are until the row is bound again.
                val newState = !mCheckFav.isChecked
                mCheckFav.isChecked = newState
                if (mListener != null) {
                    // adapterPosition indexes the filtered list, so the receiver must resolve it
                    // through getItem; it can be -1 while the holder is being removed.
                    mListener!!.onItemCheckChange(newState, adapterPosition)
                }
            }
        }
    }

    /**
     * Search results report the filtered row count; check changes report the new checked state and
     * the filtered position.
     */
    interface ItemCheckChangeListener {
        fun onSearchResult(count: Int)
        fun onItemCheckChange(isCheck: Boolean, position: Int)
    }
}
