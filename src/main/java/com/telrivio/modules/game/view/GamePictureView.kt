/*
 * Shows a grid picture that the player colours in cell by cell, and turns touches into zoom, pan
 * and painting. Sizes, offsets, scale and translation are computed here and exposed through the
 * GamePictureViewData overrides to GamePictureViewDrawer, which is built with this view and draws
 * the picture and single-cell updates. Touches go to onTouchEvent and two gesture detectors, which
 * switch the current GameMode. A tap, or a drag in Paint mode, maps the touch to a cell and then
 * paints, erases or drops a bomb, depending on the picked tool. Cell changes are written straight
 * into the GamePicture given to setImage, and results go to the Listener.
 */
package com.telrivio.modules.game.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat
import com.telrivio.R
import com.telrivio.core.utils.MathUtils
import com.telrivio.modules.game.models.GameMode
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.game.models.PaletteColor
import kotlin.math.max
import kotlin.math.sqrt

class GamePictureView : View, GamePictureViewData {

    override var gamePicture: GamePicture? = null
        private set

    /**
     * At most one tool is active at a time: picking a colour clears the eraser and bomb flags, and
     * picking the eraser or bombs clears this colour.
     */
    private var pickedColorValue: PaletteColor? = null
    override val pickedColor: PaletteColor?
        get() = pickedColorValue

    private var isEraserPicked = false
    private var isBombsPicked = false
    /**
     * Only lowered here through decreaseAvailableBombsCount, which stops at zero;
     * setAvailableBombsCount replaces it outright.
     */
    private var availableBombsCount = 0


    /**
     * Full picture size with every cell at pixelSizeMax, for example 50 columns at 40 px giving
     * 2000.
     */
    override var pictureWidth = 0f
        private set
    override var pictureHeight = 0f
        private set
    private var viewportWidth = 0f
    private var viewportHeight = 0f

    /**
     * Margins that centre the fitted picture in the viewport; recalculate sets them and the pan
     * clamp in onTouchEvent adds them to viewportBounds.
     */
    override var leftOffset = 0f
        private set
    override var topOffset = 0f
        private set

    /**
     * Position of the previous touch of the tracked pointer; ACTION_MOVE uses it to compute the
     * pan delta, so every branch that changes the tracked pointer resets it.
     */
    override var lastTouchX = 0f
        private set
    override var lastTouchY = 0f
        private set

    private val INVALID_POINTER_ID = -1

    /**
     * Основные поля для отслеживания pinch-zoom
     */
    override var pixelSizeMax = 0f
        private set
    override var pixelSizeMin = 0f
        private set

    override var minScaleFactor = 0f
        private set
    override var maxScaleFactor = 0f
        private set

    /**
     * Id of the pointer whose movement drives panning and drag painting; it is switched to another
     * finger on ACTION_POINTER_UP so a multi-touch gesture can go on after one finger lifts.
     */
    private var activePointerId = INVALID_POINTER_ID
    override var scaleFactor = 1f
        private set

    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetectorCompat

    override var lastFocusX = 0f
        private set
    override var lastFocusY = 0f
        private set

    /**
     * Read as the visible region in unscaled layout units, where one cell is pixelSizeMin wide;
     * adding x / scaleFactor to its left edge gives the touched point in the same units.
     */
    override val viewportBounds = Rect()

    /**
     * Idle until a gesture starts; moves switch it to Move, scaling to Zoom and a long press to
     * Paint, and ACTION_UP and ACTION_CANCEL return it to Idle.
     */
    private var mode = GameMode.Idle
    /**
     * Accumulated pan, stored divided by scaleFactor so it stays in unscaled units.
     */
    override var translateX = 0f
        private set

    override var translateY = 0f
        private set


    private var gamePictureViewListener: Listener? = null
    private val drawer = GamePictureViewDrawer(context, this)


