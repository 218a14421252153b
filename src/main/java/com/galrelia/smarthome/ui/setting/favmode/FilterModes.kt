/*
 * Filters the mode list by a search string and shows the result. Matching runs on the calling
 * dispatcher over mModeInfoDb and ignores case and accents. Then the main thread sets the layout
 * manager, fills the adapter, recounts chosen modes into countModeChoose, and updates the
 * not-found state and the scene labels. Blank text yields the full list, or an empty one while
 * searchModeEnable is set. A NullPointerException, such as one from a missing view, is logged and
 * ends the update.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.text.TextUtils
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun FavouriteModeFragment.filterModes(text: String) {
    try {
        val listFiltered =
            if (!TextUtils.isEmpty(text)) {
                // Case- and accent-insensitive match on the mode name
                mModeInfoDb.filter { r ->
                    StringUtils.unaccent(r.name.lowercase(Locale.getDefault()))
                        .contains(StringUtils.unaccent(text.lowercase(Locale.getDefault())))
                }.toMutableList()
            } else if(searchModeEnable) {
                mutableListOf()
            } else mModeInfoDb

        withContext(Dispatchers.Main) {
            val sceneSize = listFiltered?.size ?: 0
            setLayoutManager(sceneSize)
            val scenes = sceneSize
            // Chosen modes are moved to the front. When the text is blank and search mode is off,
            // listFiltered is mModeInfoDb itself, so that stored list is reordered too.
            if (!listFiltered.isNullOrEmpty() && listFiltered.size > 1) {
                listFiltered.sortByDescending { it.isChoose }
                mAdapter?.addAll(listFiltered)
            } else {
                mAdapter?.addAll(listFiltered)
            }
            countModeChoose = listFiltered?.count { it.isChoose == true } ?: 0

            showNotFoundData(listFiltered.isNullOrEmpty(), text)

            if (searchModeEnable) {
                val str =
                    "${listFiltered.size} ${if (listFiltered.size <= 1) getString(
                        R.string.scene
                    ) else getString(R.string.scenes)}".lowercase(Locale.getDefault())
                val text =
                    "${resources.getString(R.string.search_found, str, "")}${"".lowercase()}"
                // Colours the text from the length of the trimmed search_found string, formatted
                // with empty arguments, up to the end of the built text.
                StringUtils.setTextColorSpan(
                    view!!.findViewById<TextView>(R.id.txt_scene),
                    text,
                    resources.getString(R.string.search_found, "", "").trim { it <= ' ' }.length,
                    text.length,
                    resources.getColor(R.color.colorPrimary)
                )
            } else {
                // For example, 3 modes show 3 followed by the lowercase plural word, while 0 or 1
                // use the singular.
                view!!.findViewById<TextView>(R.id.txt_scene)?.text = "$scenes ${
                    if (scenes > 1) resources.getString(R.string.scenes).lowercase(Locale.getDefault()) else resources.getString(
                        R.string.scene
                    ).lowercase(Locale.getDefault())
                }"

                view!!.findViewById<TextView>(R.id.num_scene)?.text =
                    "(${getString(R.string.choose)}: $countModeChoose/$scenes ${getString(R.string.scenes)})"

            }
        }
    } catch (ex: NullPointerException) {
        LogUtils.e("Display fav mode error")
    }
}
