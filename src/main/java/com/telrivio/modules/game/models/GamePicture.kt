/*
 * Holds a picture as a grid of cols by rows cells, with its palette, painted cells and draw
 * history, and reports completion by comparing the history length with a stored pixel count.
 */
package com.telrivio.modules.game.models

data class GamePicture(val id: Long,
                       val cols: Int,
                       val rows: Int,
                       val image: List<Int>,
                       private val imagePixelsCount: Int,
                       val palette: List<PaletteColor>,
                       val paintedImage: ArrayList<Int>,
                       val drawHistory: ArrayList<Int>) {

    /**
     * Whether the game picture is painted or not.
     */
    val isPainted: Boolean
        get() {
            // Size alone decides completion: with imagePixelsCount 100, the picture counts as
            // painted once drawHistory holds exactly 100 entries.
            val paintedCellsCount = drawHistory.size
            // All painted cells?
            return paintedCellsCount == imagePixelsCount
        }

}
