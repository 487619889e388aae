/*
 * Gives typed access to the app's default SharedPreferences for the picture version, bomb counts
 * and replenishment time, the interstitial counter and the review prompt state. Each property goes
 * through get and set, which pick the SharedPreferences accessor from the runtime type of the
 * default or the value. A property's default must therefore have the same type as what set stores.
 * Every write is committed synchronously through edit.
 */
package com.telrivio.core.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class TelriVioPrefs(private val context: Context) {

    companion object {
        private const val LAST_PICTURES_VERSION = "LAST_PICTURES_VERSION"
        private const val BOMBS_COUNT = "BOMBS_COUNT"
        private const val LAST_BOMBS_REPLENISHMENT_TIME = "LAST_BOMBS_REPLENISHMENT_TIME"
        private const val BOMBS_REPLENISH_COUNT = "BOMBS_REPLENISH_COUNT"
        /**
         * This is the bomb count returned before any count has been stored.
         */
        private const val DEFAULT_BOMBS_COUNT = 3
        private const val INTERSTITIAL_COUNTER = "INTERSTITIAL_COUNTER"
        val INTERSTITIAL_SHOW_COUNT = 3
        private const val REVIEW_SHOW = "REVIEW_SHOW"
        private const val REVIEW_LAST_SHOW = "REVIEW_LAST_SHOW"
    }

    var lastPicturesVersion: Long
        get() = get(LAST_PICTURES_VERSION, 0L) as Long
        set(lastVersion) { set(LAST_PICTURES_VERSION, lastVersion) }

    var availableBombsCount: Int
        get() = get(BOMBS_COUNT, DEFAULT_BOMBS_COUNT) as Int
        set(count) { set(BOMBS_COUNT, count) }

    var lastBombsReplenishmentTime: Long
        get() = get(LAST_BOMBS_REPLENISHMENT_TIME, 0L) as Long
        set(time) { set(LAST_BOMBS_REPLENISHMENT_TIME, time) }

    var bombsReplenishCount: Int
        get() = get(BOMBS_REPLENISH_COUNT, 0) as Int
        set(count) { set(BOMBS_REPLENISH_COUNT, count) }

    var interstitialCounter: Int
        get() = get(INTERSTITIAL_COUNTER, 0) as Int
        set(count) { set(INTERSTITIAL_COUNTER, count) }

    var reviewShow: Boolean
        get() = get(REVIEW_SHOW, true) as Boolean
        set(show) { set(REVIEW_SHOW, show) }

    var reviewLastShow: Long
        get() = get(REVIEW_LAST_SHOW, 0L) as Long
        set(time) { set(REVIEW_LAST_SHOW, time) }

    /**
     * Dispatches on the value's runtime type, so set(BOMBS_COUNT, 5) uses putInt. Any type other
     * than String, Long, Int, Float or Boolean throws.
     */
    fun set(key: String, value: Any) {
        when(value) {
            is String -> edit { it.putString(key, value) }
            is Long -> edit { it.putLong(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Opens a fresh editor for each call and uses commit, which writes to disk before returning
     * instead of in the background.
     */
    private fun edit(editBody: (SharedPreferences.Editor)->Unit) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        editBody(edit)
        edit.commit()
    }

    /**
     * The default's type chooses the getter, so a default of 0L reads with getLong. A key stored
     * as Int but read with a Long default fails with ClassCastException from SharedPreferences,
     * and the as-casts in the properties rely on the same match.
     */
    fun get(key: String, defaultValue: Any): Any {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return when(defaultValue) {
            is String -> prefs.getString(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