    constructor(context: Context) : super(context) {
        // pixelSizeMin and maxScaleFactor set here are overwritten by recalculate once size and
        // picture are known, while minScaleFactor stays 1 so zooming out stops at the fitted size.
        pixelSizeMax = context.resources.getDimensionPixelSize(R.dimen.sizePixelMax).toFloat()
        pixelSizeMin = 10F
        minScaleFactor = 1F
        maxScaleFactor = 10F
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetectorCompat(context, GestureListener())
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        pixelSizeMax = context.resources.getDimensionPixelSize(R.dimen.sizePixelMax).toFloat()
        pixelSizeMin = 10F
        minScaleFactor = 1F
        maxScaleFactor = 10F
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetectorCompat(context, GestureListener())
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        pixelSizeMax = context.resources.getDimensionPixelSize(R.dimen.sizePixelMax).toFloat()
        pixelSizeMin = 10F
        minScaleFactor = 1F
        maxScaleFactor = 10F
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetectorCompat(context, GestureListener())
    }


    fun setListener(listener: Listener?) {
        this.gamePictureViewListener = listener
    }

    /**
     * The new picture's size must be set before recalculate, which divides by pictureWidth; a
     * picture that is already finished is reported at once.
     */
    fun setImage(gamePicture: GamePicture) {
        this.gamePicture = gamePicture
        pictureWidth = pixelSizeMax * gamePicture.cols
        pictureHeight = pixelSizeMax * gamePicture.rows
        recalculate()
        if (gamePicture.isPainted) gamePictureViewListener?.onImagePainted()
        invalidate()
        requestLayout()
    }

    /**
     * Функция для перерасчета общегоразмера картинки, ее границ и отступов
     */
    private fun recalculate() {
        // This reduces to viewportWidth / cols, so at scale 1 the picture fills the width.
        // Example: width 1080, 50 columns, pixelSizeMax 40 give pixelSizeMin 21.6 and
        // maxScaleFactor about 1.85; with height 1800 and 60 rows, leftOffset is 0 and topOffset
        // is (1800 - 1296) / 2 = 252. Both setImage and onSizeChanged call this, so the fit is
        // redone whenever either input changes.
        pixelSizeMin = viewportWidth * pixelSizeMax / pictureWidth
        maxScaleFactor = pixelSizeMax / pixelSizeMin
        leftOffset = (viewportWidth - (gamePicture?.cols ?: 1) * pixelSizeMin) / 2
        topOffset = (viewportHeight - (gamePicture?.rows ?: 1) * pixelSizeMin) / 2
        drawer.recalculate()
    }


    fun setPickedColor(pickedColor: PaletteColor) {
        this.pickedColorValue = pickedColor
        isEraserPicked = false
        isBombsPicked = false
        gamePictureViewListener?.onColorPicked(true)
        invalidate()
        requestLayout()
    }

    /**
     * Turning the eraser off leaves the other tools as they are; only turning it on clears the
     * colour and the bombs.
     */
    fun setEraserPicked(picked: Boolean) {
        isEraserPicked = picked
        if (isEraserPicked) {
            isBombsPicked = false
            pickedColorValue = null
        }
        gamePictureViewListener?.onEraserModeEnabled(isEraserPicked)
        invalidate()
        requestLayout()
    }


    /**
     * The listener is told the new count even when it has not changed.
     */
    fun setAvailableBombsCount(count: Int) {
        availableBombsCount = count
        gamePictureViewListener?.onAvailableBombsCountChanged(availableBombsCount)
    }

