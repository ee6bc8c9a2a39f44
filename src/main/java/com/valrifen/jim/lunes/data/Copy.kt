package com.valrifen.jim.lunes.data

import java.util.Locale

/**
 * A text in Chinese and English; [get] picks one for "zh" or "en", and "system" follows the
 * device locale.
 */
data class Copy(val zh: String, val en: String) {
    operator fun get(language: String): String = when (language) {
        "zh" -> zh
        "en" -> en
        else -> if (Locale.getDefault().language == "zh") zh else en
    }
}
