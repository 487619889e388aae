/*
 * Logs the error message at error level under the view model's tag; as an object, one shared
 * instance serves every subscriber.
 */
package com.telrivio.modules.pictures.library

import android.util.Log

import io.reactivex.functions.Consumer

internal object RestartPictureErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(PicturesLibraryViewModel.TAG, t.message)
    }
}
