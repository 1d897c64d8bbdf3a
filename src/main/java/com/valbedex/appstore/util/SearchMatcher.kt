package com.valbedex.appstore.util

import com.valbedex.appstore.data.model.App

/**
 * Matches apps by name and description using:
 * - Multi-word AND logic (all words must match)
 * - Transliteration (Latin ↔ Cyrillic)
 * Searches BOTH name and description regardless of transliteration direction.
 */
object SearchMatcher {

    /**
     * Returns true if [app] matches the search [query].
     * Query can contain multiple words separated by spaces — ALL must match.
     * Each word can be in Latin or Cyrillic — transliteration applied.
     */
    fun matches(app: App, query: String): Boolean {
        // A blank query matches every app.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return true

        // Split into individual words
        val words = trimmed.split("\\s+".toRegex())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (words.isEmpty()) return true

        // Lowercased once per app; the search variants are lowercase too, so matching ignores
        // case.
        val nameLower = app.name.lowercase()
        // A missing description counts as empty, so only the name can match.
        val descLower = (app.description ?: "").lowercase()

        // ALL words must match (AND logic)
        return words.all { word ->
            val variants = TranslitHelper.searchVariants(word)
            // A word matches when any of its variants is a substring of the name or description,
            // e.g. "pivo" tries both "pivo" and "пиво".
            variants.any { variant ->
                nameLower.contains(variant) || descLower.contains(variant)
            }
        }
    }
}
