/*
 * Draws a bitmap stretched over the whole view with anti-aliasing and bitmap filtering off, so
 * each source pixel becomes a hard-edged block. setBitmap records the bitmap's bounds,
 * onSizeChanged records the view's bounds, and onDraw maps one rect onto the other over a white
 * background.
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

class PixelatedImageView : View {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        init()
    }

    constructor(context: Context, attributes: AttributeSet?, defaultStyle: Int) : super(
        context,
        attributes,
        defaultStyle
    ) {
        init()
    }

    private val paint = Paint()
    private val viewportRect = Rect()
    private val bitmapRect = Rect()

    fun getBitmap() = bitmap

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        if (bitmap != null) {
            bitmapRect.set(0, 0, bitmap.width, bitmap.height)
        } else {
            bitmapRect.set(0, 0, 0, 0)
        }
        invalidate()
    }

    private var bitmap: Bitmap? = null

    /**
     * Called from the constructor bodies, which run after the property initializers, so paint
     * already exists here.
     */
    private fun init() {
        paint.isAntiAlias = false
        paint.isFilterBitmap = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewportRect.set(0, 0, w, h)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawColor(Color.WHITE)
        if (bitmap != null) {
            bitmap?.let {
                // Aspect ratio is not kept: a 16x32 bitmap in a 160x160 view draws each pixel as a
                // 10x5 block.
                canvas?.drawBitmap(it, bitmapRect, viewportRect, paint)
            }
        }
    }
}
