/*
 * Applies a language code to the process default locale and to the given Resources, and returns
 * early on a null or empty code.
 */
package com.galrelia.smarthome.utils

import android.content.res.Resources
import java.util.Locale

object LocaleLanguage {
    /**
     * Switches [resources] and the default locale to [language] ("vi", "en", ...).
     */
    @JvmStatic
    fun setLocale(language: String?, resources: Resources) {
        if (language.isNullOrEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
