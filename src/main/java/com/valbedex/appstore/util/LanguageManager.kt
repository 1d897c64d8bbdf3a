package com.valbedex.appstore.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The chosen language ("ru" or "en") lives in appstore_prefs; every screen wraps its base context
 * with updateContext so its resources load in that language.
 */
object LanguageManager {
    private const val PREFS_NAME = "appstore_prefs"
    private const val KEY_LANGUAGE = "app_language"
    const val LANGUAGE_RU = "ru"
    const val LANGUAGE_EN = "en"

    fun getSavedLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, LANGUAGE_RU) ?: LANGUAGE_RU

    fun saveLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun updateContext(context: Context): Context {
        val locale = Locale(getSavedLanguage(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
