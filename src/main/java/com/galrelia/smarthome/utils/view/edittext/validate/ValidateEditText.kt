/*
 * A compound input field that inflates a layout holding an edit text, a hint, a left icon and two
 * right-hand icons, and configures itself as a phone, email or password field from a styleable
 * attribute. It listens to its own edit text. Each edit resets the validation status to UNKNOWN,
 * restarts a two-second countdown on a background Timer, notifies the registered text callback and
 * shows the hint only while the text is empty. When the countdown expires, validateText runs on
 * the UI thread through post and sets viewStatus to VALID or INVALID from VerifyUtils checks.
 * showRightIconBySituation then redraws the right icon from viewStatus and focus, and the second
 * right icon toggles password visibility.
 */
package com.galrelia.smarthome.utils.view.edittext.validate

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.VerifyUtils

import java.util.Timer
import java.util.TimerTask

class ValidateEditText : RelativeLayout, View.OnClickListener, TextWatcher {

    /**
     * Order matters: init maps the styleable integer to a constant by ordinal, so 0 is TYPE_PHONE,
     * 1 is TYPE_EMAIL and 2 is TYPE_PASSWORD.
     */
    enum class VIEW_TYPE {
        TYPE_PHONE,
        TYPE_EMAIL,
        TYPE_PASSWORD
    }

    /**
     * UNKNOWN while typing or before any check; VALID or INVALID is set by validateText through
     * showCongratulation and showWarning.
     */
    enum class VIEW_STATUS {
        UNKNOWN,
        VALID,
        INVALID
    }

    private lateinit var mContext: Context
    private var viewType = VIEW_TYPE.TYPE_PHONE
    /**
     * Mirrors the inner edit text's focus; while true, every status shows the clear icon instead
     * of its own result.
     */
    private var isFocus: Boolean = false
    /**
     * Password visibility flag; false at start, so a password field begins masked.
     */
    private var isShowText: Boolean = false
    private var iconValid: Drawable? = null
    private var iconClear: Drawable? = null
    private var bgInvalid: Drawable? = null
    private var icHidePass: Drawable? = null
    private var icShowPass: Drawable? = null
    private var changeTextCallback: OnValidateTextListener.OnTextChanged? = null
    private var viewStatus = VIEW_STATUS.UNKNOWN

    /**
     * When true, password validation compares the field's text against content instead of applying
     * the VerifyUtils rules.
     */
    private var isValidateConfirmString = false
    private val TIME_VALIDATE = 2000L
    /**
     * Milliseconds counted since the last edit; each keystroke resets it to 0 on the UI thread,
     * and the timer thread advances it by 1000.
     */
    private var countTimeValidate = 0L
    /**
     * Non-null while a countdown task is scheduled; validateText sets it to null so the next edit
     * creates a new Timer.
     */
    private var timerValidate: Timer? = null

