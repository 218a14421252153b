/*
 * Runs the main filter screen, where the user picks a province, then a project, then a building,
 * and finally types an apartment search key. openScreenFilterMainHelper fills each chooser's label
 * from the viewmodel's current selections, fetches lists only when they are missing, and wires the
 * click, focus and keyboard listeners. updateScreenFilterMain resets the labels and the search
 * field, and installs a watcher that enables the search button only while the key is non-blank.
 * Both methods read and write the viewmodel's selections and enteredKeySearch. They store their
 * listeners in view tags so that a later call replaces the earlier listener instead of adding
 * another.
 */
package com.galrelia.smarthome.ui.deploy.filter

import android.app.Activity
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

import unnamed.BaseFilterProjectScreen

interface FilterMainScreen : BaseFilterProjectScreen {

    fun openScreenFilterMainHelper() {

        AppUtils.hideSoftKeyboard(mContext as Activity)
        val screenBinding = binding.screenFilterMain


        val rootView = screenBinding.root
        // Treats the gap between the root height and the visible window frame as the keyboard
        // height. For example, a root of 2000 px with a visible frame of 1200 px gives 800 px,
        // which is over 300, so the fields shift up by 200 px.
        val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                screenBinding.root.getWindowVisibleDisplayFrame(r)
                val screenHeight = screenBinding.root.height
                val keyboardHeight = screenHeight - r.height()

                if (keyboardHeight > 300) {
                    // Bàn phím đang hiển thị
                    screenBinding.loSearch.translationY = -200f
                    screenBinding.loSelectedProvince.translationY = -200f
                    screenBinding.loSelectedProject.translationY = -200f
                    screenBinding.loSelectedBuilding.translationY = -200f
                    screenBinding.loSelectedApartment.translationY = -200f
                    screenBinding.tvHomeName.translationY = -200f
                    screenBinding.tvHouseNameRemind.translationY = -200f
                } else {
                    // Bàn phím đã ẩn
                    screenBinding.loSearch.translationY = 0f
                    screenBinding.loSelectedProvince.translationY = 0f
                    screenBinding.loSelectedProject.translationY = 0f
                    screenBinding.loSelectedBuilding.translationY = 0f
                    screenBinding.loSelectedApartment.translationY = 0f
                    screenBinding.tvHomeName.translationY =  0f
                    screenBinding.tvHouseNameRemind.translationY =  0f
                }
            }
        }
        (rootView.getTag(R.id.etKeySearch) as? ViewTreeObserver.OnGlobalLayoutListener)?.let {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        rootView.setTag(R.id.etKeySearch, globalLayoutListener)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        // Back returns to settings when the screen was opened from there; otherwise it logs out.
        screenBinding.ivBack.setOnClickListener { view: View? ->
            if (fragment.isFromSetting) {
                fragment.callback.backToSettingFragment()
            } else {
                fragment.logout()
            }
        }
        var loSelectedProvince: View = screenBinding.loSelectedProvince
        val provinceEntity = viewmodel.liveSelectedProvince.value
        // A missing selection or an empty name both fall back to the placeholder prompt.
        if (!provinceEntity?.provinceName.isNullOrEmpty()) {
            loSelectedProvince.findViewById<TextView>(R.id.tvChoose).text =  provinceEntity?.provinceName
        } else {
            loSelectedProvince.findViewById<TextView>(R.id.tvChoose).setText(R.string.choose_province)
        }
        // Provinces are requested only while the list is still null, so reopening the screen
        // reuses the loaded list.
        if (viewmodel.liveProvinces.value == null) viewmodel.getProvinces() // check nếu k có thì mới gọi hàm tránh gọi lại nhiều lần
        // The province chooser has no parent level, so it always navigates.
        loSelectedProvince.setOnClickListener {
            gotoScreen(
                BaseFilterProjectScreen.ScreenType.FILTER_PROVINCE
            )
        }

        var loSelectedProject = screenBinding.loSelectedProject
        val projectEntity = viewmodel.liveSelectedProject.value
        if (!projectEntity?.projectName.isNullOrEmpty()) {
            loSelectedProject.findViewById<TextView>(R.id.tvChoose)?.text =projectEntity?.projectName
        }else {
            loSelectedProject.findViewById<TextView>(R.id.tvChoose).setText(R.string.choose_project)
        }
        // Projects depend on the chosen province, so they are fetched only once a province exists
        // and no project list is loaded yet.
        if (viewmodel.liveSelectedProvince.value !=null && viewmodel.liveProjects.value == null) viewmodel.getProjects()
        loSelectedProject.setOnClickListener {
            // Tapping the project chooser does nothing until a province is selected; buildings
            // below follow the same rule with the project.
            if (viewmodel.liveSelectedProvince.value != null) gotoScreen(
                BaseFilterProjectScreen.ScreenType.FILTER_PROJECT
            )
        }

        var loSelectedBuilding: View = screenBinding.loSelectedBuilding
        val buildingEntity = viewmodel.liveSelectedBuilding.value
        if (!buildingEntity?.buildingName.isNullOrEmpty()) {
            loSelectedBuilding.findViewById<TextView>(R.id.tvChoose)?.text = buildingEntity?.buildingName
        }else {
            loSelectedBuilding.findViewById<TextView>(R.id.tvChoose).setText(R.string.choose_building)
        }
        var loSelectedApartment: View = screenBinding.loSelectedApartment
        // The saved key is read before the field is cleared, because clearing it can fire a
        // watcher from updateScreenFilterMain, which would overwrite enteredKeySearch with an
        // empty string.
        val savedKeySearch = viewmodel.enteredKeySearch
        loSelectedApartment.findViewById<EditText>(R.id.etKeySearch).setText("")
        // Buildings are loaded only when a project is selected and no building list exists yet.
        if (viewmodel.liveSelectedProject.value != null && viewmodel.liveBuildings.value == null) viewmodel.getBuildings()
        loSelectedBuilding.setOnClickListener {
            if (viewmodel.liveSelectedProject.value != null) gotoScreen(
                BaseFilterProjectScreen.ScreenType.FILTER_BUILDING
            )
        }

        // Restores the key saved above, which also lets the installed watcher re-enable the search
        // button when the key is non-blank.
        loSelectedApartment.findViewById<EditText>(R.id.etKeySearch).setText(savedKeySearch)
        loSelectedApartment.findViewById<EditText>(R.id.etKeySearch)
            .onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    LogUtils.d(
                        TAG,
                        "updateScreenFilterMainHelper: hs focus"
                    )
                } else {
                    LogUtils.d(
                        TAG,
                        "updateScreenFilterMainHelper: not has focus"
                    )
                }
            }

        // The search button opens the apartment screen, but it only responds while enabled, which
        // the text watcher controls.
        screenBinding.loSearch.setOnClickListener {
            Log.d(
                TAG,
                "updateScreenFilterMainHelper: loSearch OnCLick"
            )
            gotoScreen(BaseFilterProjectScreen.ScreenType.FILTER_APARTMENT)
        }
    }

    /**
     * Puts the form back to its default state and then reapplies whatever selections the viewmodel
     * still holds.
     */
    fun updateScreenFilterMain() {
        val screenBinding = binding.screenFilterMain
        // reset lai text
        screenBinding.loSelectedApartment.findViewById<EditText>(R.id.etKeySearch).setText("")
        // The key field stays disabled unless a building is selected, and the search button starts
        // dimmed and disabled until some text is typed.
        screenBinding.loSelectedApartment.findViewById<EditText>(R.id.etKeySearch).isEnabled = false
        screenBinding.loSearch.alpha = 0.6f
        screenBinding.loSearch.isEnabled = false

        // Each label is first set to its placeholder and then overwritten only when the matching
        // entity is non-null.
        screenBinding.loSelectedProvince.findViewById<TextView>(R.id.tvChoose).setText(mContext.resources.getText(R.string.choose_province))
        val provinceEntity = viewmodel.liveSelectedProvince.value
        if (provinceEntity != null) {
            screenBinding.loSelectedProvince.findViewById<TextView>(R.id.tvChoose).text = provinceEntity.provinceName
        }

        screenBinding.loSelectedProject.findViewById<TextView>(R.id.tvChoose).setText(mContext.resources.getText(R.string.choose_project))
        val projectEntity = viewmodel.liveSelectedProject.value
        if (projectEntity != null) {
            screenBinding.loSelectedProject.findViewById<TextView>(R.id.tvChoose).text = projectEntity.projectName
        }

        screenBinding.loSelectedBuilding.findViewById<TextView>(R.id.tvChoose).setText(mContext.resources.getText(R.string.choose_building))
        val buildingEntity = viewmodel.liveSelectedBuilding.value
        if (buildingEntity != null) {
            screenBinding.loSelectedBuilding.findViewById<TextView>(R.id.tvChoose).text = buildingEntity.buildingName
            // Typing an apartment key becomes possible only after a building is chosen.
            screenBinding.loSelectedApartment.findViewById<EditText>(R.id.etKeySearch).isEnabled = true
        }

        // As with the layout listener, the previous watcher is kept in the field's tag and removed
        // here, so repeated calls leave a single watcher attached.
        val etKeySearch = screenBinding.loSelectedApartment.findViewById<EditText>(R.id.etKeySearch)
        (etKeySearch.getTag(R.id.etKeySearch) as? TextWatcher)?.let { etKeySearch.removeTextChangedListener(it) }
        val keyWatcher = object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stores the trimmed key, and blank or null input becomes an empty string; for
                // example, "  A12 " is stored as "A12".
                viewmodel.enteredKeySearch = s?.let {  if (it.isNotBlank()) it.toString().trim() else  "" }?: ""
                // Any non-whitespace text enables the search button at full opacity; blank text
                // disables it and dims it back to 0.6.
                if (s!=null && s.isNotBlank()) {
                    screenBinding.loSearch.isEnabled = true
                    screenBinding.loSearch.alpha =  1f
                } else {
                    screenBinding.loSearch.isEnabled = false
                    screenBinding.loSearch.alpha =  0.6f
                }
            }
            override fun afterTextChanged(s: Editable?) { }
        }
        etKeySearch.setTag(R.id.etKeySearch, keyWatcher)
        etKeySearch.addTextChangedListener(keyWatcher)
    }

}
