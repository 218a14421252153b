/*
 * Shows one page of an intro sequence, chosen by an integer passed in the arguments under
 * INTRO_POSITION, and passes taps on the skip area to a listener. onCreate reads the page index,
 * onCreateView inflates the shared intro layout, and onActivityCreated fills that layout's image
 * and three texts for the page and then wires the skip row. The listener is attached from outside
 * through setListener, usually chained right after construction.
 */
package com.galrelia.smarthome.ui.introduce

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galrelia.smarthome.R

class IntroduceFragment : Fragment(), View.OnClickListener {

    /**
     * Stays 0 when no arguments are given, so page 0 is shown by default.
     */
    private var position: Int = 0
    private var listener: OnSkipbuttonClick? = null

    companion object {
        const val INTRO_POSITION : String = "INTRO_POSITION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept across configuration changes, so the position and listener
        // fields survive without being set up again.
        retainInstance = true
        arguments?.apply {
            // getInt returns 0 when the key is missing.
            position = getInt(INTRO_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so requireView() has a view to return and the lookups
        // below find the inflated children.
        initViewByPosition()
        requireView().findViewById<LinearLayout>(R.id.linear_skip).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Does nothing until setListener has been called.
        listener?.onSkipClick()
    }

    private fun initViewByPosition() {
        // Any value other than 0, 1 or 2 matches no branch, so the layout keeps its default
        // content.
        when (position) {
            0 -> {
                showView0()
            }
            1 -> {
                showView1()
            }
            2 -> {
                showView2()
            }
        }
    }

    /**
     * The resource numbering does not follow the page index: position 0 uses the second image and
     * text, position 1 the first, and position 2 the third.
     */
    private fun showView0() {
        requireView().findViewById<ImageView>(R.id.img_bg)?.apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.img_intro_2))
        }
        requireView().findViewById<TextView>(R.id.txt_title_1)?.apply {
            text = resources.getString(R.string.connection_thing)
        }
        requireView().findViewById<TextView>(R.id.txt_title_2)?.apply {
            text = resources.getString(R.string.connection_future)
        }
        requireView().findViewById<TextView>(R.id.txt_content)?.apply {
            text = resources.getString(R.string.intro_content_2)
        }
    }

    private fun showView1() {
        requireView().findViewById<ImageView>(R.id.img_bg)?.apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.img_intro_1))
        }
        requireView().findViewById<TextView>(R.id.txt_title_1)?.apply {
            text = resources.getString(R.string.operate_automation)
        }
        requireView().findViewById<TextView>(R.id.txt_title_2)?.apply {
            text = resources.getString(R.string.precise_intelligence)
        }
        requireView().findViewById<TextView>(R.id.txt_content)?.apply {
            text = resources.getString(R.string.intro_content_1)
        }
    }

    private fun showView2() {
        requireView().findViewById<ImageView>(R.id.img_bg)?.apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.img_intro_3))
        }
        requireView().findViewById<TextView>(R.id.txt_title_1)?.apply {
            text = resources.getString(R.string.peaceful_life)
        }
        requireView().findViewById<TextView>(R.id.txt_title_2)?.apply {
            text = resources.getString(R.string.enjoy_happiness)
        }
        requireView().findViewById<TextView>(R.id.txt_content)?.apply {
            text = resources.getString(R.string.intro_content_3)
        }
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    fun setListener(skipListener: OnSkipbuttonClick) : IntroduceFragment {
        this.listener = skipListener
        return this
    }

    interface OnSkipbuttonClick{
        fun onSkipClick()
    }
}
