/*
 * Settings screen that lists the two languages in mLangs and marks the one stored in preferences.
 * onCreate builds the list. onViewCreated attaches a vertical RecyclerView with a LanguageAdapter
 * fed from that list. checkLangSelected then looks up the stored code and passes the matching
 * index to the adapter.
 */
package com.galrelia.smarthome.ui.setting

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.setting.LangInfo
import com.galrelia.smarthome.utils.PreferencesUtiles

class LanguageFragment : BaseFragment() {

    private lateinit var mLangs: MutableList<LangInfo>
    private lateinit var mAdapter: LanguageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Filled with the settings' two languages before the view exists, so checkLangSelected can
        // iterate it from onViewCreated.
        mLangs = ArrayList()
        mLangs.add(LangInfo(1, "en", "English"))
        mLangs.add(LangInfo(2, "vi", "Tiếng Việt"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_language, container, false)
    }

    override fun getDarkMode(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)

        val title = getString(R.string.change_lang)
        setTitle(view, title)

        val layoutMgr = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_lang).layoutManager = layoutMgr

        mAdapter = LanguageAdapter()
        mAdapter.addDatas(mLangs)
        requireView().findViewById<RecyclerView>(R.id.list_lang).adapter = mAdapter

        // Must come after mAdapter is assigned, since updateSelectedLang uses the lateinit adapter
        // and would throw if it were still unset.
        checkLangSelected()
    }

    private fun checkLangSelected() {
        // The saved code is read under the "language" key, with an empty string as the default.
        val lang = PreferencesUtiles.getSpString(context, "language", "")

        val isEmpyLang = TextUtils.isEmpty(lang)
        // An empty value selects index 0, the first entry. A code with no matching entry leaves
        // the adapter at NO_POSITION. Example: a stored "vi" matches index 1, so the second row is
        // checked.
        if (!isEmpyLang) {
            for (i in mLangs.indices) {
                if (mLangs[i].lang == lang) {
                    updateSelectedLang(i)
                    break
                }
            }
        } else {
            updateSelectedLang(0)
        }
    }

    /**
     * Each call makes the adapter rebind all rows, so the radio buttons reflect pos.
     */
    private fun updateSelectedLang(pos: Int) {
        mAdapter.setSelectLanguage(pos)
    }
}
