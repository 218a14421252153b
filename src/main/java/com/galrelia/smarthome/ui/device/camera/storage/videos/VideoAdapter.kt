/*
 * Shows a list of VideoData rows, each with a title, summary, thumbnail and checkbox, and lets a
 * tap on a row flip that item's checked flag. The adapter reads the list it is given without
 * copying it, so a caller that changes that list and notifies the adapter changes what is shown.
 * Each tap stores the new flag in the data, asks RecyclerView to rebind the row, then reports the
 * position through checkItemChange. bind draws the checkbox from the data with its listener
 * detached.
 */
package com.galrelia.smarthome.ui.device.camera.storage.videos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.signature.ObjectKey
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.camera.storage.data.VideoData
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.setVisibleOrGone

class VideoAdapter(private val videoList: List<VideoData>) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    /**
     * Raised after a row tap has already stored the new checked value, so the receiver reads the
     * updated list.
     */
    interface OnCheckItemChange {
        fun onCheckChange(position: Int)
    }

    /**
     * May be null; taps still toggle and redraw the row, but no one is told.
     */
    var checkItemChange: OnCheckItemChange? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_video_storage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return videoList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

        val title: TextView = itemView.findViewById(R.id.title)
        val summary: TextView = itemView.findViewById(R.id.summary)
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        val divider: View = itemView.findViewById(R.id.divider)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(position: Int) {
            val data: VideoData = videoList[position]
            title.text = data.title
            setCheckInternal(data.checked)
            summary.text = data.summary
            val ctx = itemView.context
            // A null or empty thumbnail shows a plain color and starts no load.
            if (data.thumbnail.isNullOrEmpty()) {
                thumbnail.setImageDrawable(ctx.resources.getDrawable(R.color.light_black))
            } else {
                // The access token is read now, at bind time, and sent as the Authorization header
                // of the thumbnail request.
                val glideUrl = GlideUrl(
                    data.thumbnail,
                    LazyHeaders.Builder()
                        .addHeader("Authorization", AppTokenManager.getInstance().getAccessToken(ctx))
                        .build()
                )
                // The cache signature is the thumbnail string itself, so the same URL reuses its
                // cached entry and a changed URL loads anew.
                Glide.with(ctx)
                    .load(glideUrl)
                    .placeholder(R.color.light_black)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(ObjectKey(data.thumbnail)).fitCenter()
                    .into(thumbnail)
            }
            // Only the last row hides its divider. With 5 items, position 4 hides it and positions
            // 0 to 3 show it.
            divider.setVisibleOrGone(position != videoList.size - 1)
        }

        // Detach the listener while setting the state so binding does not trigger a change callback
        private fun setCheckInternal(checked: Boolean) {
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = checked
            checkBox.setOnCheckedChangeListener(this)
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            notifyItemChanged(layoutPosition)
        }

        override fun onClick(v: View) {
            val data = videoList[layoutPosition]
            // The new value is the inverse of what the box shows now. It is stored before the
            // rebind so bind draws the new state, and before the callback so the listener sees it.
            data.checked = !checkBox.isChecked
            notifyItemChanged(layoutPosition)
            checkItemChange?.onCheckChange(layoutPosition)
        }

    }
}
