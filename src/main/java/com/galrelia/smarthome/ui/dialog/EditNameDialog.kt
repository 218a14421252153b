/*
 * Shows a dialog for renaming an item. Builder collects a starting name and optional button
 * labels, and build() copies them into a new EditNameDialog. onViewCreated then fills the edit
 * field and wires the buttons from those fields. The confirm button passes the trimmed text to the
 * SaveActionListener set through setSaveListener; with no listener set, the tap does nothing. A
 * text watcher keeps the confirm button disabled while the text equals the starting name, and the
 * window is made transparent and full-width once the activity is created.
 */
package com.galrelia.smarthome.ui.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.android.synthetic.main.dialog_edit_name.*

class EditNameDialog : DialogFragment() {

    // Held by each instance; set by the Builder before the dialog is shown
    private var name: String? = ""
    private var txtPos: String? = ""
    private var txtNav: String? = ""

    companion object {
        /**
         * Inside apply these names resolve to the new instance's fields, so each dialog reads
         * its own values in onViewCreated.
         */
        private fun newInstance(builder: Builder): EditNameDialog {
            val fragment = EditNameDialog().apply {
                name = builder.message
                txtPos = builder.namePos
                txtNav = builder.nameNav
            }
            return fragment
        }
    }

    // Starting name, copied from name in onViewCreated; the text watcher and getNewName compare
    // the field against it.
    private var mCurrentName: String? = null
    private var mListener: SaveActionListener? = null

    fun setSaveListener(listener: SaveActionListener) {
        mListener = listener
    }

    // Returns "" when the field is empty or equals the starting name, else the trimmed text. The
    // comparison uses the untrimmed text, so "Lamp " against a start of "Lamp" counts as new and
    // yields "Lamp".
    fun getNewName(): String {
        val newName = device_name?.text.toString()
        if (TextUtils.isEmpty(newName) || newName == mCurrentName) return ""
        return newName.trim()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window!!
        val wlp = window.attributes
        // The transparent background lets the layout draw its own shape; the width fills the
        // screen and the height wraps the content.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    // Each setter returns the same Builder through apply so calls can be chained; a label left
    // empty keeps the layout's default button text.
    data class Builder(
        var message: String? = "",
        var namePos: String? = "",
        var nameNav: String? = ""
    ) {
        fun setMsg(msg: String) = apply { message = msg }
        fun setBtnPos(name: String) = apply { namePos = name }
        fun setBtnNav(name: String) = apply { nameNav = name }
        fun build() = newInstance(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_name, container, false)
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on the surrounding layout closes the dialog without saving.
        outsize_layout?.setOnClickListener {
            dismiss()
        }

        cancel_remove?.setOnClickListener {
            AppUtils.hideSoftKeyboard(requireActivity(), view)
            dismiss()
        }

        setupEditText()
        if (name != null) {
            device_name?.setText(name)
            device_name?.setMaxLength(resources.getInteger(R.integer.area_max_length))
            mCurrentName = name
            // On every edit onTextChanged runs before afterTextChanged, so the button is first
            // enabled and then disabled again if the text is back to the start. For example,
            // typing one letter and deleting it disables the button again.
            device_name?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val newName = s?.toString() ?: ""
                    if (mCurrentName == newName) {
                        yes_remove?.isEnabled = false
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    yes_remove?.isEnabled = true
                }
            })
        }

        // The dialog is not dismissed here, and an empty field sends "" to the listener.
        yes_remove?.setOnClickListener {
            mListener?.onSave(device_name?.text?.toString()?.trim() ?: "")
        }

        if (!TextUtils.isEmpty(txtPos)) yes_remove?.text = txtPos
        if (!TextUtils.isEmpty(txtNav)) cancel_remove?.text = txtNav
    }

    private fun setupEditText() {
        device_name?.onRightDrawableClicked {
            val editText = it.text
            if (editText != null) {
                editText.clear()
            }
        }
    }

    interface SaveActionListener {
        fun onSave(name: String)
    }
}
