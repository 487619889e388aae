/*
 * Wraps the three steps of the launch update as RxJava observables. Each runs on a new thread and
 * delivers its result on the Android main thread. The view model chains them: version check,
 * picture download, then database write.
 */
package com.telrivio.modules.launch

import com.telrivio.core.api.TelriVioApiService
import com.telrivio.core.api.responses.PicturesResponse
import com.telrivio.core.api.responses.PicturesVersionResponse
import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PicturesRepository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LaunchService(private val repository: PicturesRepository, private val prefs: TelriVioPrefs) {

    fun getPicturesVersion(): Observable<PicturesVersionResponse> =
        TelriVioApiService.getPicturesVersion()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { response ->
                if (response?.success == false) {
                    // Throwing inside doOnNext turns a response with success == false into an
                    // onError signal. A null success flag passes through as a normal item.
                    throw Throwable("Version request failure")
                }
            }

    fun getPictures(): Observable<PicturesResponse> =
        TelriVioApiService.getPictures(prefs.lastPicturesVersion)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { response ->
                if (response?.success == false) {
                    throw Throwable("Get pictures request failure")
                }
            }

    fun updateDatabase(topics: List<TopicResponse>, removedPictures: List<Long>): Observable<Unit> =
        Observable.fromCallable {
            // Topics are saved before the removed picture IDs are deleted.
            repository.savePictures(topics)
            repository.removePictures(removedPictures)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
}
