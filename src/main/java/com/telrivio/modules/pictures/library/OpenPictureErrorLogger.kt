/*
 * Stateless Consumer for use as an Rx error callback; it writes t.message to Logcat at error
 * level.
 */
package com.telrivio.modules.pictures.library

import android.util.Log

import io.reactivex.functions.Consumer

internal object OpenPictureErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e(PicturesLibraryViewModel.TAG, t.message)
    }
}
