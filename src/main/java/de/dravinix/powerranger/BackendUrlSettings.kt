/*
 * Keeps a backend base URL in default shared preferences, trimming it on read and checking its
 * scheme and trailing slash when normalized.
 */
package de.dravinix.powerranger

import android.content.Context

import androidx.preference.PreferenceManager

object BackendUrlSettings {
    const val KEY = "starting_url"

    /**
     * An unset or null preference reads as an empty string.
     */
    fun get(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY, "")
            ?.trim()
            .orEmpty()
    }

    fun isMissing(context: Context): Boolean {
        return get(context).isBlank()
    }

    fun normalize(value: String, allowBlank: Boolean = false): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            return if (allowBlank) "" else null
        }
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return null
        }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /**
     * Stores the value unchanged, so callers must normalize it first.
     */
    fun save(context: Context, value: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(KEY, value)
            .apply()
    }
}
