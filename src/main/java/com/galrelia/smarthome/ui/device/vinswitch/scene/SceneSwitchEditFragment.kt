/*
 * Scene picker for editing a switch's scene; it sets isAddScene to false and relabels the done
 * button as save. displaySceneFilter keeps the current home's scenes that are unassigned, plus the
 * scene currently assigned at mEditPos, so the user can keep it or swap it. That scene is
 * preselected. The adapter and save button are then fed from getSearchData with an empty query
 * rather than from mListScene directly. newInstance packs the arguments under the same keys as the
 * add variant.
 */
package com.galrelia.smarthome.ui.device.vinswitch.scene

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.AppTokenManager

class SceneSwitchEditFragment : BaseSceneSwitchChoose() {
    override val isAddScene: Boolean
        get() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run after super.onViewCreated so the inflated view exists; a missing button is
        // skipped silently.
        requireView().findViewById<AppCompatButton>(R.id.btn_done)?.let {
            it.text = getString(R.string.save)
        }
    }

    override fun displaySceneFilter(list: List<ModeHomeInfo>?) {
        if (list == null) {
            requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.VISIBLE
        } else {
            val currentHomeToken = AppTokenManager.getInstance().getHomeToken(context)
            // A null mListId gives a null id. An out-of-range mEditPos is caught and gives an
            // empty id. A null mEditPos is not caught.
            val sceneId: String? = try {
                if (mListId != null) {
                    mListId!![mEditPos!!]
                } else null
            } catch (e: IndexOutOfBoundsException) {
                ""
            }

            // Scenes of the current home that are not yet assigned, plus the one being edited
            mListScene = list.filter {
                // Example: mListId ["a","b"] and mEditPos 1 give sceneId "b"; current-home scenes
                // a, b and c then filter down to b and c.
                it.homeToken == currentHomeToken && (mListId!!.contains(it.id)
                    .not() || it.id == sceneId)
            }.toMutableList()

            if (mListScene!!.size <= 0) {
                requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.GONE
                // When mEditPos is -1, nothing is preselected and the adapter keeps its previous
                // data.
                if (!(mEditPos != null && mEditPos == -1)) {
                    mListScene?.forEach { info ->
                        if (info.id == sceneId) {
                            info.isChoose = true
                        }
                    }
                    // If the search result is null, the button state and adapter stay as they
                    // were. Otherwise, saving is enabled only when the result holds a chosen
                    // scene.
                    val dataSearch = getSearchData(searchText = "")
                    if (dataSearch != null) {
                        val hasScene = dataSearch.find {
                            it.isChoose
                        }
                        setEnableBtnSave(hasScene != null)
                        mAdapter?.addDatas(dataSearch.toMutableList())
                    }
                }
                // Runs whenever the filtered list is non-empty, even when preselection was
                // skipped.
                displayListSize()
            }

        }
    }

    companion object {
        fun newInstance(
            ids: MutableList<String>?,
            posChoose: Int = -1,
            deviceToken: String = ""
        ): SceneSwitchEditFragment {
            val args = Bundle()
            return SceneSwitchEditFragment().apply {
                arguments = args.apply {
                    putStringArray("scene_choose", ids?.toTypedArray())
                    putInt("scene_id", posChoose)
                    putString("device_scene", deviceToken)
                }
            }
        }
    }
}
