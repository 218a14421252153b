/*
 * Shows playback files as rows with a title, a description, an SD card or cloud tag, a thumbnail
 * and a playing marker. ListAdapter diffs submitted lists with PlaybackFileModel.DIFF_CALLBACK.
 * The view holder fills in the text, the tag and the click handler. onBindViewHolder then sets the
 * playing marker from selectedPosition and loads the thumbnail with Glide, sending the access
 * token from AppTokenManager as an Authorization header.
 */
package com.galrelia.smarthome.ui.device.camera

import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.signature.ObjectKey
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.base.VSMBaseViewHolder

class PlaybackItemAdapter(val onItemClick: (PlaybackFileModel) -> Unit) :
    ListAdapter<PlaybackFileModel, PlaybackItemAdapter.PlaybackItemViewHolder>(
        PlaybackFileModel.DIFF_CALLBACK
    ) {

    inner class PlaybackItemViewHolder(parent: ViewGroup) :
        VSMBaseViewHolder<PlaybackFileModel>(parent.inflater(R.layout.playback_list_item)) {

        /**
         * The click listener is set again on every bind, so a recycled row reports the item it now
         * shows rather than an earlier one.
         */
        override fun bind(item: PlaybackFileModel) {
            itemView.findViewById<AppCompatTextView>(R.id.playbackInfoTextView).setText(item.title)
            itemView.findViewById<AppCompatTextView>(R.id.playbackInfoDescTextView)
                .setText(item.description)

            itemView.findViewById<ConstraintLayout>(R.id.playback_item)
                .setOnClickListener {
                    onItemClick(item)
                }

            itemView.findViewById<AppCompatImageView>(R.id.storage_tag).apply {
                // Both branches set an image, so a recycled row never keeps the previous item's
                // tag.
                setImageResource(if (item.isSdcard) R.drawable.ic_sdcard_tag else R.drawable.ic_cloud_tag)
            }
        }
    }

    /**
     * Adapter position of the row marked as playing; -1 matches no row. Changing it does not
     * redraw anything, and the marker only moves when rows are bound again.
     */
    var selectedPosition: Int = -1

    // Alias of selectedPosition
    var position: Int
        get() = selectedPosition
        set(idx) {
            selectedPosition = idx
        }

    override fun onBindViewHolder(holder: PlaybackItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)

        // this.position is the selectedPosition alias and the bare position is the parameter. With
        // selectedPosition 2, only the row bound at 2 shows the marker; every other row sets
        // INVISIBLE to undo a recycled view's marker.
        if (this.position == position) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.statusPlayingImageView).visibility =
                VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.statusPlayingImageView).visibility =
                INVISIBLE
        }

        // A null or blank URL clears any earlier request and shows the placeholder instead.
        if (item.thumbnailUrl.isNullOrBlank()) {
            val thumbnailView = holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailImageView)
            Glide.with(thumbnailView).clear(thumbnailView)
            thumbnailView.setImageResource(R.color.light_black)
        }
        item.thumbnailUrl?.let {
            if(it.isNotBlank() and (it.length>0)) {
                with(holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailImageView).context) {
                    // The item.name signature becomes part of the cache key, so items with the
                    // same URL but different names are cached separately. fitCenter scales the
                    // image to fit inside the view.
                    Glide.with(this)
                        .load(
                            GlideUrl(
                                it, Headers {
                                    // Token is read each time the request is made
                                    mapOf(
                                        "Authorization" to AppTokenManager
                                            .getInstance()
                                            .getAccessToken(this)
                                    )
                                }
                            )
                        )
                        .placeholder(R.color.light_black)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(ObjectKey(item.name.toString()))
                        .fitCenter()
                        .into(holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailImageView))
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackItemViewHolder {
        return PlaybackItemViewHolder(parent)
    }
}

/**
 * attachToRoot defaults to false, so the parent only supplies layout params and RecyclerView
 * attaches the row itself.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}


/**
 * Same as inflate; PlaybackItemViewHolder uses this one.
 */
fun ViewGroup.inflater(id: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(id, this, attachToRoot)
}
