/*
 * Maps every PictureThumb to a Glide load backed by PictureThumbDataFetcher, with the model itself
 * as the cache key.
 */
package com.telrivio.core.glide

import android.graphics.Bitmap

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import com.telrivio.modules.pictures.models.PictureThumb

class PictureThumbModelLoader : ModelLoader<PictureThumb, Bitmap> {

    override fun handles(model: PictureThumb): Boolean {
        return true
    }

    override fun buildLoadData(model: PictureThumb, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap>? {
        // The requested width and height play no part here, and ObjectKey makes cache hits depend
        // on the model's equals and hashCode.
        return ModelLoader.LoadData(ObjectKey(model), PictureThumbDataFetcher(model))
    }
}
