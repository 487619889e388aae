package com.telrivio.core.glide

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule
import com.telrivio.modules.pictures.models.PictureThumb

/**
 * Declared in the manifest, where Glide finds it, so that a PictureThumb loads through
 * PictureThumbModelLoaderFactory.
 */
class PictureThumbGlideModule : GlideModule {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(PictureThumb::class.java, Bitmap::class.java, PictureThumbModelLoaderFactory())
    }
}
