/*
 * Builds the painted-gallery model from a stored picture row. Each cell with a palette index of 0
 * or more is mapped to its palette color and to ColorUtils' light-gray form of it, and negative
 * cells become 0 in both lists. The draw history passes through unchanged.
 */
package com.telrivio.core.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telrivio.core.database.entities.Picture
import com.telrivio.core.utils.ColorUtils
import com.telrivio.modules.painted.models.PaintedPicture

class PictureEntityToPaintedPictureConverter {
    private val gson = Gson()

    fun convert(entity: Picture, image: List<Int>, drawHistory: List<Int>): PaintedPicture {
        val paletteInt = getIntArrayFromJson(entity.palette)

        val paintedImage = ArrayList<Int>()
        val paintedImageLight = ArrayList<Int>()

        image.forEach {
            // Both lists get exactly one value per image cell, so they stay the same length as the
            // image and aligned with it.
            paintedImage.add(if (it >= 0) paletteInt[it] else 0)
            paintedImageLight.add(if (it >= 0) ColorUtils.getLightGrayColor(paletteInt[it]) else 0)
        }

        return PaintedPicture(
            entity.id ?: -1, entity.cols ?: 0, entity.rows ?: 0,
            paintedImageLight, paintedImage, drawHistory
        )
    }

    private fun getIntArrayFromJson(src: String?) = if (!src.isNullOrBlank()) gson.fromJson(src, object : TypeToken<List<Int>>() {}.type) as List<Int> else ArrayList()

}
