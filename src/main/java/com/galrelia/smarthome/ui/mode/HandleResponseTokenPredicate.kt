/*
 * Null-tolerant stream predicate that matches ModeHomeInfo entries whose homeToken equals the
 * constructor's homeToken; a null entry or a null token yields false.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

class HandleResponseTokenPredicate(private val homeToken: String) : Predicate<ModeHomeInfo> {
    override fun test(info: ModeHomeInfo?): Boolean {
        return info != null && info.homeToken != null && info.homeToken == homeToken
    }
}