    fun setBombsPicked(picked: Boolean) {
        // Picking bombs with none left is refused and reported; the flags stay as they were.
        // Unpicking always goes through.
        if (picked && availableBombsCount <= 0) {
            gamePictureViewListener?.onNoAvailableBombs()
            return
        }
        isBombsPicked = picked
        if (isBombsPicked) {
            isEraserPicked = false
            pickedColorValue = null
        }
        gamePictureViewListener?.onBombsPicked(picked)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The viewport size must be stored before recalculate, which centres and fits the picture
        // to it.
        viewportWidth = width.toFloat()
        viewportHeight = height.toFloat()
        recalculate()
        drawer.setupBaseBitmap(viewportWidth.toInt(), viewportHeight.toInt())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The flag lets the drawer tell Paint mode apart from the other modes.
        gamePicture?.let { drawer.draw(canvas, it, mode == GameMode.Paint) }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Both detectors see every event first, so scale, long-press and double-tap callbacks can
        // change mode before the switch below reads it.
        scaleDetector.onTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x
                val y = ev.y

                lastTouchX = x
                lastTouchY = y

                activePointerId = ev.getPointerId(0)
            }
            // While a pinch is in progress nothing is painted or panned, but the last touch is
            // still updated, so the first pan after the pinch starts from the current finger
            // position and does not jump.
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = ev.findPointerIndex(activePointerId)
                val x = ev.getX(pointerIndex)
                val y = ev.getY(pointerIndex)
                if (!scaleDetector.isInProgress) {
                    if (mode == GameMode.Paint) {
                        handleTouchToPaintPixel(x.toInt(), y.toInt())
                    } else {
                        var dx = x - lastTouchX
                        var dy = y - lastTouchY
                        if (dx != 0f || dy != 0f)
                            mode = GameMode.Move
                        // Each clamp shrinks the delta so the visible edge lands exactly on the
                        // viewport edge. Example: bounds left 10, leftOffset 0 and dx 30 give 10 -
                        // 30 < 0, so dx becomes 10.
                        if (viewportBounds.left + leftOffset - dx < 0) dx = viewportBounds.left + leftOffset
                        if (viewportBounds.right + leftOffset - dx > viewportWidth) dx = viewportBounds.right + leftOffset - viewportWidth
                        if (viewportBounds.top + topOffset - dy < 0) dy = viewportBounds.top + topOffset
                        if (viewportBounds.bottom + topOffset - dy > viewportHeight) dy = viewportBounds.bottom + topOffset - viewportHeight
                        // Dividing by the scale keeps the picture under the finger: at scale 2 a
                        // 30 px drag moves the translation by 15 unscaled units.
                        translateX += dx / scaleFactor
                        translateY += dy / scaleFactor
                    }
                    invalidate()
                }
                lastTouchX = x
                lastTouchY = y
            }
            MotionEvent.ACTION_UP -> {
                val x = ev.x
                val y = ev.y
                activePointerId = INVALID_POINTER_ID
                // A release paints only when no pan or zoom took place (Idle) or in Paint mode, so
                // a drag or pinch never ends with a stray paint.
                if (mode == GameMode.Paint || mode == GameMode.Idle || (isBombsPicked && mode == GameMode.Idle))
                    handleTouchToPaintPixel(x.toInt(), y.toInt())
                mode = GameMode.Idle
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                activePointerId = INVALID_POINTER_ID
                mode = GameMode.Idle
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The shift moves the masked bits down to the index of the pointer that went up.
                val pointerIndex: Int =
                    ev.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT

                val pointerId: Int = ev.getPointerId(pointerIndex)
                if (pointerId == activePointerId) {
                    // Handing tracking to the other of the first two pointers, and resetting the
                    // last touch to it, avoids a jump on the next move.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    lastTouchX = ev.getX(newPointerIndex)
                    lastTouchY = ev.getY(newPointerIndex)
                    activePointerId = ev.getPointerId(newPointerIndex)
                }
            }
        }
        // Every event is consumed so the detectors keep getting the rest of the gesture.
        return true
    }

    private fun handleTouchToPaintPixel(x: Int, y: Int): Boolean {
        val gamePicture = gamePicture ?: return false
        // Screen to cell: undo the scale, add the visible region's origin and divide by the
        // unscaled cell size. Example: left 100, x 300, scale 2 and pixelSizeMin 20 give (100 +
        // 150) / 20 = 12.
        val xI = ((viewportBounds.left + x / scaleFactor) / pixelSizeMin).toInt()
        val yI = ((viewportBounds.top + y / scaleFactor) / pixelSizeMin).toInt()
        // An active colour or the eraser takes precedence over bombs; with no tool picked the
        // touch does nothing.
        if (pickedColor?.isActive == true || isEraserPicked) {
            return paintPixel(gamePicture, xI, yI)
        } else if (isBombsPicked) {
            if (availableBombsCount > 0) {
                return paintBomb(gamePicture, xI, yI)
            } else {
                gamePictureViewListener?.onNoAvailableBombs()
                return false
            }
        }
        return false
    }

    /**
     * Returns true for any in-range cell whose image index is not negative, even if nothing
     * changed, and false for cells outside the grid or with a negative index.
     */
    private fun paintPixel(gamePicture: GamePicture, x: Int, y: Int): Boolean {
        if (x < gamePicture.cols && y < gamePicture.rows && x >= 0 && y >= 0) {
            val linear = MathUtils.linearFromXY(gamePicture.cols, x, y)
            val colorIndex = gamePicture.image[linear]
            // A negative index in image marks a cell that takes no paint; only indexes from zero
            // up are looked up in the palette.
            if (colorIndex >= 0) {
                val color = gamePicture.palette[colorIndex]
                if (isEraserPicked) {
                    // Erasing sets the cell back to 0, removes it from the draw history and its
                    // colour's pixel set, and redraws it grey.
                    gamePicture.paintedImage[linear] = 0
                    gamePicture.drawHistory.remove(linear)
                    color.pixels.remove(linear)
                    drawer.drawHigherViewGrayScaledPixel(color, x, y)
                    gamePictureViewListener?.onPixelCleared(color, x, y)
                } else if (color.color == pickedColor?.color && !gamePicture.drawHistory.contains(
                        linear
                    )
                ) {
                    color.pixels.add(linear)
                    gamePicture.paintedImage[linear] = color.color
                    gamePicture.drawHistory.add(linear)
                    drawer.drawHigherViewColoredPixel(color, x, y)
                    gamePictureViewListener?.onPixelPainted(color, x, y)
                    if (gamePicture.isPainted) gamePictureViewListener?.onImagePainted()
                } else if (color.color != gamePicture.paintedImage[linear] && !gamePicture.drawHistory.contains(
                        linear
                    )
                ) {
                    drawer.drawHigherViewWrongPixel(color, pickedColor?.wrongColor ?: 0, x, y)
                    gamePicture.paintedImage[linear] = pickedColor?.wrongColor ?: 0
                }
                return true
            }
        }
        return false
    }

    private fun paintBomb(gamePicture: GamePicture, x: Int, y: Int): Boolean {
        if (x < gamePicture.cols && y < gamePicture.rows && x >= 0 && y >= 0) {
            val linear = MathUtils.linearFromXY(gamePicture.cols, x, y)

            // A bomb only goes off on a paintable cell still holding 0 in paintedImage, so tapping
            // a painted cell uses no bomb.
            if (gamePicture.image[linear] >= 0 && gamePicture.paintedImage[linear] == 0) {
                // The radius grows by 5 for each full 100 cells of the larger side: a 250 x 120
                // picture gives (2 + 1) * 5 = 15, an 80 x 80 one gives 5.
                val radius = ((max(gamePicture.cols, gamePicture.rows) / 100) + 1) * 5
                val startX = if (x - radius >= 0) x - radius else 0
                val startY = if (y - radius >= 0) y - radius else 0
                // The end bounds are exclusive, hence the + 1, and are capped at the grid size;
                // the start bounds are clipped at zero.
                val endX = if (x + radius < gamePicture.cols) x + radius + 1 else gamePicture.cols
                val endY = if (y + radius < gamePicture.rows) y + radius + 1 else gamePicture.rows
                for (i in startX until endX) {
                    for (j in startY until endY) {
                        // Only cells within the circle are painted, and each gets its own correct
                        // palette colour, whatever colour is picked.
                        if (sqrt(((i - x) * (i - x) + (j - y) * (j - y)).toDouble()) <= radius) {
                            val currentLinear = MathUtils.linearFromXY(gamePicture.cols, i, j)
                            if (!gamePicture.drawHistory.contains(currentLinear)) {
                                val colorId = gamePicture.image[currentLinear]
                                if (colorId >= 0) {
                                    val color = gamePicture.palette[colorId]
                                    color.pixels.add(currentLinear)
                                    gamePicture.paintedImage[currentLinear] = color.color
                                    gamePicture.drawHistory.add(currentLinear)
                                    drawer.drawHigherViewColoredPixel(color, i, j)
                                }
                            }
                        }
                    }
                }
                // A bomb is used up even if every cell in the circle was already painted.
                decreaseAvailableBombsCount()
                this.gamePictureViewListener?.onBombPainted()
                if (gamePicture.isPainted) gamePictureViewListener?.onImagePainted()
                return true
            }

        }
        return false
    }

    /**
     * Keeps the count from going below zero and only notifies when it actually changes.
     */
    private fun decreaseAvailableBombsCount() {
        if (availableBombsCount > 0) {
            availableBombsCount--
            gamePictureViewListener?.onAvailableBombsCountChanged(availableBombsCount)
        }
    }

    private fun handleDoubleTap(x: Float, y: Float) {
        gamePicture?.let { gamePicture ->
            val xI = (viewportBounds.left + x / scaleFactor) / pixelSizeMin
            val yI = (viewportBounds.top + y / scaleFactor) / pixelSizeMin
            // The range check is done on the float values, so a slightly negative coordinate such
            // as -0.5 is rejected before toInt would round it to 0.
            if (xI < gamePicture.cols && yI < gamePicture.rows && xI >= 0 && yI >= 0) {
                val linear = MathUtils.linearFromXY(gamePicture.cols, xI.toInt(), yI.toInt())
                if (gamePicture.image[linear] >= 0)
                    pickedColor?.let { color ->
                        paintNeighbourhood(gamePicture, color.color, xI.toInt(), yI.toInt())
                    }
            }
            if (gamePicture.isPainted) gamePictureViewListener?.onImagePainted()
        }
    }

    /**
     * Flood fill over the four neighbours, with the list as a stack: cells of the picked colour
     * are painted and spread from, and a neighbour is pushed only if it has the same colour and is
     * not yet painted correctly. Painted cells are never pushed again, so the fill ends; a cell
     * pushed twice is only painted once, because its state is checked again when it comes off the
     * stack.
     */
    private fun paintNeighbourhood(gamePicture: GamePicture, initialColor: Int, startX: Int, startY: Int) {
        if (startX < gamePicture.cols && startY < gamePicture.rows && startX >= 0 && startY >= 0) {
            val points = arrayListOf(Pair(startX, startY))
            while (points.isNotEmpty()){
                val (x, y) = points.last()
                points.remove(x to y)
                val linear = MathUtils.linearFromXY(gamePicture.cols, x, y)
                if (gamePicture.image[linear] >= 0) {
                    val color = gamePicture.palette[gamePicture.image[linear]]
                    if (color.color == initialColor) {
                        // Cells already holding the correct colour are not added to the pixel set
                        // or history again, but they still spread the fill to their neighbours.
                        if (gamePicture.paintedImage[linear] != color.color) {
                            color.pixels.add(linear)
                            gamePicture.paintedImage[linear] = color.color
                            gamePicture.drawHistory.add(linear)
                            drawer.drawHigherViewColoredPixel(color, x, y)
                        }
                        if (x - 1 >= 0 && checkPixelColor(gamePicture, initialColor, x - 1, y) && !checkPixelColorPainted(gamePicture, initialColor, x - 1, y)) {
                            points.add(Pair(x - 1, y))
                        }

                        if (x + 1 < gamePicture.cols && checkPixelColor(gamePicture, initialColor, x + 1, y) && !checkPixelColorPainted(gamePicture, initialColor, x + 1, y)) {
                            points.add(Pair(x + 1, y))
                        }

                        if (y - 1 >= 0 && checkPixelColor(gamePicture, initialColor, x, y - 1) && !checkPixelColorPainted(gamePicture, initialColor, x, y - 1)) {
                            points.add(Pair(x, y - 1))
                        }

                        if (y + 1 < gamePicture.rows && checkPixelColor(gamePicture, initialColor, x, y + 1) && !checkPixelColorPainted(gamePicture, initialColor, x, y + 1)) {
                            points.add(Pair(x, y + 1))
                        }
                    }
                }
            }
            // Reported after the fill even if the picked colour differed from the tapped cell and
            // nothing was painted.
            gamePictureViewListener?.onColorAreaPainted()
        }
    }

    /**
     * True when the cell is paintable and its palette colour equals the given colour, whatever is
     * painted there now.
     */
    private fun checkPixelColor(
        gamePicture: GamePicture,
        color: Int,
        x: Int,
        y: Int
    ): Boolean {
        val linear = MathUtils.linearFromXY(gamePicture.cols, x, y)
        return gamePicture.image[linear] >= 0 && gamePicture.palette[gamePicture.image[linear]].color == color
    }

    /**
     * True only when the cell's palette colour equals the given colour and that same colour is
     * already stored in paintedImage.
     */
    private fun checkPixelColorPainted(
        gamePicture: GamePicture,
        color: Int,
        x: Int,
        y: Int
    ): Boolean {
        val linear = MathUtils.linearFromXY(gamePicture.cols, x, y)
        if (gamePicture.image[linear] >= 0) {
            val curColor = gamePicture.palette[gamePicture.image[linear]]
            if (curColor.color == color && gamePicture.paintedImage[linear] == curColor.color) {
                return true
            }
        }
        return false
    }


    private inner class ScaleListener :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // The pinch focus is taken into unscaled picture units the same way as a touch in
            // handleTouchToPaintPixel.
            val focusedX = viewportBounds.left + scaleDetector.focusX / scaleFactor
            val focusedY = viewportBounds.top + scaleDetector.focusY / scaleFactor
            // When already zoomed in, the translation shifts by the part of the focus move left
            // after dividing by the scale, so the zoom pivots near the new focus; at scale 1 or
            // below the pan is reset.
            if (scaleFactor > 1) {
                val dx = focusedX - lastFocusX
                val dy = focusedY - lastFocusY
                translateX += dx - dx / scaleFactor
                translateY += dy - dy / scaleFactor
            } else {
                translateX = 0f
                translateY = 0f
            }

            lastFocusX = focusedX
            lastFocusY = focusedY
            mode = GameMode.Zoom

            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The product is clamped to the range [minScaleFactor, maxScaleFactor]. Example: 1.5
            // times 1.5 gives 2.25, which is cut to 1.85 when the maximum is 1.85.
            scaleFactor *= detector.scaleFactor
            scaleFactor =
                max(minScaleFactor, scaleFactor.coerceAtMost(maxScaleFactor))
            this@GamePictureView.invalidate()
            return true
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        /**
         * A long press enters Paint mode only with a colour or the eraser picked; later moves then
         * paint the cells under the finger until release.
         */
        override fun onLongPress(e: MotionEvent) {
            if (this@GamePictureView.pickedColor != null || isEraserPicked) {
                mode = GameMode.Paint
                invalidate()
            }
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return false
        }

        override fun onShowPress(e: MotionEvent) {
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return false
        }

        /**
         * Double-tap comes through the detector's double-tap listener, which
         * SimpleOnGestureListener also implements, and fills the tapped area with the picked
         * colour.
         */
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            e?.let { event -> handleDoubleTap(event.x, event.y) }
            return false
        }
    }

    /**
     * Callbacks for tool changes, cell updates, bomb use and completion; all are invoked on the
     * thread that delivers touch and setter calls.
     */
    interface Listener {
        fun onColorPicked(colorPicked: Boolean)
        fun onColorAreaPainted()
        fun onPixelPainted(paletteColor: PaletteColor, x: Int, y: Int)
        fun onPixelCleared(paletteColor: PaletteColor, x: Int, y: Int)
        fun onAvailableBombsCountChanged(count: Int)
        fun onBombPainted()
        fun onBombsPicked(picked: Boolean)
        fun onEraserModeEnabled(enabled: Boolean)
        fun onImagePainted()
        fun onNoAvailableBombs()
    }
}
