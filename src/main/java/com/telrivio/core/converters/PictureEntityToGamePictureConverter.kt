/*
 * Builds the game-screen model from a stored picture row, its decoded image and its draw history.
 * Each image cell holds a palette index, and negative cells lie outside the picture. The draw
 * history lists the cell positions already painted. The palette JSON becomes one entry per color,
 * each with its pixel total and its painted positions, and those entries then color the painted
 * image.
 */
package com.telrivio.core.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telrivio.core.database.entities.Picture
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.game.models.PaletteColor

class PictureEntityToGamePictureConverter {
    private val gson = Gson()

    fun convert(entity: Picture, image: List<Int>, drawHistory: List<Int>): GamePicture {
        val palette = paletteFromJson(image, drawHistory, entity.palette)
        // A missing id falls back to -1 and missing sizes to 0; the painted positions are passed
        // on with duplicates removed.
        return GamePicture(
                entity.id ?: -1,
                entity.cols ?: 0,
                entity.rows ?: 0,
                image,
                imagePixelsCount(image),
                palette,
                paintedImage(image, palette, drawHistory),
                ArrayList(drawHistory.distinct())
        )
    }

    private fun paletteFromJson(image: List<Int>, drawHistory: List<Int>, paletteSrc: String?): List<PaletteColor> {
        // An absent or blank palette gives an empty list, so no entries are built.
        val paletteColors = if (!paletteSrc.isNullOrBlank()) gson.fromJson(paletteSrc, object : TypeToken<List<Int>>() {}.type) as List<Int> else ArrayList()
        val palette = ArrayList<PaletteColor>()

        // Each entry keeps its raw color, its index, a one-based label and the number of cells
        // using that index; for image [0,1,1] entry 1 gets label "2" and total 2.
        paletteColors.forEachIndexed { index, color ->
            palette.add(
                PaletteColor(
                    color,
                    index,
                    (index + 1).toString(),
                    image.filter { it == index }.size,
                    ArrayList()
                )
            )
        }
        // Each painted position is filed under the entry its cell's index points at; for image
        // [0,1,1] and history [2], entry 1 gets pixels [2].
        drawHistory.forEach {
            palette[image[it]].pixels.add(it)
        }

        return palette
    }

    private fun paintedImage(image: List<Int>, palette: List<PaletteColor>, drawHistory: List<Int>): ArrayList<Int> {
        val paintedImage = ArrayList<Int>()
        // The list starts as one 0 per cell, so cells missing from the draw history stay 0 and
        // later writes by position land in range.
        image.forEach { paintedImage.add(0) }
        drawHistory.forEach {
            paintedImage[it] = palette[image[it]].color
        }
        return paintedImage
    }

    /**
     * Only cells with an index of 0 or more are counted, which gives the number of cells a player
     * has to paint.
     */
    private fun imagePixelsCount(image: List<Int>): Int {
        var count = 0
        image.forEach {
            if (it >= 0) {
                count += 1
            }
        }
        return count
    }

}
