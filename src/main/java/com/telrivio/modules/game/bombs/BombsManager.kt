/*
 * Reads and changes the stored bomb count and the number of replenishments, both kept in
 * TelriVioPrefs.
 */
package com.telrivio.modules.game.bombs

import com.telrivio.core.preferences.TelriVioPrefs

class BombsManager(private val prefs: TelriVioPrefs) {

    val availableBombsCount: Int
        get() = prefs.availableBombsCount

    /**
     * Adds BOMBS_REPLENISHMENT_COUNT to the stored count and returns the new total; for example, 2
     * becomes 5. It also increments the replenish counter by one.
     */
    fun replenishBombs(): Int {
        val bombsCount = prefs.availableBombsCount + BOMBS_REPLENISHMENT_COUNT
        prefs.availableBombsCount = bombsCount
        prefs.bombsReplenishCount = prefs.bombsReplenishCount + 1
        return bombsCount
    }

    fun canUseBombs(): Boolean = prefs.availableBombsCount > 0

    /**
     * Does nothing at zero, so this method never takes the count below 0.
     */
    fun useBomb() {
        if (canUseBombs()) {
            prefs.availableBombsCount = prefs.availableBombsCount - 1
        }
    }

    companion object {
        private var BOMBS_REPLENISHMENT_COUNT = 3
    }
}
