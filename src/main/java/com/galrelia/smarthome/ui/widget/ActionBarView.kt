/*
 * Builds a custom action bar by inflating a fixed layout into this RelativeLayout and reading
 * icons, labels and colors from its XML attributes. The init block fills the fields once the
 * declared defaults are set, and onFinishInflate then copies them onto the child views. Each icon
 * or label is applied only when an attribute supplied it. setTitle can replace the center label at
 * any later time.
 */
package com.galrelia.smarthome.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrelia.smarthome.R

/**
 * Class view custome cho action bar.
 */
class ActionBarView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var mLeftIcon: Drawable? = null
    private var mRightIcon: Drawable? = null
    private var mCenterLabel: String? = null
    private var mLeftLabel: String? = null
    /**
     * The tint colors default to 0, which is fully transparent, so an icon given without a tint
     * gets a transparent SRC_ATOP filter and keeps its own colors.
     */
    private var mColorTintRightIcon: Int = 0
    private var mColorTintLeftIcon: Int = 0
    private var mTextColor: Int = ContextCompat.getColor(context, R.color.colorPrimary)

    /**
     * This runs after the constructor, so every attribute has already been read into the fields.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (mRightIcon != null) {
            findViewById<ImageView>(R.id.action_bar_ic_right).setImageDrawable(mRightIcon)
            findViewById<ImageView>(R.id.action_bar_ic_right).setColorFilter(mColorTintRightIcon)
        }
        if (mLeftIcon != null) {
            findViewById<ImageView>(R.id.action_bar_back).setImageDrawable(mLeftIcon)
            findViewById<ImageView>(R.id.action_bar_back).setColorFilter(mColorTintLeftIcon)
        }
        // TextUtils.isEmpty is true for both null and "", so an empty label leaves the layout's
        // own text and color in place.
        if (!TextUtils.isEmpty(mLeftLabel)) {
            findViewById<TextView>(R.id.action_bar_tv_left).text = mLeftLabel
            findViewById<TextView>(R.id.action_bar_tv_left).setTextColor(mTextColor)
        }
        if (!TextUtils.isEmpty(mCenterLabel)) {
            findViewById<TextView>(R.id.action_bar_tv_center).text = mCenterLabel
            findViewById<TextView>(R.id.action_bar_tv_center).setTextColor(mTextColor)
        }
    }

    /**
     * Applies mTextColor, which is colorPrimary when styleable index 6 was not given.
     */
    fun setTitle(title: String) {
        mCenterLabel = title
        findViewById<TextView>(R.id.action_bar_tv_center).text = mCenterLabel
        findViewById<TextView>(R.id.action_bar_tv_center).setTextColor(mTextColor)
    }

    /**
     * getString throws Resources.NotFoundException when titleRes does not name a string resource.
     */
    fun setTitle(titleRes: Int) {
        mCenterLabel = context.getString(titleRes)
        findViewById<TextView>(R.id.action_bar_tv_center).text = mCenterLabel
        findViewById<TextView>(R.id.action_bar_tv_center).setTextColor(mTextColor)
    }

    /**
     * Passing true for attachToRoot puts the layout's children directly under this view, which
     * lets the findViewById calls find them without a wrapper.
     */
    private fun compound() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_action_bar, this, true)
    }

    /**
     * With defStyleAttr and defStyleRes both 0, values come only from the XML attributes and the
     * theme. The hasValue guards leave a field at its declared default when its attribute is absent.
     */
    private fun init(attrs: AttributeSet) {
        val arr: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ActionBarView, 0, 0
        )
        if (arr != null) {
            // Indexes into R.styleable.ActionBarView
            if (arr.hasValue(3)) {
                mLeftIcon = arr.getDrawable(3)
            }
            if (arr.hasValue(1)) {
                mColorTintLeftIcon = arr.getColor(
                    1,
                    ContextCompat.getColor(context, R.color.black)
                )
            }
            if (arr.hasValue(4)) {
                mLeftLabel = arr.getString(4)
            }
            if (arr.hasValue(5)) {
                mRightIcon = arr.getDrawable(5)
            }
            if (arr.hasValue(2)) {
                mColorTintRightIcon = arr.getColor(
                    2,
                    ContextCompat.getColor(context, R.color.black)
                )
            }
            if (arr.hasValue(0)) {
                mCenterLabel = arr.getString(0)
            }
            if (arr.hasValue(6)) {
                mTextColor = arr.getColor(
                    6,
                    ContextCompat.getColor(context, R.color.colorPrimary)
                )
            }
            // The TypedArray goes back to the shared pool and must not be read after this.
            arr.recycle()
        }
    }

    /**
     * Inflation comes first, so the child views already exist before any attribute is read or
     * setTitle is called.
     */
    init {
        compound()
        init(attrs)
    }
}
