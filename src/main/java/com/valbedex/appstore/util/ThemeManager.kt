/*
 * Keeps the user's theme choice as a string in private shared preferences and turns it into
 * AppCompat's process-wide default night mode. saveTheme writes the value and applies it at once,
 * while applySavedTheme reads it back and applies it, falling back to following the system.
 */
package com.valbedex.appstore.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemeManager {
    private const val PREFS_NAME = "appstore_prefs"
    private const val KEY_THEME = "theme_mode"

    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"

    fun getSavedTheme(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis fallback covers a stored null, so callers always get a non-null string.
        return prefs.getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
    }

    fun saveTheme(context: Context, theme: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, so the theme switches without waiting for the
        // write.
        prefs.edit().putString(KEY_THEME, theme).apply()
        applyTheme(theme)
    }

    fun applyTheme(theme: String) {
        // A string matching none of the three constants falls through and leaves the current night
        // mode unchanged.
        when (theme) {
            THEME_SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            THEME_LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            THEME_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    fun applySavedTheme(context: Context) {
        applyTheme(getSavedTheme(context))
    }
}
