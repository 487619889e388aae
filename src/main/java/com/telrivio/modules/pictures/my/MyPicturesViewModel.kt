/*
 * Loads the user's pictures from the database-backed repository in pages of ten, resets pictures,
 * and exposes each result through LiveData for the fragment. Both jobs run the repository call on
 * a fresh thread and deliver the result on the main thread. Failures are only logged, so observers
 * simply receive nothing.
 */
package com.telrivio.modules.pictures.my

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

class MyPicturesViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        internal val TAG = MyPicturesViewModel::class.java.simpleName
    }

    private val repository: PicturesRepository = PicturesRepositoryImpl(TelriVioDatabase.get(application))

    /**
     * Each value pairs the requested offset with that page, which lets the observer tell a first
     * page from an appended one.
     */
    val pictures = MutableLiveData<Pair<Int, ArrayList<PictureThumb>>>()
    val restartedPictureId = MutableLiveData<Long>()

    fun loadPictures(offset: Int = 0) {
        Observable.fromCallable { repository.getMyPictures(offset, 10) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    pictures.postValue(Pair(offset, it as ArrayList<PictureThumb>))
                }, {
                    Log.e(TAG, it.message ?: "Something went wrong")
                })
    }

    fun restartPicture(pictureId: Long) {
        Observable.fromCallable { repository.restartPicture(pictureId) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // This callback already runs on the main thread, so the value is set directly.
                    restartedPictureId.value = pictureId
                }, {
                    Log.e(TAG, it.message ?: "Something went wrong")
                })
    }
}
