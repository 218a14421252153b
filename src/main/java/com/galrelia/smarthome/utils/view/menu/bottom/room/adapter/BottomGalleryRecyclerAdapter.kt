/*
 * Shows a list of room pictures built from ImageIcon entries and tracks a single selected item.
 * Each bind picks the 1D, 2D or 3D icon URI according to a stored preference, and shows the
 * overlay and check mark only on the selected position. A tap on a row first notifies the
 * listener, reached through a weak reference, then moves the selection through notifyItem, which
 * redraws the old and new rows.
 */
package com.galrelia.smarthome.utils.view.menu.bottom.room.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference

class BottomGalleryRecyclerAdapter(private val mContext: Context, private val arrData: List<ImageIcon>, val listener: OnGalleryClick)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var mWeakReferenceListener: WeakReference<OnGalleryClick>? = WeakReference<OnGalleryClick>(listener)
    var mWeakReferenceContext: WeakReference<Context>? = WeakReference<Context>(mContext)
    /**
     * A value of -1 means nothing is selected, so no row matches in onBindViewHolder until the
     * first tap.
     */
    var positionSelected = -1
    interface OnGalleryClick {
        fun onClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return Item(LayoutInflater.from(mContext).inflate(R.layout.item_choose_room_picture, parent, false))
    }

    override fun getItemCount(): Int = arrData.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = arrData[position]
        // The preference is read on every bind, so a change shows up on the next redraw. Any value
        // other than "1D" or "2D", including the empty default, falls through to the 3D icon.
        val iconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "")
        if (iconType == "1D") {
            (holder as Item).imgRoom.setImageURI(item.icon1D)
        } else if (iconType == "2D") {
            (holder as Item).imgRoom.setImageURI(item.icon2D)
        } else {
            (holder as Item).imgRoom.setImageURI(item.icon3D)
        }
        // Both branches are needed because recycled holders would otherwise keep a previous row's
        // visibility.
        if (position == positionSelected) {
            holder.overlay.visibility = View.VISIBLE
            holder.viewCheck.visibility = View.VISIBLE
        } else {
            holder.overlay.visibility = View.GONE
            holder.viewCheck.visibility = View.GONE
        }
    }

    internal fun notifyItem(newPosition: Int) {
        val previousPosition: Int = positionSelected
        positionSelected = newPosition
        // This redraws the old row to clear its highlight and the new one to show it. For example,
        // moving the selection from 2 to 5 rebinds rows 2 and 5.
        notifyItemChanged(previousPosition)
        notifyItemChanged(positionSelected)
    }

    inner class Item(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgRoom: SimpleDraweeView = itemView.findViewById(R.id.img_room)
        val overlay: View = itemView.findViewById(R.id.view_overlay)
        val viewCheck: ImageView = itemView.findViewById(R.id.img_check)
        val root: RelativeLayout = itemView.findViewById(R.id.relative_content)

        init {
            root.setOnClickListener {
                // The listener runs before notifyItem, so during onClick positionSelected still
                // holds the previous selection.
                mWeakReferenceListener?.get()?.onClick(adapterPosition)
                notifyItem(adapterPosition)
            }
        }
    }
}
