/*
 * Shows playback history time slots as cards in a RecyclerView list, each with a title, a
 * description, a video count and an optional thumbnail. The ListAdapter diffs each submitted list
 * with the slot model's DIFF_CALLBACK. Each view holder sends taps on its card to onItemClick,
 * passing the slot at the holder's current position. onBindViewHolder fills the row views directly
 * from the model.
 */
package com.galrelia.smarthome.ui.device.camera

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.base.VSMBaseViewHolder
import timber.log.Timber

/**
 * onItemClick receives the whole slot model of the tapped card, and the adapter keeps no selection
 * state of its own.
 */
class HistoryItemAdapter(val onItemClick: (model: PlaybackHistoryInTimeSlotModel) -> Unit) :
    ListAdapter<PlaybackHistoryInTimeSlotModel, HistoryItemAdapter.HistoryItemViewHolder>(PlaybackHistoryInTimeSlotModel.DIFF_CALLBACK) {

    inner class HistoryItemViewHolder(parent: ViewGroup) :
        VSMBaseViewHolder<PlaybackHistoryInTimeSlotModel>(parent.inflater(R.layout.playback_history_item)) {
        init {
            itemView.findViewById<MaterialCardView>(R.id.historyCardView).setOnClickListener {
                Timber.d("select $adapterPosition")
                // adapterPosition is -1 while the holder is detached or being removed, and a newer
                // submitList can shrink the list, so the position is checked against currentList
                // before getItem.
                if (adapterPosition >= 0 && adapterPosition < currentList.size) {

                    onItemClick.invoke(getItem(adapterPosition))
                }
            }
        }

        override fun bind(item: PlaybackHistoryInTimeSlotModel) {
        }
    }

    override fun onBindViewHolder(holder: HistoryItemViewHolder, position: Int) {
        val model = getItem(position)
        val context = holder.itemView.context
        holder.itemView.findViewById<AppCompatTextView>(R.id.timeSlotTextView).let { view ->
            view.text = model.title
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.timeSlotDetailTextView).let { view ->
            view.text = model.desc
        }
        // The count is the size of fileList, so a slot holding three files shows "3 videos".
        holder.itemView.findViewById<AppCompatTextView>(R.id.eventCountTextView).let { view ->

            view.text =
                String
                    .format(
                        "${model.fileList.size} videos"
                    )
        }
        // When a thumbnail URL is present, the request carries the current access token as an
        // Authorization header, and ObjectKey(url) adds the URL to the disk cache key.
        model.thumbnailUrl?.let { url ->

            if (Glide.with(context)
                    .load(
                        GlideUrl(
                            url,
                            LazyHeaders.Builder()
                                .addHeader(
                                    "Authorization",
                                    AppTokenManager.getInstance().getAccessToken(context)
                                )
                                .build()
                        )
                    )
                    .placeholder(R.color.light_black)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(ObjectKey(url))
                    .fitCenter()
                    .into(holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailHistoryView)) != null
            ) return

            holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailHistoryView).setImageDrawable(context.resources.getDrawable(R.color.light_black))
        } ?: run {

            // A recycled holder may still have a load pending or finished from an earlier slot, so
            // it is cleared first to keep an old thumbnail off a slot without a URL.
            Glide.with(context).clear(holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailHistoryView))
            holder.itemView.findViewById<AppCompatImageView>(R.id.thumbnailHistoryView).setImageDrawable(context.resources.getDrawable(R.color.light_black))
        }
    }

    /**
     * Each new holder inflates playback_history_item through parent.inflater.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemViewHolder {
        return HistoryItemViewHolder(parent)
    }
}
