/*
 * Lets the user pick a brightness value inside one level, with newInstance packing the title,
 * level, value and a list of level values into the arguments. initData reads them and picks a
 * range: Low covers 1..50, Medium runs from list[0] + 20 to 75, and High runs from list[1] + 20 to
 * 100. setUpSeekbar rebases the arc bar so its progress 0 is the range's lowest value, and the
 * value label adds that offset back. On confirm, the number is parsed back out of the label and
 * sent with the level to the listener.
 */
package com.galrelia.smarthome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ConfigLedLevel
import com.galrelia.smarthome.utils.LogUtils

class BrightnessLevelDialog : DialogFragment() {
    companion object {
        const val TAG = "BrightnessLevelDialog"
        const val TITLE = "title"
        const val LEVEL = "level"
        const val VALUE = "value"
        const val LIST_VALUE_LEVEL = "list_value_level"
        /**
         * Top percentage of each level; the bar's 0-based maximum is one less.
         */
        const val MAX_VALUE_LOW = 50
        const val MAX_VALUE_MEDIUM = 75
        const val MAX_VALUE_HIGH = 100
        fun newInstance(title: String, level: String, value: Int, listValue: ArrayList<Int>) = BrightnessLevelDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(LEVEL, level)
                putInt(VALUE, value)
                putIntegerArrayList(LIST_VALUE_LEVEL, listValue)
            }
        }
    }


    /**
     * Set in initData; Medium reads index 0 and High reads index 1.
     */
    protected lateinit var mListValueLevel: ArrayList<Int>
    protected var mValue = 1
    protected var mLevel = ConfigLedLevel.Low.value
    protected var mListener: OnConfirmListener? = null


    interface OnConfirmListener {
        fun onConfirmed(value: Int, level: String)

        fun onCancel() {

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        window?.attributes
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_config_br_vib, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener {
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener {
            dismiss()
            // The result is taken from the label text with "%" stripped, so the label's format
            // decides what can be parsed.
            val value = requireView().findViewById<TextView>(R.id.value)?.text?.removeSuffix("%").toString().toInt()
            LogUtils.s("$TAG onConfirmed mValue:$value, mLevel:$mLevel")
            mListener?.onConfirmed(value, mLevel)
        }
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener {
            dismiss()
            mListener?.onCancel()
        }
        initData()
    }

    /**
     * Any exception during the commit is swallowed, and the dialog just does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        mListener = listener
    }

    private fun initData() {
        val args = arguments
        if (args != null) {
            val title: String? = args.getString(TITLE, "")
            requireView().findViewById<TextView>(R.id.title)?.text = title
            mValue = args.getInt(VALUE, 1)
            mLevel = args.getString(LEVEL, ConfigLedLevel.Low.value)
            // A bundle without this list throws here.
            mListValueLevel = args.getIntegerArrayList(LIST_VALUE_LEVEL)!!
            LogUtils.s("$TAG mValue:${mValue}, mLevel:${mLevel}, mListValue:${mListValueLevel}")
            // Any level string other than Low or Medium falls through to the High branch.
            if (mLevel == ConfigLedLevel.Low.value) {
                setUpSeekbar(0, MAX_VALUE_LOW - 1, mValue - 1, 0, MAX_VALUE_LOW - 1)
            } else if (mLevel == ConfigLedLevel.Medium.value) {
                // Example: list[0] = 30 gives a range of progress 49..74, shown as 50%..75%.
                setUpSeekbar(0, MAX_VALUE_MEDIUM - 1, mValue - 1, mListValueLevel[0] - 1 + 20, MAX_VALUE_MEDIUM - 1)
            } else {
                setUpSeekbar(0, MAX_VALUE_HIGH - 1, mValue - 1, mListValueLevel[1] - 1 + 20, MAX_VALUE_HIGH - 1)
            }

        }

    }

    // Shrinks the seek bar to the [minDes, maxDes] range; displayed values are shifted back by the offset.
    private fun setUpSeekbar(minSrc: Int, maxSrc: Int, progessSrc: Int, minDes: Int, maxDes: Int) {
        // After these four steps the bar's max is maxDes - minDes and its progress is progessSrc -
        // minDes; e.g. for Medium with list[0] = 30 and value 60, max is 25 and progress 10.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar).maxProgress = maxSrc
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress = progessSrc
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar).maxProgress = maxDes - minDes
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress = progessSrc - minDes
        val ratioDes = (requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress?.times(1.0f) ?: 0f) / (maxDes - minDes)
        // Works out to minDes for a non-negative minDes, e.g. 49 in the Medium example, so 10 + 49
        // + 1 shows 60%.
        val offsetProgess = Math.abs((progessSrc - minDes) - progessSrc)
        LogUtils.s("setUpSeekbar progressOld:$progessSrc, ratioSrc:${progessSrc * 1.0f / (maxSrc - minSrc)}, progressNew:${requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress}, ratioDes:${ratioDes}, offsetProgess: $offsetProgess")
        // Edge labels are 1-based, e.g. minDes 49 and maxDes 74 show 50% and 75%.
        requireView().findViewById<TextView>(R.id.low_label)?.text = "${minDes + 1}${resources.getString(R.string.percent)}"
        requireView().findViewById<TextView>(R.id.high_label)?.text = "${maxDes +1}${resources.getString(R.string.percent)}"
        // The initial text is built from the bar's shifted progress, so it matches what the listener
        // shows.
        requireView().findViewById<TextView>(R.id.value)?.text = "${(requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0) + offsetProgess + 1}${resources.getString(R.string.percent)}"
        // Only the progress-change listener is set, and each update adds the offset back to the
        // rebased progress.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                requireView().findViewById<TextView>(R.id.value)?.text = "${progress+offsetProgess+1}${resources.getString(R.string.percent)}"
            }
        }
    }

    override fun isCancelable(): Boolean {
        // Always reports false to anything that queries it.
        return false;
    }


}