    /**
     * Without attrs, viewType keeps its default of TYPE_PHONE.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The clear action only fires while the icon shows the clear drawable, that is, when
            // the text is non-empty and the field has focus.
            R.id.right_icon -> {
                if (isClearIcon()) {
                    (findViewById<View>(R.id.etxt_content) as AppCompatEditText).setText("")
                }
            }
            R.id.right_icon2 -> {
                isShowText = !isShowText
                showOrHideText()
                // Puts the cursor at the end of the text after the input type has been switched.
                findViewById<AppCompatEditText>(R.id.etxt_content)?.setSelection(
                    ((findViewById<View>(
                        R.id.etxt_content
                    ) as AppCompatEditText).text?.length ?: 0)
                )
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Cancels the background timer so no task posts validation to a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearTimer()
    }

    override fun afterTextChanged(text: Editable?) {
        // Status is already UNKNOWN here because beforeTextChanged reset it, so this shows the
        // clear icon when the field is focused and non-empty.
        showRightIconBySituation()
        // Restarts the countdown, so validation waits until two seconds pass without an edit.
        countdownValidate()
        val txt: String = text?.toString() ?: ""
        changeTextCallback?.onChanged(text?.toString() ?: "")
        // The hint is a separate TextView rather than the EditText hint, and it is visible only
        // while the text is empty.
        findViewById<TextView>(R.id.tvHint)?.visibility = if (txt.isEmpty()) VISIBLE else INVISIBLE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Drops any earlier VALID or INVALID result before the text changes and keeps focus on the
        // field.
        resetViewStatus(true)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        mContext = context
        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ValidateEditText)
            // Attribute index 0 is read as a VIEW_TYPE ordinal and defaults to 0 (TYPE_PHONE); a
            // value above 2 throws ArrayIndexOutOfBoundsException.
            viewType = VIEW_TYPE.values()[ta.getInt(0, 0)]
            ta.recycle()
        }
        // Drawables load before setupEditText because the password branch calls showOrHideText,
        // which uses icHidePass; the layout must be inflated before any findViewById lookup.
        initDrawable()
        initLayout()
        setupEditText()
        setUpRightIcon()
        setUpRightIcon2()
    }

    private fun initDrawable() {
        iconClear = resources.getDrawable(R.drawable.ic_clear_search_gray)
        bgInvalid = resources.getDrawable(R.drawable.bg_border_validate_invalid)
        icHidePass = resources.getDrawable(R.drawable.ic_hide_pass)
        icShowPass = resources.getDrawable(R.drawable.ic_show)
    }

    // Validates the input on the UI thread once typing has paused for TIME_VALIDATE ms.
    private fun countdownValidate() {
        findViewById<TextView>(R.id.txt_validate).text = ""
        findViewById<ConstraintLayout>(R.id.layout_edit_text).background = null
        // Resetting to 0 instead of rescheduling lets a running task keep ticking while the
        // deadline moves forward.
        countTimeValidate = 0
        // Only one task is scheduled at a time; later edits just reset the counter.
        if (timerValidate == null) {
            timerValidate = Timer()
            timerValidate?.schedule(object : TimerTask() {
                override fun run() {
                    // Trace from the last edit: the tick at 0 ms raises the count to 1000, the
                    // tick at 1000 ms raises it to 2000, and at 2000 ms the check passes, so
                    // validation runs about two seconds after the final keystroke.
                    if (countTimeValidate >= TIME_VALIDATE) {
                        countTimeValidate = 0
                        // The task runs on the Timer thread, so the view work is posted to the UI
                        // thread.
                        post(object : Runnable {
                            override fun run() {
                                validateText(findViewById<AppCompatEditText>(R.id.etxt_content)?.text.toString())
                                showRightIconBySituation()
                            }

                        })
                        // Cancels only this task; validateText then clears timerValidate so that a
                        // later edit schedules a new one.
                        this.cancel()
                    } else
                        countTimeValidate += 1000
                }
            }, 0, 1000)
        }
    }

    private fun initLayout() {
        // Inflates with this view as root, so the child views are attached directly and can be
        // found by findViewById afterwards.
        inflate(mContext, R.layout.layout_validate_edit_text, this)
    }

    private fun setupEditText() {
        (findViewById<View>(R.id.etxt_content) as AppCompatEditText).addTextChangedListener(this)
        // Focus changes redraw the right icon: when focused it shows the clear button, and when
        // unfocused it shows the status result.
        findViewById<AppCompatEditText>(R.id.etxt_content)?.onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    isFocus = hasFocus
                    showRightIconBySituation()
                }
            }
        // txt_phone_zone is hidden for every type; only the password type shows the visibility
        // toggle.
        when (viewType) {
            VIEW_TYPE.TYPE_PHONE -> {
                findViewById<TextView>(R.id.tvHint).text =
                    resources.getString(R.string.enter_phone_number)
                (findViewById<View>(R.id.etxt_content) as AppCompatEditText).inputType =
                    InputType.TYPE_CLASS_PHONE
                (findViewById<View>(R.id.txt_phone_zone) as TextView).visibility = View.GONE

                (findViewById<View>(R.id.right_icon2) as ImageView).visibility = View.GONE

            }
            VIEW_TYPE.TYPE_EMAIL -> {
                findViewById<TextView>(R.id.tvHint).text =
                    resources.getString(R.string.enter_your_email)
                (findViewById<View>(R.id.etxt_content) as AppCompatEditText).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                (findViewById<View>(R.id.txt_phone_zone) as TextView).visibility = View.GONE
                (findViewById<View>(R.id.right_icon2) as ImageView).visibility = View.GONE
            }

            VIEW_TYPE.TYPE_PASSWORD -> {
                findViewById<TextView>(R.id.tvHint).text =
                    resources.getString(R.string.enter_your_password)
                // Applies the masked password input type and the hide icon, since isShowText
                // starts false.
                showOrHideText()

                (findViewById<View>(R.id.txt_phone_zone) as TextView).visibility = View.GONE
                (findViewById<View>(R.id.right_icon2) as ImageView).visibility = View.VISIBLE
                (findViewById<View>(R.id.etxt_content) as AppCompatEditText).filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(30))
            }
        }
    }

    private fun setUpRightIcon() {
        (findViewById<View>(R.id.right_icon) as ImageView).setOnClickListener(this)
    }

    private fun setUpRightIcon2() {
        (findViewById<View>(R.id.right_icon2) as ImageView).setOnClickListener(this)
    }

    /**
     * With reFocus set, it requests focus on the inner edit text, which triggers the focus
     * listener and updates isFocus.
     */
    private fun resetViewStatus(reFocus: Boolean) {
        viewStatus = VIEW_STATUS.UNKNOWN
        if (reFocus)
            (findViewById<View>(R.id.etxt_content) as AppCompatEditText).requestFocus()
    }


