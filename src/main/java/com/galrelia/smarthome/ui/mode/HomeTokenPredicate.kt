/*
 * Stream predicate that keeps only non-null ModeHomeInfo entries whose homeToken equals the token
 * given at construction.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

class HomeTokenPredicate(private val homeToken: String) : Predicate<ModeHomeInfo> {
    override fun test(info: ModeHomeInfo?): Boolean {
        return info != null && info.homeToken != null && info.homeToken == homeToken
    }
}
