/*
 * Wraps one palette colour with its index, label and the cells painted in it, and derives its
 * display colours once at construction from the average of its red, green and blue channels.
 */
package com.telrivio.modules.game.models

import android.graphics.Color

data class PaletteColor(val color: Int,
                        val index: Int,
                        val number: String,
                        private val pixelsCountInImage: Int,
                        val pixels: ArrayList<Int>) {
    /**
     * Stays true until the painted cells reach the colour's count in the image; with 5 of 8
     * painted it is active.
     */
    val isActive: Boolean
        get() = pixels.size < pixelsCountInImage

    private val grayScaledFactor: Int
    val grayScaledColor: Int
    val wrongColor: Int
    val indexFontColor: Int
    val numberFontColor: Int

    init {
        // Precalculate some colors and their grayscale
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val y = (r + g + b) / 3
        // Lifts the average toward white: y 0 gives 255 - 42 = 213, y 255 gives 255.
        grayScaledFactor = 255 - (255 - y) / 6
        grayScaledColor = Color.argb(255, grayScaledFactor, grayScaledFactor, grayScaledFactor)
        // Keeps the same RGB at alpha 60 of 255.
        wrongColor = Color.argb(60, r, g, b)
        // Black text above an average of 127, white at 127 or below.
        indexFontColor = if (y > 127) Color.BLACK else Color.WHITE
        numberFontColor = Color.BLACK
    }
}