    /**
     * True exactly when a focused field would display the clear drawable through showClearIcon.
     */
    private fun isClearIcon(): Boolean {
        val text: String =
            (findViewById<View>(R.id.etxt_content) as AppCompatEditText).text?.toString() ?: ""
        return !text.isEmpty() && isFocus
    }

    private fun showClearIcon() {
        // Empty text shows no icon, so the clear button only appears when there is something to
        // clear.
        if ((findViewById<View>(R.id.etxt_content) as AppCompatEditText).text.isNullOrEmpty()) {
            (findViewById<View>(R.id.right_icon) as ImageView).setImageDrawable(null)
        } else {
            (findViewById<View>(R.id.right_icon) as ImageView).setImageDrawable(iconClear)
        }
    }

    /**
     * Each status handler checks focus first: a focused field shows the clear icon, and an
     * unfocused one shows the status result.
     */
    private fun showRightIconBySituation() {
        when (viewStatus) {
            VIEW_STATUS.UNKNOWN -> {
                showRightIconUnknownStatus()
            }
            VIEW_STATUS.VALID -> {
                showRightIconValidStatus()
            }
            VIEW_STATUS.INVALID -> {
                showRightIconInValidStatus()
            }
            else -> {
            }
        }

    }

    /**
     * An unfocused field with no result shows no icon and clears any warning text and border.
     */
    private fun showRightIconUnknownStatus() {
        if (isFocus) {
            showClearIcon()
        } else {
            (findViewById<View>(R.id.right_icon) as ImageView).setImageDrawable(null)
            findViewById<TextView>(R.id.txt_validate).text = ""
            findViewById<ConstraintLayout>(R.id.layout_edit_text).background = null
        }
    }

    private fun showRightIconValidStatus() {
        if (isFocus) {
            showClearIcon()
        } else {
            (findViewById<View>(R.id.right_icon) as ImageView).setImageDrawable(iconValid)
            findViewById<TextView>(R.id.txt_validate).text = ""
            findViewById<ConstraintLayout>(R.id.layout_edit_text).background = null
        }
    }

    private fun showRightIconInValidStatus() {
        if (isFocus) {
            showClearIcon()
        } else {
            findViewById<ConstraintLayout>(R.id.layout_edit_text).background = null
            (findViewById<View>(R.id.right_icon) as ImageView).setImageDrawable(null)
            // Each branch passes the message for its type, and showWarning records INVALID in
            // viewStatus.
            if (viewType == VIEW_TYPE.TYPE_EMAIL) {
                showWarning(resources.getString(R.string.email_invalid))
            } else if (viewType == VIEW_TYPE.TYPE_PHONE) {
                showWarning(resources.getString(R.string.phone_number_invalid))
            } else if (viewType == VIEW_TYPE.TYPE_PASSWORD) {
                showWarning(resources.getString(R.string.error_invalid_password))
            }
        }
    }

    /**
     * With isShowText true the field uses TYPE_CLASS_TEXT and shows icShowPass; with false it adds
     * TYPE_TEXT_VARIATION_PASSWORD and shows icHidePass.
     */
    private fun showOrHideText() {
        (findViewById<View>(R.id.etxt_content) as AppCompatEditText).inputType =
            if (isShowText) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        (findViewById<View>(R.id.right_icon2) as ImageView).setImageDrawable(if (isShowText) icShowPass else icHidePass)
    }

