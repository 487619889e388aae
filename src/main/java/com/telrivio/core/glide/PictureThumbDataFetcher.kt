/*
 * Builds a thumbnail Bitmap for a PictureThumb from its stored image and draw history. loadData
 * rejects dimensions that are not positive, reads both lists and creates an ARGB_8888 bitmap of
 * cols by rows. decodePictureThumbToBitmap then fills every pixel and repaints the drawn ones. The
 * finished bitmap goes to the Glide callback, and the file helper is the only state kept between
 * loads.
 */
package com.telrivio.core.glide

import android.graphics.Bitmap
import android.graphics.Color

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.telrivio.core.repositories.PictureFilesUtil
import com.telrivio.core.utils.ColorUtils
import com.telrivio.core.utils.MathUtils
import com.telrivio.modules.pictures.models.PictureThumb

class PictureThumbDataFetcher(private val model: PictureThumb) : DataFetcher<Bitmap> {

    private val pictureFilesUtil = PictureFilesUtil()

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {

        if (model.cols <= 0 || model.rows <= 0) {
            callback.onLoadFailed(Exception("Picture has incorrect size: ${model.cols}x${model.rows}"))
            return
        }

        val image = pictureFilesUtil.readImage(model.id)
        val history = pictureFilesUtil.readDrawHistory(model.id)

        // The bitmap size comes from the model's cols and rows, not from the target size Glide
        // asks for.
        val bitmap = Bitmap.createBitmap(model.cols, model.rows, Bitmap.Config.ARGB_8888)
        decodePictureThumbToBitmap(image, history, bitmap)
        callback.onDataReady(bitmap)
    }

    override fun cancel() {
    }

    override fun cleanup() {
    }

    private fun decodePictureThumbToBitmap(image: List<Int>, history: List<Int>, bitmap: Bitmap) {

        if (model.cols == 0 || model.rows == 0)
            return

        for (x in 0 until model.cols) {
            for (y in 0 until model.rows) {

                // image holds one palette index per pixel, found by a linear index derived from
                // the bitmap width, and a negative index leaves the pixel transparent.
                val colorIndex = image[MathUtils.linearFromXY(bitmap.width, x, y)]

                if (colorIndex >= 0) {
                    val color = model.palette[colorIndex]
                    val lightColor = ColorUtils.getLightGrayColor(color)
                    bitmap.setPixel(x, y, lightColor)
                } else {
                    bitmap.setPixel(x, y, Color.TRANSPARENT)
                }

            }
        }

        // Each history entry is a linear pixel index, and those pixels get the full palette color
        // over the gray pass. For example, a pixel whose image entry is 4 shows palette[4]
        // lightened, and once it appears in history it shows palette[4] itself.
        for (index in history) {
            val x = MathUtils.xFromLinear(bitmap.width, index)
            val y = MathUtils.yFromLinear(bitmap.width, index)
            val colorIndex = image[index]
            bitmap.setPixel(x, y, model.palette[colorIndex])
        }
    }
}
