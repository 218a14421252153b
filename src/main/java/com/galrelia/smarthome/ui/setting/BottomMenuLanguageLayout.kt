/*
 * Shows a bottom sheet where the user picks Vietnamese or English. When the activity is created,
 * the sheet loads the check drawable, marks the row that matches the stored "language" preference
 * (falling back to the system locale), and sets up the account view model. A click that changes
 * the language does several things: it notifies the listener given to setOnClick, moves the check
 * mark, stores "vi" or "en", applies the locale to the fragment's resources, rereads the row
 * labels and sends the code through the view model. A click on the row already chosen only
 * dismisses the sheet.
 */
package com.galrelia.smarthome.ui.setting

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.utils.LocaleLanguage
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.util.Locale

class BottomMenuLanguageLayout : BottomSheetDialogFragment(), View.OnClickListener {

    private var listener: OnLanguageClick? = null

    /**
     * Stays null until onActivityCreated, so setVN shows no check mark before then.
     */
    private var icCheck: Drawable? = null

    /**
     * Scoped to this fragment and built only on its first use in setupAccountModel.
     */
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this)[AccountViewModel::class.java]
    }

    companion object {

        fun getInstance(): BottomMenuLanguageLayout {
            return BottomMenuLanguageLayout()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_bottom_menu_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both rows share one listener, and onClick tells them apart by view id.
        requireView().findViewById<ConstraintLayout>(R.id.relative_vn).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.relative_en).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must run before loadCurrentLanguage, because setVN draws whatever icCheck holds at
        // that moment.
        icCheck = resources.getDrawable(R.drawable.ic_city_selected)
        loadCurrentLanguage()

        setupAccountModel()
    }


    /**
     * Each row acts only when it would change the stored language, and otherwise just closes the
     * sheet. With nothing stored, the Vietnamese row takes the system language as current, as in
     * loadCurrentLanguage, and the English row always acts.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.relative_vn -> {
                // The fallback mirrors loadCurrentLanguage. For example, with nothing stored and
                // system language "en", the fallback is "en", so "vi" != "en" and the switch goes
                // ahead.
                if ("vi" != PreferencesUtiles.getSpString(context, "language", if (Locale.getDefault().language.contains("en")) "en" else "vi")) {
                    listener?.onClick(p0)
                    setVN(true)
                    updateLan(true)
                } else
                    dismissAllowingStateLoss()
            }
            R.id.relative_en -> {
                // The fallback here is a fixed "vi", which ignores the system locale.
                if ("vi" == PreferencesUtiles.getSpString(context, "language", "vi")) {
                    listener?.onClick(p0)
                    setVN(false)
                    updateLan(false)
                } else
                    dismissAllowingStateLoss()
            }
        }
    }

    /**
     * khởi tạo account viewmodel
     */
    private fun setupAccountModel() {
        accountViewModel.initRepo(requireActivity())
        // The observer body is empty, so the subscription only lasts as long as the view and its
        // results go unused here.
        accountViewModel.registerLanguageChangeCallback().observe(viewLifecycleOwner) {}
    }

    /**
     * lấy ngôn ngữ hệ thống load ngôn ngữ hiện tại
     */
    private fun loadCurrentLanguage() {
        // Any system language code containing "en" maps to "en", and every other code maps to
        // "vi". For example, "fr" gives "vi".
        val key = if (!Locale.getDefault().language.contains("en"))
            "vi"
        else
            "en"

        val language = PreferencesUtiles.getSpString(context, "language", key)

        // The else branch runs only when the stored value is null or empty. Then only a system
        // language of exactly "vi" selects Vietnamese.
        if (!TextUtils.isEmpty(language)) {
            if ("vi" == language) {//tiếng việt => checked
                setVN(true)
            } else //anh
                setVN(false)
        } else {
            if ("vi" == Locale.getDefault().language) {
                setVN(true)
            } else //anh
                setVN(false)
        }
    }

    /**
     * hiển thị check
     */
    private fun setVN(isCheck: Boolean) {
        // Exactly one of the two images holds the check, and the other is cleared.
        if (isCheck) {
            requireView().findViewById<ImageView>(R.id.img_vn).setImageDrawable(icCheck)
            requireView().findViewById<ImageView>(R.id.img_eng).setImageDrawable(null)
        } else {
            requireView().findViewById<ImageView>(R.id.img_eng).setImageDrawable(icCheck)
            requireView().findViewById<ImageView>(R.id.img_vn).setImageDrawable(null)
        }
    }

    /**
     * update ngon ngữ
     */
    private fun updateLan(isVN: Boolean) {
        PreferencesUtiles.setSpString(context, "language", if (isVN) "vi" else "en")
        LocaleLanguage.setLocale(if (isVN) "vi" else "en", resources)
        // The labels are read again after setLocale so that they come from the resources it has
        // just been given.
        requireView().findViewById<TextView>(R.id.txt_vn).text =
            resources.getString(R.string.vietnamese)
        requireView().findViewById<TextView>(R.id.txt_eng).text =
            resources.getString(R.string.english_language)

        accountViewModel.changeLanguageUser(if (isVN) "vi" else "en")
    }

    /**
     * Returns this so the call can be chained after getInstance().
     */
    fun setOnClick(click: OnLanguageClick): BottomMenuLanguageLayout {
        listener = click
        return this
    }

    interface OnLanguageClick {
        fun onClick(view: View?)
    }

}
