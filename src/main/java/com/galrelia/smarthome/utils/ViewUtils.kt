/*
 * Shows a no-items message beside a RecyclerView and keeps its visibility in step with the
 * adapter's contents. A data observer defers each recheck to the view's message queue.
 */
package com.galrelia.smarthome.utils

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R

fun RecyclerView.applyEmptyLayout(
    view: View,
    text: String,
    headerCount: Int,
) {
    view.findViewById<TextView>(R.id.msg_no_scene).text = text
    val adapter = adapter
    // The message shows when there is no adapter or the adapter holds only headerCount items, for
    // example headerCount 1 with a single item.
    val hideEmptyView = adapter == null || adapter.itemCount == headerCount
    view.findViewById<TextView>(R.id.msg_no_scene).visibleOrGone = hideEmptyView
    // Last applied visibility, so the message view is only touched when it changes
    var lastVisible = hideEmptyView
    val updateEmptyViewRunnable = Runnable {
        val isEmpty = adapter == null || adapter.itemCount == headerCount
        if (lastVisible != isEmpty) {
            lastVisible = isEmpty
            view.findViewById<TextView>(R.id.msg_no_scene).visibleOrGone = isEmpty
        }
    }
    // Removing the pending runnable before posting means a burst of changes leads to one check
    // after the burst.
    fun queueUpdateEmptyViewRunnable() {
        removeCallbacks(updateEmptyViewRunnable)
        post(updateEmptyViewRunnable)
    }
    // Only the adapter present at call time is observed, and each call registers another observer.
    adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            queueUpdateEmptyViewRunnable()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            queueUpdateEmptyViewRunnable()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            queueUpdateEmptyViewRunnable()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            queueUpdateEmptyViewRunnable()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            queueUpdateEmptyViewRunnable()
        }
    })
}

var View.visibleOrGone: Boolean
    get() {
        // INVISIBLE also reads as false.
        return visibility == View.VISIBLE
    }
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
