package com.galrelia.smarthome.utils

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import java.util.Locale

object LocaleUtils {
    /**
     * Gives a screen being constructed the language saved in the settings, if any. Called before
     * the screen reads its resources.
     */
    @JvmStatic
    fun updateConfig(wrapper: ContextThemeWrapper) {
        val language = PreferencesUtiles.getSpString(wrapper, PreferencesUtiles.PREF_LANGUAGE, "")
        if (language.isNullOrEmpty()) return
        val config = Configuration()
        config.setLocale(Locale(language))
        wrapper.applyOverrideConfiguration(config)
    }
}
