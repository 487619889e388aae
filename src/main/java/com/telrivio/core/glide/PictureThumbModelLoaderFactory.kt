/*
 * Supplies Glide with PictureThumbModelLoader instances for loads from PictureThumb to Bitmap.
 */
package com.telrivio.core.glide

import android.graphics.Bitmap

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.telrivio.modules.pictures.models.PictureThumb

class PictureThumbModelLoaderFactory : ModelLoaderFactory<PictureThumb, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PictureThumb, Bitmap> {
        // Each call returns a new stateless loader that does not delegate to any loader from
        // multiFactory.
        return PictureThumbModelLoader()
    }

    override fun teardown() {
        // Do nothing.
    }
}
