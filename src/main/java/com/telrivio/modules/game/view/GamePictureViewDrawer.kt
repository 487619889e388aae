/*
 * Renders a paint-by-number pixel picture into offscreen bitmaps that the hosting view copies onto
 * its canvas on each frame. An overview bitmap holds every cell at pixelSizeMin in picture
 * coordinates: correctly painted cells show their palette color and all others show gray.
 * Single-cell methods update that overview without a full redraw. Each draw applies data's zoom
 * and pan to a viewport-sized base bitmap, draws the detailed grid with numbers when zoomed in,
 * and fades the overview over it in a middle zoom band. It can then overlay a circular magnifier
 * sampled from the result. setupBaseBitmap must run before draw, because both bitmaps stay null
 * until then and drawMagnifier dereferences baseBitmap.
 */
package com.telrivio.modules.game.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import androidx.core.content.ContextCompat
import com.telrivio.R
import com.telrivio.core.utils.MathUtils
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.game.models.PaletteColor

/**
 * All drawing state is read from data at call time, so callers change data first and then call
 * recalculate or draw.
 */
class GamePictureViewDrawer(context: Context, private val data: GamePictureViewData) {

    /**
     * Loaded once from resources; it fills unpainted or wrongly painted cells whose target color
     * matches the picked color.
     */
    private val highlightingPixelsColor: Int
    private val paintHigherViewBitmap = Paint()
    private val paintDebugText = Paint()
    private val paintBaseGrid = Paint()
    private val paintGridPixelBorder = Paint()
    /**
     * Desired on-screen line width. Divided by scaleFactor before use, so lines keep this width
     * after the canvas is scaled.
     */
    private var gridLinesWidth = 2f
    private val paintUncoloredPixel = Paint()
    private val paintWrongPixel = Paint()
    private val paintColoredPixel = Paint()
    /**
     * Anti-aliased and subpixel-positioned text, so small cell numbers stay legible at fractional
     * sizes.
     */
    private val paintPixelIndexText = Paint(Paint.SUBPIXEL_TEXT_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val paintBaseBitmap = Paint()
    private val paintMagnifier = Paint()
    private val paintMagnifierTarget = Paint()
    private val paintMagnifierBorder = Paint()
    private val magnifierDestRect = Rect()
    private val magnifierSrcRect = Rect()
    private val magnifierPath = Path()
    private val textBounds = Rect()
    /**
     * One (width, height) text measurement per palette entry, measured at 32 times the drawn text
     * size. It starts empty, which forces the first rebuild.
     */
    private val indexesSizesCache: MutableList<Pair<Float, Float>> = MutableList(0) { 0f to 0f }
    /**
     * Zoom thresholds derived in recalculate: below the start only the overview shows, and from
     * the end upward only the detailed view shows.
     */
    private var startTransformToDetailedViewScale = 0f
    private var endTransformToDetailedViewScale = 0f
    private var magnifierRadius = 0f
    private var magnifierDiameter = 0f
    private var baseBitmap: Bitmap? = null
    private var baseCanvas: Canvas? = null
    private var higherViewBitmap: Bitmap? = null
    private var higherViewCanvas: Canvas? = null
    private var magnifierBitmap: Bitmap? = null
    private var magnifierCanvas: Canvas? = null
    /**
     * Scale at which indexesSizesCache was last measured. Together with a non-empty cache it lets
     * recalculateIndexSizes skip re-measuring.
     */
    private var prevScaleFactor = 0f

    init {
        highlightingPixelsColor = ContextCompat.getColor(context, R.color.colorHighlightPixels)
        paintHigherViewBitmap.apply {
            isAntiAlias = false
        }
        paintDebugText.apply {
            textSize = 20f
        }
        paintBaseGrid.apply {
            style = Paint.Style.FILL_AND_STROKE
            color = Color.argb(255, 240, 240, 240)
            strokeWidth = 1f
        }
        paintGridPixelBorder.apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = Color.argb(200, 100, 100, 100)
        }
        paintPixelIndexText.apply {
            color = ContextCompat.getColor(context, R.color.colorPixelIndex)
            // letterSpacing exists only from API 21, so older devices draw numbers with default
            // spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                letterSpacing = 0.05f
        }
        paintMagnifierBorder.apply {
            color = ContextCompat.getColor(context, R.color.colorMagnifierBorder)
            // The shadow is offset 2px right and down with a 5px blur, so the ring stands out
            // against the magnified content.
            setShadowLayer(5f, 2f, 2f, Color.BLACK)
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.widthMagnifierBorder).toFloat()
            isAntiAlias = true
        }
        paintMagnifierTarget.apply {
            color = Color.BLACK
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.widthMagnifierTarget).toFloat()
        }
        // Magnifier geometry is fixed here from dimension resources. The destination rect and the
        // circular clip path both span the whole diameter-sized magnifier bitmap.
        magnifierRadius = context.resources.getDimensionPixelSize(R.dimen.radiusMagnifier).toFloat()
        magnifierDiameter = magnifierRadius * 2
        magnifierDestRect.set(0, 0, magnifierDiameter.toInt(), magnifierDiameter.toInt())
        magnifierPath.addCircle(magnifierRadius, magnifierRadius, magnifierRadius, Path.Direction.CW)

        magnifierBitmap?.recycle()
        magnifierBitmap = Bitmap.createBitmap(magnifierDiameter.toInt(), magnifierDiameter.toInt(), Bitmap.Config.ARGB_8888)
        magnifierCanvas = Canvas(magnifierBitmap!!)

        // At this point higherViewCanvas is still null, so these calls draw nothing. recalculate
        // still sets the zoom thresholds.
        drawHigherView()
        recalculate()
    }

    /**
     * Full rebuild of the overview. Cells with a negative image entry are left white, and a cell
     * counts as colored only when its painted color equals the palette color exactly.
     */
    private fun drawHigherView() {
        val gamePicture = data.gamePicture ?: return
        higherViewCanvas?.drawColor(Color.WHITE)
        for (x in 0 until gamePicture.cols) {
            for (y in 0 until gamePicture.rows) {
                // Cell coordinates are in picture space at pixelSizeMin per cell. drawPicture
                // later draws this bitmap at 0,0 under the same transform, so it lines up with the
                // detailed cells.
                val index = MathUtils.linearFromXY(gamePicture.cols, x, y)
                if (gamePicture.image[index] >= 0) {
                    val pixelColor = gamePicture.palette[gamePicture.image[index]]
                    val left = x * data.pixelSizeMin
                    val top = y * data.pixelSizeMin
                    val paintedColor = gamePicture.paintedImage[index]
                    val pixelColorValue = pixelColor.color
                    if (paintedColor != pixelColorValue) {
                        paintUncoloredPixel.color = pixelColor.grayScaledColor
                        higherViewCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintUncoloredPixel)
                    } else {
                        paintColoredPixel.color = pixelColor.color
                        higherViewCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintColoredPixel)
                    }
                }
            }
        }
    }


    /**
     * Call after the scale limits or the picture change. For example, min 1 and max 11 give a
     * start of 4 and an end of 6. It also marks the current scale as already measured for the
     * index cache.
     */
    fun recalculate() {
        prevScaleFactor = data.scaleFactor
        startTransformToDetailedViewScale = data.minScaleFactor + (data.maxScaleFactor - data.minScaleFactor) * 0.3f
        endTransformToDetailedViewScale = data.minScaleFactor + (data.maxScaleFactor - data.minScaleFactor) * 0.5f
        drawHigherView()
    }

    /**
     * Recreates both viewport-sized bitmaps and recycles the old ones. The overview must be
     * redrawn because a new bitmap is blank. Width or height of 0 makes Bitmap.createBitmap throw.
     */
    fun setupBaseBitmap(viewportWidth: Int, viewportHeight: Int) {
        baseBitmap?.recycle()
        baseBitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888)
        baseCanvas = Canvas(baseBitmap!!)
        higherViewBitmap?.recycle()
        higherViewBitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888)
        higherViewCanvas = Canvas(higherViewBitmap!!)
        drawHigherView()
    }

    /**
     * Incremental overview update for a single cell at cell coordinates x, y, for example after it
     * is painted correctly.
     */
    fun drawHigherViewColoredPixel(color: PaletteColor, x: Int, y: Int) {
        val left = x * data.pixelSizeMin
        val top = y * data.pixelSizeMin
        paintColoredPixel.color = color.color
        higherViewCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintColoredPixel)
    }

    /**
     * The gray base is drawn first and wrongColor over it, so any transparency in wrongColor lets
     * the gray show through.
     */
    fun drawHigherViewWrongPixel(color: PaletteColor, wrongColor: Int, x: Int, y: Int) {
        val left = x * data.pixelSizeMin
        val top = y * data.pixelSizeMin
        paintUncoloredPixel.color = color.grayScaledColor
        paintWrongPixel.color = wrongColor
        higherViewCanvas?.drawRect(
            left,
            top,
            left + data.pixelSizeMin,
            top + data.pixelSizeMin,
            paintUncoloredPixel
        )
        higherViewCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintWrongPixel)
    }

    fun drawHigherViewGrayScaledPixel(color: PaletteColor, x: Int, y: Int) {
        val left = x * data.pixelSizeMin
        val top = y * data.pixelSizeMin
        paintUncoloredPixel.color = color.grayScaledColor
        higherViewCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintUncoloredPixel)
    }

    /**
     * Order matters: the picture is rendered first, the magnifier samples that fresh base bitmap
     * and draws over it, and only then is the result copied to the view canvas.
     */
    fun draw(canvas: Canvas?, gamePicture: GamePicture, drawMagnifier: Boolean) {
        drawPicture(gamePicture)
        if (drawMagnifier)
            drawMagnifier()
        canvas?.drawBitmap(baseBitmap, 0f, 0f, paintBaseBitmap)
        drawDebugInfo(canvas)
    }

    private fun drawMagnifier() {
        // Zoom inside the lens is 1 + 1/scaleFactor. With a radius of 100 and a scale of 1, the
        // half size is 50, so a 100px square fills the 200px lens at 2x. At a scale of 3 the half
        // size is 75, giving about 1.33x.
        val srcHalfSize = magnifierRadius / (1f / data.scaleFactor + 1f)
        magnifierSrcRect.set(
            (data.lastTouchX - srcHalfSize).toInt(),
            (data.lastTouchY - srcHalfSize).toInt(),
            (data.lastTouchX + srcHalfSize).toInt(),
            (data.lastTouchY + srcHalfSize).toInt()
        )
        // Clips to the circle so the square bitmap shows a round lens. Corners outside the path
        // stay transparent when composited.
        magnifierCanvas?.clipPath(magnifierPath)
        magnifierCanvas?.drawColor(Color.WHITE)
        magnifierCanvas?.drawBitmap(
            baseBitmap!!,
            magnifierSrcRect,
            magnifierDestRect,
            paintMagnifier
        )
        magnifierCanvas?.drawCircle(
            magnifierRadius,
            magnifierRadius,
            magnifierRadius - 1,
            paintMagnifierBorder
        )
        // The crosshair arms run from 3/8 to 5/8 of the diameter, so each arm is a quarter of the
        // diameter long and centered on the lens.
        magnifierCanvas?.drawLine(
                magnifierDiameter / 8f * 3,
                magnifierRadius,
                magnifierDiameter / 8f * 5,
                magnifierRadius,
                paintMagnifierTarget
        )
        magnifierCanvas?.drawLine(
                magnifierRadius,
                magnifierDiameter / 8f * 3,
                magnifierRadius,
                magnifierDiameter / 8f * 5,
                paintMagnifierTarget
        )

        // The lens is drawn with its bottom edge at the touch point and centered horizontally, so
        // it sits above the finger.
        baseCanvas?.drawBitmap(
                magnifierBitmap,
                data.lastTouchX - magnifierRadius,
                data.lastTouchY - magnifierDiameter,
                paintMagnifier
        )
    }

    /**
     * The scale is applied around the last focus point, then the pan translation is applied. The
     * offsets are divided by scaleFactor so they stay constant in screen pixels.
     */
    private fun drawPicture(gamePicture: GamePicture) {
        baseCanvas?.save()
        baseCanvas?.scale(
            data.scaleFactor,
            data.scaleFactor,
            data.lastFocusX,
            data.lastFocusY
        )
        baseCanvas?.translate(
            data.translateX +
                    data.leftOffset / data.scaleFactor,
            data.translateY + data.topOffset / data.scaleFactor
        )
        // Writes the visible area, in picture coordinates, into data.viewportBounds;
        // drawPicturePixels uses it to skip off-screen cells.
        baseCanvas?.getClipBounds(data.viewportBounds)
        baseCanvas?.drawColor(Color.WHITE)
        // Restores before returning so the save/restore pair stays balanced for the next frame.
        if (gamePicture.cols == 0 || gamePicture.rows == 0) {
            baseCanvas?.restore()
            return
        }
        // Between the two thresholds both branches run, so the fading overview is drawn over the
        // detailed cells.
        if (data.scaleFactor >= startTransformToDetailedViewScale) {
            recalculateIndexSizes(gamePicture)
            drawBaseGrid(gamePicture)
            drawPicturePixels(gamePicture)
        }
        if (data.scaleFactor < endTransformToDetailedViewScale) {
            paintHigherViewBitmap.alpha = getBaseBitmapAlpha()
            baseCanvas?.drawBitmap(higherViewBitmap, 0f, 0f, paintHigherViewBitmap)
        }
        baseCanvas?.restore()
    }

    // Overview bitmap fades out linearly between the start and end scale of the detailed view
    private fun getBaseBitmapAlpha(): Int {
        var alpha = 255
        if (data.scaleFactor >= startTransformToDetailedViewScale) {
            // With a start of 4 and an end of 6, a scale of 5 gives 255 - (1 * 255 / 2) = 128.
            // Exactly at the end, the formula yields 0.
            alpha = if (data.scaleFactor > endTransformToDetailedViewScale) 0 else
                255 - ((data.scaleFactor - startTransformToDetailedViewScale) * 255 / (endTransformToDetailedViewScale - startTransformToDetailedViewScale)).toInt()
        }
        return alpha
    }

    /**
     * Measured only when the scale differs from the last measurement or the cache is empty.
     * Entries are added in palette list order, but drawPixelColorNumber looks them up by
     * PaletteColor.index.
     */
    private fun recalculateIndexSizes(gamePicture: GamePicture) {
        if (prevScaleFactor == data.scaleFactor && indexesSizesCache.isNotEmpty())
            return
        indexesSizesCache.clear()
        gamePicture.palette.forEach {
            // The size must be set here because drawPixelColorNumber overwrites the shared paint's
            // size on every cell. 16 * pixelSizeMin is 32 times the drawn size of pixelSizeMin /
            // 2.
            paintPixelIndexText.textSize = data.pixelSizeMin * 16f
            paintPixelIndexText.getTextBounds(it.number, 0, it.number.length, textBounds)
            val textWidth = paintPixelIndexText.measureText(it.number)
            val textHeight = textBounds.height().toFloat()
            indexesSizesCache.add(Pair(textWidth, textHeight))
        }
        prevScaleFactor = data.scaleFactor
    }

    private fun drawBaseGrid(gamePicture: GamePicture) {
        paintBaseGrid.strokeWidth = gridLinesWidth / data.scaleFactor
        // Lines extend past the picture by the margin offsets. For example, a leftOffset of 30 and
        // a pixelSizeMin of 10 run x from -3 up to cols + 2.
        val firstVisibleWidthIndex = - (data.leftOffset / data.pixelSizeMin).toInt()
        val firstVisibleHeightIndex = - (data.topOffset / data.pixelSizeMin).toInt()
        val lastVisibleWidthIndex = gamePicture.cols + (data.leftOffset / data.pixelSizeMin).toInt()
        val lastVisibleHeightIndex = gamePicture.rows + (data.topOffset / data.pixelSizeMin).toInt()
        for (x in firstVisibleWidthIndex until lastVisibleWidthIndex) {
            val gridColumnPos = x * data.pixelSizeMin
            baseCanvas?.drawLine(
                gridColumnPos,
                -data.topOffset,
                gridColumnPos,
                data.topOffset + data.pictureHeight,
                paintBaseGrid
            )
        }
        for (y in firstVisibleHeightIndex until lastVisibleHeightIndex) {
            val gridRowPos = y * data.pixelSizeMin
            baseCanvas?.drawLine(
                -data.leftOffset,
                gridRowPos,
                data.pictureWidth + data.leftOffset,
                gridRowPos,
                paintBaseGrid
            )
        }
    }

    private fun drawPicturePixels(gamePicture: GamePicture) {
        // Visible cell range with one extra cell on each side, clamped into the picture. For
        // example, bounds of 25..95 with 10px cells give columns 1..10, capped at cols - 1. Both
        // loops below are inclusive.
        var colIndexFrom = (data.viewportBounds.left / data.pixelSizeMin).toInt() - 1
        if (colIndexFrom < 0)
            colIndexFrom = 0
        if (colIndexFrom >= gamePicture.cols)
            colIndexFrom = gamePicture.cols - 1
        var colIndexTo = (data.viewportBounds.right / data.pixelSizeMin).toInt() + 1
        if (colIndexTo < 0)
            colIndexTo = 0
        if (colIndexTo >= gamePicture.cols)
            colIndexTo = gamePicture.cols - 1
        var rowIndexFrom = (data.viewportBounds.top / data.pixelSizeMin).toInt() - 1
        if (rowIndexFrom < 0)
            rowIndexFrom = 0
        if (rowIndexFrom >= gamePicture.rows)
            rowIndexFrom = gamePicture.rows - 1
        var rowIndexTo = (data.viewportBounds.bottom / data.pixelSizeMin).toInt() + 1
        if (rowIndexTo < 0)
            rowIndexTo = 0
        if (rowIndexTo >= gamePicture.rows)
            rowIndexTo = gamePicture.rows - 1
        for (x in colIndexFrom..colIndexTo) {
            for (y in rowIndexFrom..rowIndexTo) {
                val index = MathUtils.linearFromXY(gamePicture.cols, x, y)
                // A negative image entry marks a cell with no pixel to draw.
                if (gamePicture.image[index] < 0)
                    continue
                val pixelColor = gamePicture.palette[gamePicture.image[index]]
                val left = x * data.pixelSizeMin
                val top = y * data.pixelSizeMin
                val paintedColor = gamePicture.paintedImage[index]
                val pixelColorValue = pixelColor.color
                when {
                    paintedColor == pixelColorValue -> {
                        drawColoredPixel(
                                left, top, pixelColor
                        )
                    }
                    // A painted color that is neither the target nor transparent is treated as
                    // wrong and keeps the player's color visible.
                    paintedColor == Color.TRANSPARENT -> {
                        drawUnColoredPixel(left, top, pixelColor)
                    }
                    else -> {
                        drawWrongColorPixel(
                                left, top, pixelColor,
                                gamePicture.paintedImage[index]
                        )
                    }
                }
            }
        }
    }



    private fun drawColoredPixel(left: Float, top: Float, pixelColor: PaletteColor) {
        paintColoredPixel.color = pixelColor.color
        baseCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintColoredPixel)
    }

    private fun drawWrongColorPixel(left: Float, top: Float, pixelColor: PaletteColor, paintedColor: Int) {
        val colorValue = pixelColor.color
        // When the picked palette color is this cell's target, the highlight replaces the wrong
        // color, so cells still needing the selected color stand out.
        paintWrongPixel.color = if (data.pickedColor != null && colorValue == data.pickedColor?.color)
            highlightingPixelsColor else paintedColor
        baseCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintWrongPixel)
        drawPixelColorNumber(left, top, pixelColor)
        drawPixelGridCell(left, top)
    }

    private fun drawUnColoredPixel(left: Float, top: Float, pixelColor: PaletteColor) {
        val colorValue = pixelColor.color
        // An unpainted cell is white unless its target matches the picked color, in which case it
        // is highlighted.
        paintUncoloredPixel.color = if (data.pickedColor != null && colorValue == data.pickedColor?.color)
            highlightingPixelsColor else Color.WHITE
        baseCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintUncoloredPixel)
        drawPixelColorNumber(left, top, pixelColor)
        drawPixelGridCell(left, top)
    }

    private fun drawPixelGridCell(left: Float, top: Float) {
        // Recomputed per cell from the current scale so the border stays gridLinesWidth wide on
        // screen.
        paintGridPixelBorder.strokeWidth = gridLinesWidth / data.scaleFactor
        baseCanvas?.drawRect(left, top, left + data.pixelSizeMin, top + data.pixelSizeMin, paintGridPixelBorder)
    }

    private fun drawPixelColorNumber(
        left: Float,
        top: Float,
        pixelColor: PaletteColor
    ) {
        paintPixelIndexText.color = pixelColor.numberFontColor
        paintPixelIndexText.textSize = data.pixelSizeMin / 2f
        baseCanvas?.drawText(
            pixelColor.number,
            left + data.pixelSizeMin / 2f - indexesSizesCache[pixelColor.index].first / 32 / 2,
            top + data.pixelSizeMin / 2f + indexesSizesCache[pixelColor.index].second / 32 / 2,
            paintPixelIndexText
        )
    }


    private fun drawDebugInfo(canvas: Canvas?) {

    }
}
