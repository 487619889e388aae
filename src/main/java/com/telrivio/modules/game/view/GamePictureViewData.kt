/*
 * Declares the read-only state a picture renderer reads: the picked palette colour and picture,
 * viewport bounds, zoom with its limits, last touch and focus points, translation, pixel size
 * limits, offsets and picture size.
 */
package com.telrivio.modules.game.view

import android.graphics.Rect
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.game.models.PaletteColor

/**
 * Something that contains all the necessary data for the game picture to be drawn
 * properly.
 */
interface GamePictureViewData {

    /**
     * Nullable, so readers must handle having no picked colour.
     */
    val pickedColor: PaletteColor?

    val gamePicture: GamePicture?

    val viewportBounds: Rect

    val scaleFactor: Float

    val minScaleFactor: Float

    val maxScaleFactor: Float

    val lastTouchX: Float

    val lastTouchY: Float

    val lastFocusX: Float

    val lastFocusY: Float

    val translateX: Float

    val translateY: Float

    val pixelSizeMin: Float

    val pixelSizeMax: Float

    val topOffset: Float

    val leftOffset: Float

    val pictureWidth: Float

    val pictureHeight: Float

}
