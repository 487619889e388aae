/*
 * Loads a painted picture from the database-backed repository, and shares or saves a bitmap under
 * a file name built from the loaded picture's id. Repository and file work run on a new thread,
 * and results are posted to LiveData on the main thread for the activity to observe.
 */
package com.telrivio.modules.painted

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.repositories.PicturesRepository
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.core.utils.FileUtils
import com.telrivio.core.utils.ShareUtils
import com.telrivio.modules.painted.models.PaintedPicture
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class PaintedViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: PicturesRepository = PicturesRepositoryImpl(TelriVioDatabase.get(application))

    private val fileUtils = FileUtils(application)

    private val shareUtils = ShareUtils(application)

    val picture = MutableLiveData<PaintedPicture>()

    val isPictureSaved = MutableLiveData<Boolean>()

    /**
     * Load errors are only logged, and picture keeps its previous value, so observers receive
     * nothing.
     */
    fun loadPicture(pictureId: Long) {
        Observable.fromCallable { repository.getPaintedPicture(pictureId) }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ picture.value = it }, { Log.e(PaintedViewModel::class.java.simpleName, it.message ?: "Something went wrong") })
    }

    fun share(bitmap: Bitmap, fileNamePrefix: String) {
        // Before a picture has loaded, the id part is 0. For id 7 and prefix P, the name is P_7.
        val fileName = "${fileNamePrefix}_${picture.value?.id ?: 0L}"
        shareUtils.share(bitmap, fileName)
    }

    fun save(fileNamePrefix: String, bitmap: Bitmap) {
        // The millisecond timestamp keeps repeated saves of one picture apart, giving names such
        // as P_7_<millis>.
        val fileName = "${fileNamePrefix}_${picture.value?.id ?: 0L}_${Calendar.getInstance().timeInMillis}"
        Observable.fromCallable { fileUtils.saveLocal(fileName, bitmap); Unit }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    isPictureSaved.value = true
                },
                {
                    // Any exception from saveLocal is reported only as false, and its message is
                    // dropped.
                    isPictureSaved.value = false
                }
            )
    }
}
