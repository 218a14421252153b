/*
 * A dialog that collects a brand name and a codeset and passes both, trimmed, to a listener. The
 * caller builds it with newInstance, which stores a title in the arguments, and sets brandName,
 * enableBrandName and the listener before the view is created, because onViewCreated reads them
 * only once. onViewCreated hides the keyboard on outside touches, wires the save and cancel
 * buttons, and attaches watchers that switch the save button on and off. On save,
 * handleLearnBrandName checks that both values are present and then calls the listener; only the
 * cancel button calls dismiss.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class BrandNameLearnFragment : DialogFragment() {

    /**
     * Receives both values only after they are trimmed and checked as non-empty.
     */
    interface BrandNameListener {
        fun onBrandNameSelected(name: String, codeset: String)
    }

    /**
     * If this is never set, a valid save does nothing.
     */
    private var mListener: BrandNameListener? = null
    fun setBrandNameListener(listener: BrandNameListener) {
        mListener = listener
    }

    /**
     * Text placed in the brand field when the view is created; changing it afterwards has no
     * effect.
     */
    var brandName: String = ""
    /**
     * When false, the brand field still shows brandName but cannot be edited.
     */
    var enableBrandName: Boolean = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The transparent background lets the layout's own background show, and the window spans
        // the full screen width.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popup_brand_name, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A touch on the outer frame hides the keyboard for whichever field has focus, checking
        // the brand field first. Returning true consumes the touch.
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)
            ?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    if (requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.isFocused == true) {
                        hideKeyboard(requireView().findViewById<SearchEditText>(R.id.edt_brand_name))
                    } else {
                        requireView().findViewById<SearchEditText>(R.id.edt_codeset)?.let {
                            if (it.isFocused == true) {
                                hideKeyboard(requireView().findViewById<SearchEditText>(R.id.edt_codeset))
                            }
                        }
                    }
                    return true
                }
            })

        requireView().findViewById<AppCompatButton>(R.id.yes_save)?.setSafeOnClickListener {
            handleLearnBrandName()
        }

        requireView().findViewById<AppCompatButton>(R.id.cancel)?.setSafeOnClickListener { dismiss() }

        requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.isEnabled = enableBrandName

        requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.setMaxLength(resources.getInteger(R.integer.area_max_length))

        requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.onRightDrawableClicked {
            it.text.clear()
        }

        // This watcher enables save whenever the brand text is non-empty. The codeset watcher also
        // sets the same button, so the button reflects the field edited last. For example, with
        // brand "Sony" and the codeset cleared, save is disabled.
        requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()
                if (text == null || TextUtils.isEmpty(text)) {
                    requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = false
                } else {
                    requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = true
                }
            }
        })

        requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.setText(brandName)

        //Code set
        requireView().findViewById<SearchEditText>(R.id.edt_codeset)?.setMaxLength(resources.getInteger(R.integer.area_max_length))

        requireView().findViewById<SearchEditText>(R.id.edt_codeset)?.onRightDrawableClicked {
            it.text.clear()
        }

        requireView().findViewById<SearchEditText>(R.id.edt_codeset)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // This enables save on every change. afterTextChanged then disables it again if the
            // field ended up empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = true
            }

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()
                if (text == null || TextUtils.isEmpty(text)) {
                    requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = false
                } else {
                    requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = true
                }
            }
        })

        //Title name of type
        val title_type = arguments?.getString(TYPE_CODE, "");
        // The layout's default title stays unless the argument holds a non-empty string.
        if (title_type != null && !TextUtils.isEmpty(title_type)) {
            requireView().findViewById<TextView>(R.id.title_remove_dialog)?.let {
                it.text = title_type
            }
        }

        // This runs last, so save always starts disabled, even with a prefilled brand. The first
        // edit to either field re-evaluates it.
        requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled = false
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun handleLearnBrandName() {
        // Trimming turns whitespace-only input such as "  " into an empty string. That input
        // raises the alert below even though the watchers enabled the button.
        val brandName = requireView().findViewById<SearchEditText>(R.id.edt_brand_name)?.text?.toString()?.trim() ?: ""
        val codeset = requireView().findViewById<SearchEditText>(R.id.edt_codeset)?.text?.toString()?.trim() ?: ""


        // The brand is checked before the codeset, so at most one alert appears per tap.
        when {
            brandName.isEmpty() -> {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.enter_brand_name)
                )
            }
            codeset.isEmpty() -> {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.enter_codeset_name)
                )
            }
            else -> {
                mListener?.onBrandNameSelected(brandName, codeset)
            }
        }
    }

    companion object {
        private const val TYPE_CODE = "type_code"

        fun newInstance(typeCode: String): BrandNameLearnFragment {
            val fragment = BrandNameLearnFragment()
            val args = Bundle()
            // The literal key matches TYPE_CODE, which onViewCreated reads with an empty default.
            args.putString("type_code", typeCode)
            fragment.arguments = args
            return fragment
        }
    }
}
