/*
 * Draws a PictureThumb as a grid of colored cells stretched over the whole view. setImage sizes
 * pictureRect to the thumb's cols by rows and builds a bitmap with one pixel per cell.
 * onSizeChanged sets the target viewportRect, and onDraw scales the bitmap into it over white. The
 * bitmap is freed on detach, and onDraw rebuilds it when it is null.
 */
package com.telrivio.modules.pictures.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.telrivio.core.utils.MathUtils
import com.telrivio.modules.pictures.models.PictureThumb

class PictureThumbView : View {

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private val viewportRect = Rect()
    private val pictureRect = Rect()
    private var pictureThumb:PictureThumb? = null
    private val paint = Paint()
    private var baseBitmap: Bitmap? = null

    private fun init() {

    }

    fun setImage(pictureThumb: PictureThumb) {
        this@PictureThumbView.pictureThumb = pictureThumb
        // pictureRect is the source rectangle; for example, 20 cols and 10 rows give a 20x10
        // bitmap.
        pictureRect.set(0, 0, pictureThumb.cols, pictureThumb.rows)
        recreateBitmap()
        invalidate()
        requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewportRect.set(0, 0, w, h)
        recreateBitmap()
        invalidate()
    }

    private fun recreateBitmap() {
        // Until setImage supplies a non-empty grid, no bitmap exists and onDraw paints only white.
        if(pictureRect.width() > 0 && pictureRect.height() > 0) {
            // The old bitmap's pixel memory is released before it is replaced.
            baseBitmap?.recycle()
            baseBitmap = Bitmap.createBitmap(pictureRect.width(), pictureRect.height(), Bitmap.Config.ARGB_8888)
            pictureThumb?.let {
                decodePictureThumbToBitmap(it)
            }
        }
    }

    // Copies painted cells into the bitmap; Int.MAX_VALUE marks an unpainted cell
    private fun decodePictureThumbToBitmap(pictureThumb: PictureThumb) {
        if(pictureThumb.rows == 0 || pictureThumb.cols == 0) {
            return
        }
        for(x in 0 until pictureThumb.cols) {
            for(y in 0 until pictureThumb.rows) {
                val cindex = MathUtils.linearFromXY(pictureThumb.cols, x, y)
                // The cell's color comes from paintedImage, at the index MathUtils.linearFromXY
                // returns for cols, x and y.
                val pcolor = pictureThumb.paintedImage[cindex]
                // Unpainted cells keep the new bitmap's transparent pixels, so the white
                // background shows through.
                if(pcolor != Int.MAX_VALUE) {
                    baseBitmap?.setPixel(x, y, pcolor)

                }
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawColor(Color.WHITE)
        if(baseBitmap == null) {
            recreateBitmap()
        }
        val bitmap = baseBitmap
        if(bitmap != null && canvas != null) {
            // The bitmap stretches to the full viewport, so its aspect ratio is not kept.
            canvas.drawBitmap(bitmap, pictureRect, viewportRect, paint)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        baseBitmap?.recycle()
        // Clearing the reference lets onDraw build a fresh bitmap if the view is attached again.
        baseBitmap = null
    }
}
