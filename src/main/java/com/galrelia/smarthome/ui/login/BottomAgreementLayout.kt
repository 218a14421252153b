/*
 * Shows the user agreement and privacy policy in a WebView inside a bottom sheet, with optional
 * agree and disagree buttons. setHideButton must be called before the sheet is shown, because
 * onCreateView uses it to pick the layout. Taps on the buttons are sent to the listener and then
 * close the sheet, while a cancel is reported as onTouchOutSideDialog. After layout, the sheet is
 * held at its full measured height and made not hideable. Touch listeners then switch hideability:
 * touches on the top strip allow hiding, and touches on the overlay turn it off again.
 */
package com.galrelia.smarthome.ui.login

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LocaleLanguage
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.Locale

class BottomAgreementLayout : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Assigned only inside the runnable posted in onViewCreated, once the view has a
     * CoordinatorLayout parent.
     */
    private lateinit var mBttomSheetBehavior: BottomSheetBehavior<View>
    private var listener: OnBottomAgreementViewListener? = null
    private val POLICY_VI = "file:///android_asset/policy_vi.html"
    private val POLICY_EN = "file:///android_asset/policy_en.html"
    /**
     * Read both in onCreateView and in showOrHideButton, so its value when the sheet is shown
     * decides which layout and buttons appear.
     */
    private var hideButton = false

    companion object {
        fun getInstance(): BottomAgreementLayout {
            return BottomAgreementLayout()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // One layout has the button rows and the other does not.
        return if(hideButton) inflater.inflate(R.layout.layout_bottom_agreement_no_button, container, false)
        else inflater.inflate(R.layout.layout_bottom_agreement, container, false)
    }

    /**
     * onCancel runs when the dialog is cancelled, for example by back or an outside tap. It does
     * not run for the dismiss() in onClick, so the listener hears about a cancel only here.
     */
    public override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onTouchOutSideDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting waits until after the layout pass. By then the view is attached to the sheet
        // container, so view.parent and measuredHeight have real values.
        view.post {
            val parent = view.parent as ViewGroup
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior
            mBttomSheetBehavior = behavior as BottomSheetBehavior<View>

            // With the peek height equal to the content height, the sheet opens with all of its
            // content visible.
            mBttomSheetBehavior.peekHeight = view.measuredHeight
            // Dragging down cannot hide the sheet until a touch on llTop sets this to true.
            mBttomSheetBehavior.isHideable = false

            mBttomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }

            })
        }
        requireView().findViewById<TextView>(R.id.txt_agree)?.apply {
            setOnClickListener(this@BottomAgreementLayout)
        }
        requireView().findViewById<TextView>(R.id.txt_disagree)?.apply {
            setOnClickListener(this@BottomAgreementLayout)
        }
        // Runs after the click listeners are attached, so relabelling the buttons leaves their
        // handlers in place.
        updateLangAndRefreshResource()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        showOrHideButton()
        loadDataWebview()

        view?.findViewById<View>(R.id.viewOverlayAgreement)?.apply {
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Returning false leaves the touch to other handlers after hiding is turned
                    // back off.
                    mBttomSheetBehavior?.apply { isHideable = false }
                    return false
                }
            })
        }
        view?.findViewById<View>(R.id.llTop)?.apply {
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    mBttomSheetBehavior?.apply { isHideable = true }
                    // Returning true consumes the touch on the top strip once hiding is allowed.
                    return true
                }
            })
        }
    }

    override fun onClick(v: View?) {
        // The listener is told first and the sheet closes after, so AgreementFragment can navigate
        // while the sheet is going away.
        listener?.onViewCLick(v)
        dismiss()
    }

    private fun updateLangAndRefreshResource() {
        val language: String =
            PreferencesUtiles.getSpString(activity?.applicationContext, "language", "")
        // Only a stored, non-empty language is acted on. It is saved again, applied to the
        // resources, and the three labels are reloaded so they follow that locale.
        if(language != null && language.isNotEmpty()) {
            PreferencesUtiles.setSpString(context, "language", language)
            LocaleLanguage.setLocale(language, resources)

            requireView().findViewById<TextView>(R.id.txt_agree)?.apply {
                text = getString(R.string.agree_policy)
            }

            requireView().findViewById<TextView>(R.id.txt_disagree)?.apply {
                text = getString(R.string.disagree_policy)
            }

            requireView().findViewById<TextView>(R.id.title)?.apply {
                text = getString(R.string.user_agreement_and_privacy_policy)
            }
        }
    }

    private fun loadDataWebview() {
        val webView: WebView = requireView().findViewById<WebView>(R.id.webview_agreement)
        // A fully transparent background lets the sheet's own background show behind the page.
        webView.setBackgroundColor(0x00000000)

        val settings = requireView().findViewById<WebView>(R.id.webview_agreement).getSettings()
        settings.javaScriptEnabled = true

        var policy: String
        val language = PreferencesUtiles.getSpString(context, "language", "")
        // A stored language takes priority over the device locale. For example, a stored "vi"
        // loads policy_vi, while a stored "fr" loads policy_en. With nothing stored, a device
        // locale language of "vi" also picks policy_vi.
        if(!TextUtils.isEmpty(language)) {
            policy = if("vi".equals(language)) POLICY_VI else POLICY_EN
        } else {
            val locale: Locale = Locale.getDefault()
            policy = if("vi".equals(locale.language)) POLICY_VI else POLICY_EN
        }
        requireView().findViewById<WebView>(R.id.webview_agreement).loadUrl(policy)
    }

    private fun showOrHideButton() {
        requireView().findViewById<LinearLayout>(R.id.linear_agree)?.apply {
            // In the no-button layout these rows may not exist; the ?.apply calls then do nothing.
            visibility = if (hideButton) View.GONE else View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(R.id.linear_disagree)?.apply {
            visibility = if (hideButton) View.GONE else View.VISIBLE
        }
    }

    /**
     * Returns this so it can be chained with setHideButton after getInstance().
     */
    fun setListener( listener : OnBottomAgreementViewListener) : BottomAgreementLayout {
        this.listener = listener
        return this
    }

    fun setHideButton( hide : Boolean ) : BottomAgreementLayout {
        this.hideButton = hide
        return this
    }

    /**
     * These two events are the only ones the sheet sends to its host.
     */
    interface OnBottomAgreementViewListener {
        fun onViewCLick(v: View?)
        fun onTouchOutSideDialog()
    }
}
