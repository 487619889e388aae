/*
 * Singleton RxJava error handler that logs only the throwable's message, without its stack trace,
 * under PicturesLibraryViewModel.TAG.
 */
package com.telrivio.modules.pictures.library

import android.util.Log

import io.reactivex.functions.Consumer

internal object LoadPicturesErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(PicturesLibraryViewModel.TAG, t.message)
    }
}
