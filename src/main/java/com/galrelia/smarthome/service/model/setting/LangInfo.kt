/*
 * Language entry with a numeric id, a lang code that defaults to "en", and a required nameLang.
 */
package com.galrelia.smarthome.service.model.setting

data class LangInfo(
    val id: Int,
    val lang: String = "en",
    val nameLang: String
)
