package com.valbedex.appstore.util

/**
 * Client-side Russian transliteration used for search matching.
 * Converts Latin spellings to Cyrillic, and vice versa.
 *
 * Phonetic transliteration map (Cyrillic → Latin and Latin → Cyrillic).
 */
object TranslitHelper {

    /**
     * Converts Latin text to Cyrillic using phonetic transliteration.
     * e.g. "pivo" → "пиво", "privet" → "привет"
     */
    fun latinToCyrillic(input: String): String {
        if (input.isEmpty()) return input

        val sb = StringBuilder()
        // Input is lowercased first, so the output is lowercase whatever the input case.
        val lower = input.lowercase()
        var i = 0

        while (i < lower.length) {
            val c = lower[i]

            // Try 3-char combos first
            if (i + 2 < lower.length) {
                val tri = lower.substring(i, i + 3)
                if (tri == "sch") {
                    sb.append('щ'); i += 3; continue
                }
            }

            // Try 2-char combos
            if (i + 1 < lower.length) {
                val bi = lower.substring(i, i + 2)
                // Two-letter combinations win over single letters, so "zh" gives "ж" rather than
                // "зх", and "ye" gives "е".
                when (bi) {
                    "yo" -> { sb.append('ё'); i += 2; continue }
                    "zh" -> { sb.append('ж'); i += 2; continue }
                    "ch" -> { sb.append('ч'); i += 2; continue }
                    "sh" -> { sb.append('ш'); i += 2; continue }
                    "yu" -> { sb.append('ю'); i += 2; continue }
                    "ya" -> { sb.append('я'); i += 2; continue }
                    "ts" -> { sb.append('ц'); i += 2; continue }
                    "ye" -> { sb.append('е'); i += 2; continue }
                }
            }

            // Single char
            when (c) {
                'a' -> sb.append('а')
                'b' -> sb.append('б')
                'v' -> sb.append('в')
                'g' -> sb.append('г')
                'd' -> sb.append('д')
                'e' -> sb.append('е')
                'z' -> sb.append('з')
                'i' -> sb.append('и')
                'j' -> sb.append('й')
                'k' -> sb.append('к')
                'l' -> sb.append('л')
                'm' -> sb.append('м')
                'n' -> sb.append('н')
                'o' -> sb.append('о')
                'p' -> sb.append('п')
                'r' -> sb.append('р')
                's' -> sb.append('с')
                't' -> sb.append('т')
                'u' -> sb.append('у')
                'f' -> sb.append('ф')
                'h' -> sb.append('х')
                'y' -> sb.append('ы')
                'x' -> sb.append("кс")
                'w' -> sb.append('в')
                'q' -> sb.append('к')
                '\'' -> sb.append('ь')
                '"' -> sb.append('ъ')
                else -> sb.append(c)
            }
            // Only the single-letter path gets here. 'x' emits two letters, "кс", and characters
            // with no mapping, such as digits or Cyrillic, pass through unchanged.
            i++
        }

        return sb.toString()
    }

    /**
     * Converts Cyrillic text to Latin using phonetic transliteration.
     * e.g. "пиво" → "pivo", "привет" → "privet"
     */
    fun cyrillicToLatin(input: String): String {
        if (input.isEmpty()) return input

        val sb = StringBuilder()
        val lower = input.lowercase()

        // Not the inverse of latinToCyrillic: "ё" and "э" both give "e", "ь" and "ъ" are dropped,
        // and "й" gives "j". "подъезд" becomes "podezd".
        for (c in lower) {
            when (c) {
                'а' -> sb.append('a')
                'б' -> sb.append('b')
                'в' -> sb.append('v')
                'г' -> sb.append('g')
                'д' -> sb.append('d')
                'е' -> sb.append('e')
                'ё' -> sb.append('e') // simplify
                'ж' -> sb.append("zh")
                'з' -> sb.append('z')
                'и' -> sb.append('i')
                'й' -> sb.append('j')
                'к' -> sb.append('k')
                'л' -> sb.append('l')
                'м' -> sb.append('m')
                'н' -> sb.append('n')
                'о' -> sb.append('o')
                'п' -> sb.append('p')
                'р' -> sb.append('r')
                'с' -> sb.append('s')
                'т' -> sb.append('t')
                'у' -> sb.append('u')
                'ф' -> sb.append('f')
                'х' -> sb.append('h')
                'ц' -> sb.append("ts")
                'ч' -> sb.append("ch")
                'ш' -> sb.append("sh")
                'щ' -> sb.append("sch")
                'ъ' -> sb.append("")
                'ы' -> sb.append('y')
                'ь' -> sb.append("")
                'э' -> sb.append('e')
                'ю' -> sb.append("yu")
                'я' -> sb.append("ya")
                else -> sb.append(c)
            }
        }

        return sb.toString()
    }

    /**
     * Checks if the string contains predominantly Cyrillic characters.
     */
    fun isMostlyCyrillic(s: String): Boolean {
        if (s.isEmpty()) return false
        // Counts characters in the Cyrillic block U+0400–U+04FF.
        val cyr = s.count { it in '\u0400'..'\u04FF' }
        // Needs a strict majority under integer division: a length of 5 needs at least 3 Cyrillic
        // characters, and a length of 4 also needs 3.
        return cyr > s.length / 2
    }

    /**
     * Returns both cyrillic and latin variants of the text for searching.
     * This ensures "pivo" matches "Пиво" when searching on EN keyboard.
     */
    fun searchVariants(word: String): Set<String> {
        // The lowercased word itself is always included. When transliteration changes nothing,
        // e.g. "123", the set has one element.
        val result = mutableSetOf(word.lowercase())
        val lower = word.lowercase()

        // Mixed words follow the majority script, so only one transliteration direction is added.
        if (isMostlyCyrillic(lower)) {
            // Cyrillic input: also try its Latin transliteration
            result.add(cyrillicToLatin(lower))
        } else {
            // Latin input: also try its Cyrillic transliteration
            result.add(latinToCyrillic(lower))
        }

        return result
    }
}
