/*
 * Maps each FavoriteData to its reference string, for use as a Function in annimon Stream
 * pipelines.
 */
package com.galrelia.smarthome.ui.setting.favmode

import com.annimon.stream.function.Function
import com.galrelia.smarthome.service.model.mode.FavoriteData

internal object FavoriteReferenceFunction : Function<FavoriteData?, String?> {
    override fun apply(t: FavoriteData?): String? {
        return t!!.reference
    }
}
