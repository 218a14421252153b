/*
 * Shows a full-width dialog panel where the user picks a color from a picker wheel or from a
 * template list hosted in a child ModePicFragment. onViewCreated wires the buttons and the picker
 * observer, loads the template child, seeds the picker from the COLOR argument, then slides the
 * panel up. The picker observer alone updates mCurrentColor and the preview ring, and confirm
 * hands that value to the listener set through setColorSelection. Cancel or a tap on the outer
 * area dismisses without a callback.
 */
package com.galrelia.smarthome.ui.setting.led

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.lamp.ColorSelectListener
import com.galrelia.smarthome.ui.device.lamp.ModePicFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView

class ChooseColorLedFragment : DialogFragment(),   View.OnClickListener {
    /**
     * Receiver of the confirmed color; it is cleared in onDestroy so the fragment no longer holds
     * it afterwards.
     */
    private var mColorChooseSelection : ColorChooseSelection? = null
    /**
     * Value reported on confirm; it stays white until the picker observer first fires.
     */
    private var mCurrentColor = Color.WHITE
    private var mLinearLayout: LinearLayout? = null

    fun setColorSelection(selection: ColorChooseSelection) {
        mColorChooseSelection = selection
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog!!.window!!
        window.attributes
        // A transparent window background leaves only the layout's own shapes visible, and the
        // window spans the full width with content height.
        window.setBackgroundDrawable(ColorDrawable(0))
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_led_color_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The panel that showPopupAnim slides in, so it must be looked up before that call.
        mLinearLayout = view.findViewById(R.id.fl_view)
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)
            ?.setOnClickListener(this)

        requireView().findViewById<AppCompatButton>(R.id.btn_cancel)
            ?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_confirm)
            ?.setOnClickListener(this)

        requireView().findViewById<ColorPickerView>(R.id.color_picker)
            ?.subscribe(ColorObserver { color, _, _ ->
                LogUtils.d("Color pick:$color")
                // Kept in step with the picker so confirm reports the last color it emitted.
                mCurrentColor = color
                updateColorSeekBar(mCurrentColor)
            })

        // Template list first, then the argument color, then the entry animation, which needs
        // mLinearLayout already set.
        initTemplateColor()
        initColor()
        showPopupAnim()
    }

    private fun initColor() {
        val data = arguments
        if (data != null) {
            val color = data.getInt(COLOR, Color.WHITE)
            requireView().findViewById<ColorPickerView>(R.id.color_picker)
                ?.initialColor = if (color == 0) Color.WHITE else color
        }
    }

    private fun initTemplateColor() {
        val modePicFragment = ModePicFragment.newInstance(1)
        modePicFragment.setColorSelectListener(object : ColorSelectListener{
            override fun onColorSelected(color: Int) {
               // A template pick only moves the picker; mCurrentColor is updated from the picker
               // observer, not here.
               requireView().findViewById<ColorPickerView>(R.id.color_picker)
                   ?.initialColor = color
            }

        })
        FragmentUtils.replaceFragment(childFragmentManager, modePicFragment,
            R.id.color_content,  false, false)
    }

    private fun updateColorSeekBar(color: Int) {
        // The preview's background must be a GradientDrawable; a missing view leaves drawable null
        // and the stroke is skipped.
        val drawable = requireView().findViewById<ImageView>(R.id.color_presenter)
            ?.background as GradientDrawable?
        drawable?.setStroke(AppUtils.dpToPx(6f, context), if (color == 0) Color.WHITE else color)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel, R.id.outsize_layout -> {
                dismiss()
            }
            R.id.btn_confirm -> {
                // With no listener set, confirm only dismisses.
                mColorChooseSelection?.onColorSelected(mCurrentColor)
                dismiss()
            }
        }
    }

    /**
     * Popup animation
     */
    private fun showPopupAnim() {
        // Moves the panel from one full height of itself below its place (fromY 1) up to its
        // resting position (toY 0), with x unchanged.
        val animation: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        animation.duration = 400
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Drops the hardware layer once the slide ends so it is only kept for the 400 ms
                // animation.
                mLinearLayout!!.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        mLinearLayout!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        mLinearLayout!!.startAnimation(animation)
    }

    override fun onDestroy() {
        super.onDestroy()
        mColorChooseSelection = null
        mLinearLayout = null
    }

    /**
     * Callback receiving the confirmed color as an ARGB int.
     */
    interface ColorChooseSelection {
        fun onColorSelected(color: Int)
    }

    companion object {
        /**
         * Bundle key for the starting color, read with white as the fallback.
         */
        const val COLOR = "color"
    }
}
