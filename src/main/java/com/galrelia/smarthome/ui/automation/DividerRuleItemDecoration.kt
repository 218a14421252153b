/*
 * Reserves space under each qualifying row in getItemOffsets and paints the divider into that
 * space in onDraw, both using the same last-row test against the adapter's item count.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given drawable as a line under every row of a rule list but the last.
 */
class DividerRuleItemDecoration(context: Context?, @DrawableRes drawableRes: Int) : RecyclerView.ItemDecoration() {
    /**
     * A null context or a missing drawable leaves divider null, so offsets become 0 and onDraw
     * returns at once.
     */
    private val divider: Drawable? = context?.let { ContextCompat.getDrawable(it, drawableRes) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // With 3 items, last is 2, so positions 0 and 1 get the divider's height as bottom offset;
        // an empty adapter gives last -1, and a view with no position (-1) gets no offset.
        outRect.set(0, 0, 0, if (position in 0 until last) divider?.intrinsicHeight ?: 0 else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) !in 0 until last) continue
            // The line starts below the child's bottom margin and spans the list's width inside
            // its horizontal padding.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + drawable.intrinsicHeight)
            drawable.draw(c)
        }
    }
}