    /**
     * Only records the status; the icon and border follow on the next showRightIconBySituation
     * call.
     */
    private fun showWarning(content: String) {
        viewStatus = VIEW_STATUS.INVALID
    }

    private fun showCongratulation() {
        viewStatus = VIEW_STATUS.VALID
    }

    private fun clearTimer() {
        // purge drops cancelled tasks from the queue, then cancel stops the Timer thread so it
        // does not outlive the view.
        timerValidate?.purge()
        timerValidate?.cancel()
    }

    fun setLeftIcon(iconID: Int) {
        // The icon is tinted with colorIconEditText using SRC_ATOP, so the tint color fills the
        // drawable's own shape.
        findViewById<ImageView>(R.id.left_icon)?.setImageDrawable(resources.getDrawable(iconID, null))
        findViewById<ImageView>(R.id.left_icon).setColorFilter(resources.getColor(R.color.colorIconEditText),
            PorterDuff.Mode.SRC_ATOP)
    }
    fun setTextHint(hint: String) {
        findViewById<TextView>(R.id.tvHint)?.text = hint
    }

    /**
     * Called by the countdown with the field's current text, but callers can pass any string; it
     * returns true only when the check for that type passes.
     */
    fun validateText(content: String): Boolean {
        // Clearing the reference lets the next countdownValidate create a fresh Timer, since the
        // task that fired has already cancelled itself.
        timerValidate = null
        // Empty input returns false without changing viewStatus, so an empty field stays UNKNOWN.
        if (content.isEmpty()) return false
        var rc = true

        if (viewType == VIEW_TYPE.TYPE_EMAIL) {
            if (!VerifyUtils.isEmailValid(content)) {
                rc = false
                showWarning(resources.getString(R.string.email_invalid))
            } else {
                showCongratulation()
            }

        } else if (viewType == VIEW_TYPE.TYPE_PHONE) {
            if (!VerifyUtils.isPhoneNumberValid(content)) {
                rc = false
                showWarning(resources.getString(R.string.phone_number_invalid))
            } else {
                showCongratulation()
            }
        } else if (viewType == VIEW_TYPE.TYPE_PASSWORD) {
            // In confirm mode, the field's text is compared with content for exact equality
            // instead of running the password rules.
            if (isValidateConfirmString) {
                if (findViewById<AppCompatEditText>(R.id.etxt_content)?.text.toString() != content) {
                    rc = false
                    showWarning(resources.getString(R.string.password_does_not_match))
                } else {
                    showCongratulation()
                }
            } else {
                if (!VerifyUtils.isPasswordValid(content)) {
                    rc = false
                    showWarning(resources.getString(R.string.error_invalid_password))
                } else {
                    showCongratulation()
                }
            }
        } else {
            rc = false
        }

        return rc
    }

    /**
     * Exact, case-sensitive comparison of the field's text with content.
     */
    fun validateTextMatch(content: String): Boolean =
        findViewById<AppCompatEditText>(R.id.etxt_content)?.text.toString() == content


    fun getText(): String {
        if (viewType == VIEW_TYPE.TYPE_PHONE) {
            val phoneNumber =
                (findViewById<View>(R.id.etxt_content) as AppCompatEditText).text.toString()
            // Converts the +84 country prefix to a local leading zero.
            if (phoneNumber.indexOf("+84") >= 0) {
                // replace swaps every occurrence, so "+84123" becomes "0123"; other types return
                // the raw text.
                return phoneNumber.replace("+84", "0")
            }
        }
        return (findViewById<View>(R.id.etxt_content) as AppCompatEditText).text.toString()
    }

    /**
     * Gives callers direct access to the inner field, for example to attach listeners or move
     * focus.
     */
    fun getEditText(): EditText = (findViewById<View>(R.id.etxt_content) as AppCompatEditText)

    /**
     * Holds a single callback, and a later call replaces it; it receives the text after each edit,
     * once the countdown has restarted.
     */
    fun setOnTextChange(callback: OnValidateTextListener.OnTextChanged) {
        changeTextCallback = callback
    }
}
