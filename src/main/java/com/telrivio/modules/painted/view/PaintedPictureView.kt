/*
 * Renders a PaintedPicture grid scaled to fit the view and can replay its painting as an
 * animation. setImage or onSizeChanged recompute the cell size and the centred target area, then
 * rebuild baseBitmap with one pixel per cell, filled from grayScaleImage. Each onDraw writes
 * painted colours into baseBitmap for the first currentDrawHistoryMax drawHistory entries, which
 * the animator advances, and then stretches baseBitmap into viewportRect. getPaintedPictureBitmap
 * separately draws the whole finished picture at pixelSize per cell, with a watermark, for export.
 * The bitmaps are recycled on detach.
 */
package com.telrivio.modules.painted.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.Config
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.telrivio.R
import com.telrivio.core.utils.MathUtils
import com.telrivio.modules.painted.models.PaintedPicture
import kotlin.math.sqrt

class PaintedPictureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Screen size of one cell, taken as the smaller of width/cols and height/rows so the grid fits
     * both ways.
     */
    private var pixelSize: Float = 0f

    private var paintedPicture: PaintedPicture? = null

    /**
     * Exclusive bound on the drawHistory entries applied in onDraw; 0 shows only the grayscale
     * base.
     */
    private var currentDrawHistoryMax: Int = 0
    private var drawHistoryAnimator: ValueAnimator? = null
    private var paintedPictureBitmap: Bitmap? = null
    private var baseBitmap: Bitmap? = null
    private var watermarkBitmap: Bitmap? = null

    /**
     * Starts as the full view size, then recalculate replaces it with the centred area the grid is
     * drawn into.
     */
    private val viewportRect: Rect = Rect()
    /**
     * Holds cols by rows; it is both baseBitmap's size and the source rect when baseBitmap is
     * drawn.
     */
    private val pictureRect: Rect = Rect()
    private val pixelPaint: Paint = Paint()
    private val baseBitmapPaint = Paint()

    init {
        pixelPaint.isAntiAlias = false
        baseBitmapPaint.isAntiAlias = false
        watermarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.watermark)
    }

    fun setImage(paintedPicture: PaintedPicture) {
        this.paintedPicture = paintedPicture
        // pictureRect must be set before recreateBitmap, which sizes baseBitmap from it.
        pictureRect.set(0, 0, paintedPicture.cols, paintedPicture.rows)
        recalculate()
        recreateBitmap()
        invalidate()
        requestLayout()
    }

    fun startDrawHistoryAnimation() {
        val picture = paintedPicture
        val drawHistorySize = picture?.drawHistory?.size ?: 0

        drawHistoryAnimator?.cancel()
        drawHistoryAnimator = ValueAnimator.ofInt(0, drawHistorySize).apply {
            // Duration is sqrt(n)/4 seconds: 400 entries take 5000 ms, and 2500 entries give 12500
            // ms, which is capped to 10000.
            duration = ((sqrt(drawHistorySize.toDouble()) / 4.0) * 1000).toLong()
            if (duration > 1000 * 10) {
                duration = 1000 * 10
            }
            interpolator = LinearInterpolator()
            addUpdateListener {
                // Runs from 0 up to the drawHistory size, so drawPicture never reads past the end.
                currentDrawHistoryMax = it.animatedValue as Int
                invalidate()
            }
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewportRect.set(0, 0, w, h)
        recalculate()
        recreateBitmap()
        invalidate()
    }

    private fun recalculate() {
        paintedPicture?.let {
            pixelSize = viewportRect.width().toFloat() / it.cols.toFloat()
            val heightPixelSize = viewportRect.height().toFloat() / it.rows.toFloat()
            // Example: a 1000x800 view with 50 cols and 20 rows gives 20 across and 40 down, so
            // pixelSize is 20.
            pixelSize = if (pixelSize < heightPixelSize) pixelSize else heightPixelSize

            val gridWidth = pixelSize * it.cols.toFloat()
            val gridHeight = pixelSize * it.rows.toFloat()

            val horizontalSpace = viewportRect.width() - gridWidth
            val verticalSpace = viewportRect.height() - gridHeight
            val horizontalRemainder = horizontalSpace / 2f
            val verticalRemainder = verticalSpace / 2f

            // Continuing the example, the grid is 1000x400 and vertical space is 400, so the rect
            // becomes (0, 200, 1000, 600).
            viewportRect.set(horizontalRemainder.toInt(),
                    verticalRemainder.toInt(),
                    gridWidth.toInt() + horizontalRemainder.toInt(),
                    gridHeight.toInt() + verticalRemainder.toInt())
        }
    }

    private fun recreateBitmap() {
        // pictureRect stays empty until setImage, so before that no bitmap is made and baseBitmap
        // stays null.
        if (pictureRect.width() > 0 && pictureRect.height() > 0) {
            baseBitmap?.recycle()
            baseBitmap = Bitmap.createBitmap(
                    pictureRect.width(),
                    pictureRect.height(),
                    Config.ARGB_8888
            )
            paintedPicture?.let {
                decodePictureThumbToBitmap(it)
            }
        }
    }

    private fun decodePictureThumbToBitmap(picture: PaintedPicture) {
        if (picture.cols == 0 || picture.rows == 0) {
            return
        }

        for (x in 0 until picture.cols) {
            for (y in 0 until picture.rows) {
                val index = MathUtils.linearFromXY(picture.cols, x, y)
                val grayScaleColor = picture.grayScaleImage[index]
                // Cells holding Integer.MAX_VALUE are skipped and stay transparent, so the white
                // canvas shows through in onDraw.
                if (grayScaleColor != Integer.MAX_VALUE) {
                    baseBitmap?.setPixel(x, y, grayScaleColor)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawColor(Color.WHITE)
        // baseBitmap is null again after a detach, so it is rebuilt when the view is drawn once
        // more.
        if (baseBitmap == null) {
            recreateBitmap()
        }
        // Painted cells are written into baseBitmap and stay there across frames; only
        // recreateBitmap restores the grayscale base.
        paintedPicture?.let {
            drawPicture(it, currentDrawHistoryMax)
        }
        baseBitmap?.let {
            canvas?.drawBitmap(it, pictureRect, viewportRect, baseBitmapPaint)
        }
    }

    private fun drawPicture(picture: PaintedPicture, drawHistoryMax: Int) {
        if (picture.cols == 0 || picture.rows == 0) {
            return
        }

        for (i in 0 until drawHistoryMax) {
            // Each entry is a cell index into paintedImage; MathUtils turns it into x and y using
            // cols.
            val index = picture.drawHistory[i]
            val x = MathUtils.xFromLinear(picture.cols, index)
            val y = MathUtils.yFromLinear(picture.cols, index)
            baseBitmap?.setPixel(x, y, picture.paintedImage[index])
        }
    }

    /**
     * Recycles the bitmap returned by the previous call, so callers must not keep using it. Output
     * size is cells times pixelSize, so this needs layout and setImage first; before that it
     * returns null.
     */
    fun getPaintedPictureBitmap(): Bitmap? {
        paintedPictureBitmap?.recycle()

        val width = (pictureRect.width() * pixelSize).toInt()
        val height = (pictureRect.height() * pixelSize).toInt()
        if (width == 0 || height == 0) return null
        val newBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888)
                .apply { paintedPictureBitmap = this }
        val canvas = Canvas(newBitmap)

        // With no picture set, the export is a blank bitmap that still gets the watermark.
        paintedPicture?.let {
            drawPaintedPicture(canvas, it)
        }

        drawWatermark(canvas, width, height)
        return paintedPictureBitmap
    }

    private fun drawPaintedPicture(canvas: Canvas, picture: PaintedPicture) {
        // The white fill makes skipped Integer.MAX_VALUE cells come out white in the export.
        canvas.drawColor(Color.WHITE)

        if (picture.cols == 0 || picture.rows == 0) {
            return
        }

        for (x in 0 until picture.cols) {
            for (y in 0 until picture.rows) {
                val index = MathUtils.linearFromXY(picture.cols, x, y)
                val grayScaleColor = picture.grayScaleImage[index]
                if (grayScaleColor != Integer.MAX_VALUE) {
                    pixelPaint.color = grayScaleColor
                    canvas.drawRect(
                            x * pixelSize,
                            y * pixelSize,
                            (x + 1) * pixelSize,
                            (y + 1) * pixelSize,
                            pixelPaint)
                }
            }
        }

        // All drawHistory entries are applied in order after the grayscale layer, so a later entry
        // for the same cell wins.
        for (index in picture.drawHistory) {
            pixelPaint.color = picture.paintedImage[index]

            val x = MathUtils.xFromLinear(picture.cols, index)
            val y = MathUtils.yFromLinear(picture.cols, index)
            canvas.drawRect(
                    x * pixelSize,
                    y * pixelSize,
                    (x + 1) * pixelSize,
                    (y + 1) * pixelSize,
                    pixelPaint)
        }
    }

    private fun drawWatermark(canvas: Canvas, pictureWidth: Int, pictureHeight: Int) {
        watermarkBitmap?.let {
            // Height is a fifth of the picture width and width keeps the aspect ratio: a 500x400
            // export with a 300x150 watermark gives 200x100, placed at (290, 290, 490, 390), 10 px
            // from the bottom right.
            val newHeight = pictureWidth / 5
            val newWidth = it.width * newHeight / it.height
            val rect = Rect(
                    0, 0, it.width, it.height
            )
            val newRect = Rect(
                    pictureWidth - newWidth - 10,
                    pictureHeight - newHeight - 10,
                    pictureWidth - 10,
                    pictureHeight - 10)
            canvas.drawBitmap(it, rect, newRect, Paint(Paint.ANTI_ALIAS_FLAG))
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Nulling baseBitmap lets onDraw rebuild it, while paintedPictureBitmap's recycle makes
        // any bitmap already returned from getPaintedPictureBitmap unusable.
        baseBitmap?.recycle()
        baseBitmap = null
        paintedPictureBitmap?.recycle()
        paintedPictureBitmap = null
        watermarkBitmap?.recycle()
        watermarkBitmap = null
    }
}
