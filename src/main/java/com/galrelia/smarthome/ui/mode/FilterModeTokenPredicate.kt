/*
 * Stream predicate that keeps only ModeHomeInfo entries whose homeToken equals the token given at
 * construction.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

class FilterModeTokenPredicate(private val token: String) : Predicate<ModeHomeInfo> {
    override fun test(m: ModeHomeInfo): Boolean {
        return m.homeToken == token
    }
}
