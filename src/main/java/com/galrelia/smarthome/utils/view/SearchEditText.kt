package com.galrelia.smarthome.utils.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * A text field (an auto-complete one, as its callers name it) whose right drawable (a clear or search icon) is
 * clickable.
 */
class SearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    private var onRightDrawableClicked: ((SearchEditText) -> Unit)? = null

    fun onRightDrawableClicked(onClicked: (SearchEditText) -> Unit) {
        onRightDrawableClicked = onClicked
    }

    /**
     * Limits the text to [maxLength] characters, keeping the other input filters.
     */
    fun setMaxLength(maxLength: Int) {
        filters = filters.filterNot { it is InputFilter.LengthFilter }.toTypedArray() +
                InputFilter.LengthFilter(maxLength)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val right = compoundDrawables[2]
        val listener = onRightDrawableClicked
        if (right != null && listener != null && event.x >= width - paddingRight - right.bounds.width()) {
            if (event.action == MotionEvent.ACTION_UP) listener(this)
            return true
        }
        return super.onTouchEvent(event)
    }
}
