/*
 * Loads library pages and runs restart and unlock writes through the pictures repository, each on
 * a new background thread, with results delivered on the main thread. Results reach the fragment
 * only through three LiveData fields: pictures carries the request offset with its page so the
 * observer can tell a reload from an append, and the two id fields announce a finished restart or
 * unlock. Errors are only logged under TAG.
 */
package com.telrivio.modules.pictures.library

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.repositories.PicturesRepository
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.modules.pictures.models.PictureThumb
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PicturesLibraryViewModel(application: Application) : AndroidViewModel(application) {


    companion object {
        @JvmField
        val TAG = PicturesLibraryViewModel::class.java.simpleName
    }

    private val repository: PicturesRepository = PicturesRepositoryImpl(TelriVioDatabase.get(application))
    /**
     * first is the offset the page was requested with, and 0 marks a fresh list; second is the
     * page itself.
     */
    val pictures = MutableLiveData<Pair<Int, ArrayList<PictureThumb>>>()
    val restartedPictureId = MutableLiveData<Long>()
    val openedPictureId = MutableLiveData<Long>()

    /**
     * Asks the repository for 10 pictures from offset; that 10 must match the page size the
     * fragment's scroll listener uses to turn page numbers into offsets.
     */
    fun loadPictures(offset: Int = 0) {
        Observable.fromCallable { repository.getPicturesLibrary(offset, 10) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pictures.postValue(Pair(offset, it as ArrayList<PictureThumb>)) },
                        { e -> Log.e(TAG, e.message ?: "Something went wrong") })
    }

    fun restartPicture(pictureId: Long) {
        Observable.fromCallable { repository.restartPicture(pictureId) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ restartedPictureId.value = pictureId },
                        { e -> Log.e(TAG, e.message ?: "Something went wrong") })
    }

    fun openPicture(pictureId: Long) {
        // The id is emitted only after setUnlocked has returned, so the game starts after the
        // unlock has been written.
        Observable.fromCallable { repository.setUnlocked(pictureId, true) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ openedPictureId.value = pictureId },
                        { e -> Log.e(TAG, e.message ?: "Something went wrong") })
    }
}
