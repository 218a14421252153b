/*
 * Shows a grid of colour swatches with eight columns and reports the tapped colour as an ARGB int.
 * The "mode_color" argument from newInstance picks one of two string-array resources. The starting
 * highlight is read from posFromTemplate on a LampFragment or LampCreateFragment parent, and each
 * tap writes the new position back there. Only then is the colour parsed and sent to
 * ColorSelectListener. The listener is set through setColorSelectListener, and it is cleared when
 * the view is destroyed.
 */
package com.galrelia.smarthome.ui.device.lamp

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.dashboard.BackPressImpl
import com.galrelia.smarthome.ui.dashboard.OnBackPressListener
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration

class ModePicFragment : Fragment(), ModeColorAdapter.ItemClickListener,
    OnBackPressListener {
    private var mListMode: RecyclerView? = null
    private var mModeColorAdapter: ModeColorAdapter? = null
    private var mColorSelectListener: ColorSelectListener? = null

    fun setColorSelectListener(colorSelectListener: ColorSelectListener) {
        mColorSelectListener = colorSelectListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lamp_mode_pic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListMode = view.findViewById(R.id.list_mode)
        // NUM_COLUMN is used both here and for the spacing decoration, so both keep the same
        // column count.
        mListMode?.layoutManager = GridLayoutManager(context, NUM_COLUMN, RecyclerView.VERTICAL, false)
        // 6 dp is turned into pixels for this screen's density before it is used as the gap
        // between grid items.
        val space = AppUtils.dpToPx(6.0f, context)
        mListMode?.addItemDecoration(
            GridSpacingItemDecoration(
                NUM_COLUMN,
                space,
                false
            )
        )
        mModeColorAdapter = ModeColorAdapter(requireContext())
        mModeColorAdapter?.setItemClickListener(this)
        mListMode?.adapter = mModeColorAdapter
        // A missing key gives MODE_NORMAL. Missing arguments give null, which the next line also
        // maps to 0.
        val mode = arguments?.getInt(MODE_DISPLAY_COLOR, MODE_NORMAL)
        loadPicMode(mode?:0)
    }

    override fun onDestroy() {
        super.onDestroy()
        mModeColorAdapter = null
    }

    private fun loadPicMode(mode: Int) {
        // Any mode other than MODE_NORMAL, such as MODE_CHOOSE_COLOR (1), uses the
        // lamp_color_list_max array.
        val listColor =
            if (mode == MODE_NORMAL) resources.getStringArray(R.array.lamp_color_list) else resources.getStringArray(
                R.array.lamp_color_list_max
            )
        mModeColorAdapter?.addListColor(listColor.toMutableList())
        // Runs after the list is loaded, so the saved position is applied to rows that exist.
        displaySavePos()
    }

    private fun displaySavePos() {
        // With any other parent, or none, no saved position is applied and the adapter keeps its
        // default of -1.
        if (parentFragment != null) {
            if (parentFragment is LampFragment) {
                val mode = (parentFragment as LampFragment).posFromTemplate
                mModeColorAdapter?.setSelectedPos(mode)
            } else if (parentFragment is LampCreateFragment) {
                val mode = (parentFragment as LampCreateFragment).posFromTemplate
                mModeColorAdapter?.setSelectedPos(mode)
            }
        }
    }

    override fun onItemSelected(position: Int) {
        // The highlight moves first and the parent is updated next, so the parent has the position
        // before any colour is reported.
        mModeColorAdapter?.setSelectedPos(position)
        setPosSelectedToParent(position)
        val colorCode = mModeColorAdapter?.getItem(position)
        // getItem returns an empty string for a position outside the list, so such a tap sends no
        // colour.
        if (colorCode != null && !TextUtils.isEmpty(colorCode)) {
            // A string such as "#FF0000" parses to the ARGB int 0xFFFF0000.
            val color = Color.parseColor(colorCode)
            LogUtils.d("Color templage $color")
            mColorSelectListener?.onColorSelected(color)
        }

    }

    /**
     * Storing the position on the parent lets displaySavePos restore the same highlight when this
     * fragment is created again.
     */
    private fun setPosSelectedToParent(position: Int){
        if (parentFragment != null) {
            if (parentFragment is LampFragment) {
                (parentFragment as LampFragment).posFromTemplate = position
            } else if (parentFragment is LampCreateFragment) {
                (parentFragment as LampCreateFragment).posFromTemplate = position
            }
        }
    }

    override fun onBackPressed(): Boolean = BackPressImpl(this).onBackPressed()

    override fun onDestroyView() {
        super.onDestroyView()
        // After the view is gone, taps cannot reach the old listener. It must be set again before
        // colours are reported.
        mColorSelectListener = null
    }
    companion object {
        private const val MODE_DISPLAY_COLOR = "mode_color"
        const val MODE_NORMAL = 0
        const val MODE_CHOOSE_COLOR = 1
        private const val NUM_COLUMN = 8

        /**
         * Called with no argument, it uses the lamp_color_list array.
         */
        fun newInstance(mode: Int = MODE_NORMAL): ModePicFragment {
            return ModePicFragment().apply {
                arguments = Bundle().apply {
                    putInt(MODE_DISPLAY_COLOR, mode)
                }
            }
        }
    }
}
