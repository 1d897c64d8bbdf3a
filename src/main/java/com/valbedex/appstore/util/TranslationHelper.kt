/*
 * Translates category labels and a few common words between Russian and English, according to the
 * language LanguageManager has saved. Each method detects the text's language by looking for any
 * Cyrillic character. If that differs from the saved language, it swaps known phrases. Text with
 * no known phrase comes back unchanged.
 */
package com.valbedex.appstore.util

import android.content.Context

object TranslationHelper {

    // Category translations
    private val categoryTranslations = mapOf(
        "ru" to mapOf(
            "Игры" to "Games",
            "Образование" to "Education",
            "Развлечения" to "Entertainment",
            "Социальные" to "Social",
            "Социальные сети" to "Social",
            "Утилиты" to "Utilities",
            "Производительность" to "Productivity",
            "Медиа" to "Media",
            "Новости" to "News",
            "Покупки" to "Shopping",
            "Здоровье" to "Health",
            "Финансы" to "Finance",
            "Путешествия" to "Travel",
            "Спорт" to "Sports",
            "Музыка" to "Music",
            "Фото" to "Photo",
            "Видео" to "Video"
        ),
        "en" to mapOf(
            "Games" to "Игры",
            "Education" to "Образование",
            "Entertainment" to "Развлечения",
            "Social" to "Социальные",
            "Utilities" to "Утилиты",
            "Productivity" to "Производительность",
            "Media" to "Медиа",
            "News" to "Новости",
            "Shopping" to "Покупки",
            "Health" to "Здоровье",
            "Finance" to "Финансы",
            "Travel" to "Путешествия",
            "Sports" to "Спорт",
            "Music" to "Музыка",
            "Photo" to "Фото",
            "Video" to "Видео"
        )
    )

    /**
     * Translate category text based on the saved app language
     */
    fun translateCategory(context: Context, category: String?): String {
        if (category.isNullOrBlank()) return ""

        val currentLang = LanguageManager.getSavedLanguage(context)
        // A single character in the Cyrillic block U+0400 to U+04FF marks the whole string as
        // Russian, so "Фото app" counts as "ru".
        val categoryLang = if (category.any { it in '\u0400'..'\u04FF' }) "ru" else "en"

        if (categoryLang == currentLang) return category

        // The maps are keyed by the source language. Both "Социальные" and "Социальные сети" give
        // "Social", while "Social" gives back only "Социальные". A category with no entry is
        // returned unchanged.
        val translationsForLang = categoryTranslations[categoryLang] ?: return category
        return translationsForLang[category] ?: category
    }

    /**
     * Translate any text based on the saved app language using a small built-in word list
     */
    fun translateText(context: Context, text: String?): String {
        // Null becomes an empty string, and blank text is returned as it is.
        if (text.isNullOrBlank()) return text ?: ""

        val currentLang = LanguageManager.getSavedLanguage(context)
        val detectedLang = if (text.any { it in '\u0400'..'\u04FF' }) "ru" else "en"

        // Only the two mismatched pairs are translated. Any other saved language code, or a match
        // between text and language, returns the text untouched.
        if (currentLang == "en" && detectedLang == "ru") {
            return translateRussianToEnglish(text)
        } else if (currentLang == "ru" && detectedLang == "en" && text.isNotEmpty()) {
            return translateEnglishToRussian(text)
        }

        return text
    }

    private fun translateRussianToEnglish(text: String): String {
        val commonRussianWords = mapOf(
            "приложение" to "application",
            "приложения" to "applications",
            "установить" to "install",
            "скачать" to "download",
            "обновить" to "update",
            "открыть" to "open",
            "версия" to "version",
            "рейтинг" to "rating",
            "отзывы" to "reviews",
            "описание" to "description"
        )

        var result = text
        for ((ru, en) in commonRussianWords) {
            // The replacement is on substrings and ignores case, so "Скачать сейчас" becomes
            // "download сейчас". The English replacement is always lowercase, whatever case the
            // source had.
            result = result.replace(ru, en, ignoreCase = true)
        }
        return result
    }

    private fun translateEnglishToRussian(text: String): String {
        // "applications" must come before "application", which is its prefix
        val commonEnglishWords = mapOf(
            "applications" to "приложения",
            "application" to "приложение",
            "install" to "установить",
            "download" to "скачать",
            "update" to "обновить",
            "open" to "открыть",
            "version" to "версия",
            "rating" to "рейтинг",
            "reviews" to "отзывы",
            "description" to "описание"
        )

        var result = text
        // mapOf keeps insertion order, which the ordering comment above relies on. Matching is by
        // substring, so "updates" becomes "обновитьs".
        for ((en, ru) in commonEnglishWords) {
            result = result.replace(en, ru, ignoreCase = true)
        }
        return result
    }
}
