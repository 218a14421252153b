/*
 * Filters automation rules for a device or gateway screen, loads the result into mAutoModeAdapter
 * and updates the empty message and count text. For a gateway, the search runs over
 * mListAutoRuleModel. Otherwise, a rule from list is marked isChoose when one of its actions,
 * triggers or conditions refers to one of the device's channel item names, and only marked rules
 * are searched. Names are compared in lowercase with accents removed, using substring matching.
 * Adapter and view updates run on Dispatchers.Main, so callers may invoke this from a background
 * coroutine.
 */
package com.galrelia.smarthome.ui.mode

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.utils.StringUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AutoOfDeviceFragment.applySearch(text: String, fromSearch: Boolean, list: List<RuleModel>?) {
    var numberScene = 0
    var listFilter: List<RuleModel> = arrayListOf()
    // A null or empty list, or a non-gateway with no channel map, skips all filtering and reports
    // zero rules.
    if (list?.isNotEmpty() == true && (mDeviceChannelMap?.isNotEmpty() == true || isGateWay == true)) {
        if(isGateWay == true) {
            // When search mode is on and the text is empty, the result is empty on purpose. When
            // search mode is off, every gateway rule is shown without text filtering.
            val listSearch = if (text.isNotEmpty() && searchModeEnable == true) {
                mListAutoRuleModel?.filter {
                    it.id != null && StringUtils.unaccent(it.name.lowercase(Locale.getDefault()))
                        .contains(StringUtils.unaccent(text.lowercase(Locale.getDefault())))
                }?.toMutableList()
            } else if (searchModeEnable == true && text.isEmpty()) {
                arrayListOf<RuleModel>()
            } else {
                mListAutoRuleModel
            }
            // The full gateway list is kept so the found text can report hits against the total,
            // for example 3 of 12.
            listFilter = mListAutoRuleModel ?: arrayListOf()
            numberScene = listSearch?.size ?: 0
            withContext(Dispatchers.Main) {
                mAutoModeAdapter?.addAll(listSearch)
            }
        }else {
            for (item in list) {
                if (item.actions?.isNotEmpty() == true) {
                    for (action in item.actions) {
                        if (action.configuration?.itemName != null && action.label != null) {
                            if (mDeviceType == ThingType.IrDevice.type) {
                                if (action.label == deviceName) {
                                    // For IR devices, an action matches on its label alone. The
                                    // flag is only ever set here, never cleared, so a rule marked
                                    // on an earlier call stays marked.
                                    item.isChoose = true
                                }
                            } else {
                                // An item matches when any channel list in the map contains its
                                // itemName.
                                for (channelMap in mDeviceChannelMap!!) {
                                    if (channelMap.value?.isNotEmpty() == true
                                        && channelMap.value!!.contains(
                                            action.configuration?.itemName.toString()
                                        )
                                    ) {
                                        item.isChoose = true
                                    }
                                }
                            }
                        }
                    }
                }

                // Triggers and conditions always match through the channel map, even for IR
                // devices.
                if (item.triggers?.isNotEmpty() == true) {
                    for (action in item.triggers!!) {
                        if (action.configuration?.itemName != null) {
                            for (channelMap in mDeviceChannelMap!!) {
                                if (channelMap.value?.isNotEmpty() == true
                                    && channelMap.value!!.contains(
                                        action.configuration?.itemName.toString()
                                    )
                                ) {
                                    item.isChoose = true
                                }
                            }
                        }
                    }
                }

                if (item.conditions?.isNotEmpty() == true) {
                    for (action in item.conditions!!) {
                        if (action.configuration?.itemName != null) {
                            for (channelMap in mDeviceChannelMap!!) {
                                if (channelMap.value?.isNotEmpty() == true
                                    && channelMap.value!!.contains(
                                        action.configuration?.itemName.toString()
                                    )
                                ) {
                                    item.isChoose = true
                                }
                            }
                        }
                    }
                }
            }

            listFilter = list.filter { it.isChoose }.toMutableList()

            // Unlike the gateway branch, non-empty text filters here even when search mode is off.
            val listSearch = if (text.isNotEmpty()) {
                listFilter.filter {
                    it.id != null && StringUtils.unaccent(it.name.lowercase(Locale.getDefault()))
                        .contains(StringUtils.unaccent(text.lowercase(Locale.getDefault())))
                }.toMutableList()
            } else if (searchModeEnable == true && text.isEmpty()) {
                arrayListOf<RuleModel>()
            } else {
                listFilter
            }
            numberScene = listSearch.size
            withContext(Dispatchers.Main) {
                mAutoModeAdapter?.addAll(listSearch)
            }
        }
    } else {
        numberScene = 0
    }

    withContext(Dispatchers.Main) {
        // isEmptyData changes only outside search mode, so a search with no hits does not mark the
        // screen as empty.
        if (searchModeEnable != true) {
            isEmptyData = numberScene == 0
        }
        showMsgNoAuto(isShow = numberScene == 0, textSearch = text)
        updateNumberItem(numberScene)
        // While searching, the text shows hits against all filtered rules, for example 2 found out
        // of 5.
        if (fromSearch && text.isNotEmpty()) {
            mNumOfScene?.text =
                getString(R.string.found_item, numberScene, listFilter.size)
        } else if (numberScene <= 0) {
            mNumOfScene?.text = getString(R.string.number_auto, 0)
        } else {
            mNumOfScene?.text = getString(R.string.number_autos, numberScene)
        }
    }
}
