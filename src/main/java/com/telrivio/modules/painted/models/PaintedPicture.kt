/*
 * Immutable grid picture: grayscale base, painted colours, and paint order by cell index.
 */
package com.telrivio.modules.painted.models

data class PaintedPicture(
        val id: Long,
        val cols: Int,
        val rows: Int,
        val grayScaleImage: List<Int>,
        val paintedImage: List<Int>,
        val drawHistory: List<Int>
)
