/*
 * Scene picker for adding a scene to a switch; it sets isAddScene to true on
 * BaseSceneSwitchChoose. displaySceneFilter keeps only the current home's scenes whose ids are not
 * yet in mListId and stores them in mListScene. Unless mEditPos is -1, it preselects the scene at
 * mEditPos, enables saving when something is chosen and hands the list to the adapter. newInstance
 * stores the id list, the position and the device token in the fragment arguments.
 */
package com.galrelia.smarthome.ui.device.vinswitch.scene

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.AppTokenManager

class SceneSwitchAddFragment : BaseSceneSwitchChoose() {
    override val isAddScene: Boolean
        get() = true


    override fun displaySceneFilter(list: List<ModeHomeInfo>?) {
        // A null list only shows the no-scene message and changes nothing else.
        if (null == list) {
            requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.VISIBLE
        } else {
            val currentHomeToken = AppTokenManager.getInstance().getHomeToken(context)
            // Only scenes of the current home that are not yet assigned
            mListScene = list.filter {
                // mListId must be non-null here. Example: with mListId ["a","b"] and current-home
                // scenes a and c, only c remains.
                it.homeToken == currentHomeToken && mListId!!.contains(it.id).not()
            }.toMutableList()
            if (mListScene != null) {
                if (mListScene!!.size <= 0) {
                    requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.msg_no_scene)?.visibility = View.GONE
                    // With the default position -1, nothing is preselected and the adapter is not
                    // given the filtered list here.
                    if (!(mEditPos != null && mEditPos == -1)) {
                        val sceneId: String? = mListId?.let {
                            // mEditPos must be a valid index into mListId, or this throws.
                            it[mEditPos!!]
                        }

                        mListScene?.forEach { info ->
                            if (info.id == sceneId) {
                                info.isChoose = true
                            }
                        }
                        val hasScene = mListScene?.find {
                            it.isChoose
                        }
                        setEnableBtnSave(hasScene != null)
                        mAdapter?.addDatas(mListScene!!)
                    }

                    // Runs for any non-empty filtered list, whether or not the adapter was
                    // updated.
                    disableSearchMode()
                    displayListSize()
                }
            }
        }
    }

    companion object {
        fun newInstance(
            ids: MutableList<String>?,
            posChoose: Int = -1,
            deviceToken: String = ""
        ): SceneSwitchAddFragment {
            val args = Bundle()
            return SceneSwitchAddFragment().apply {
                arguments = args.apply {
                    // A null ids list is stored as a null array.
                    putStringArray("scene_choose", ids?.toTypedArray())
                    putInt("scene_id", posChoose)
                    putString("device_scene", deviceToken)
                }
            }
        }
    }
}
